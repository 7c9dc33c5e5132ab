/*
 * Exception base that adds an optional extra payload to RawException's code and message lookup.
 * The API wrapper in SecurityServer returns that payload as the data of the failure result.
 */
package com.gp.exception;

import java.util.Locale;

public class BaseException extends RawException {

	private static final long serialVersionUID = 1L;

	private Object extra;

	public BaseException(String code) {
		// The short constructors look up the message in the JVM default locale.
		this(Locale.getDefault(), null, code);
	}

	public BaseException(Throwable cause, String code) {
		this(Locale.getDefault(), cause, code);
	}

	protected BaseException(Locale locale, Throwable cause, String code, Object... param) {
		super(locale, cause, code, param);
	}

	public Object getExtra() {
		return extra;
	}

	public void setExtra(Object extra) {
		this.extra = extra;
	}
}
