package com.gp.exception;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 带消息代码的异常，消息从 messages 资源包中按代码查找
 */
public class RawException extends Exception {

	private static final long serialVersionUID = 1L;

	static final String BUNDLE = "messages";

	private final String code;
	private final Object[] param;
	private final String pattern;

	protected RawException(Locale locale, Throwable cause, String code, Object... param) {
		super(code == null ? String.valueOf(cause) : code, cause);
		this.code = code;
		this.param = param;
		this.pattern = findPattern(locale, code);
	}

	/**
	 * The pattern for the code in the bundle of the locale, null when absent.
	 */
	public static String findPattern(Locale locale, String code) {
		if (code == null) {
			return null;
		}
		try {
			return ResourceBundle.getBundle(BUNDLE, locale).getString(code);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	public String getCode() {
		return code;
	}

	public Object[] getParam() {
		return param;
	}

	/**
	 * True when a message pattern was found for the code.
	 */
	public boolean matched() {
		return pattern != null;
	}

	/**
	 * The pattern filled with the params, else the code, or the cause when there is no code.
	 */
	@Override
	public String getMessage() {
		return pattern == null ? super.getMessage() : MessageFormat.format(pattern, param);
	}
}
