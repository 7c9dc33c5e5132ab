package com.gp.exception;

import java.util.Locale;

public class CoreException extends BaseException {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the code and params of a RawException cause; any other cause gives its own message.
	 */
	public CoreException(Locale locale, Throwable cause) {
		super(locale, cause, cause instanceof RawException ? ((RawException) cause).getCode() : null,
				cause instanceof RawException ? ((RawException) cause).getParam() : null);
	}

	public CoreException(Locale locale, Throwable cause, String code, Object[] param) {
		super(locale, cause, code, param);
	}
}
