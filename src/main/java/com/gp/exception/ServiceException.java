/*
 * Coded exception that also carries validation messages; its message pattern is looked up in the
 * default locale and filled with the given params.
 */
package com.gp.exception;

import com.gp.validate.ValidateMessage;

import java.util.List;
import java.util.Locale;

public class ServiceException extends BaseException {

	private static final long serialVersionUID = 1L;

	private final List<ValidateMessage> validateMessages;

	public ServiceException(String code, List<ValidateMessage> validateMessages, Object... param) {
		super(Locale.getDefault(), null, code, param);
		// Kept as given, so null or a live list may be stored.
		this.validateMessages = validateMessages;
	}

	public List<ValidateMessage> getValidateMessages() {
		return validateMessages;
	}
}
