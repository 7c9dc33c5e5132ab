package com.gp.validate;

import com.google.common.collect.Lists;
import com.gp.exception.ServiceException;

import java.util.List;
import java.util.Map;

/**
 * 参数校验：检查必需的字段
 */
public class ArgsValidator {

	private final Map<String, Object> args;
	private final List<String> required = Lists.newArrayList();

	private ArgsValidator(Map<String, Object> args) {
		this.args = args;
	}

	public static ArgsValidator newValidator(Map<String, Object> args) {
		return new ArgsValidator(args);
	}

	public ArgsValidator require(String... keys) {
		required.addAll(List.of(keys));
		return this;
	}

	/**
	 * One message per required field that is absent or null; with throwing set, any message
	 * ends in a ServiceException that names the fields.
	 */
	public List<ValidateMessage> validate(boolean throwing) throws ServiceException {
		List<ValidateMessage> messages = Lists.newArrayList();
		List<String> missing = Lists.newArrayList();
		for (String key : required) {
			if (args.get(key) == null) {
				messages.add(new ValidateMessage(key, "mesg.prop.miss"));
				missing.add(key);
			}
		}
		if (throwing && !messages.isEmpty()) {
			throw new ServiceException("excp.validate", messages, String.join(", ", missing));
		}
		return messages;
	}
}
