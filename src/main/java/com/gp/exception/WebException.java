/*
 * Coded BaseException, e.g. thrown with "scope.mismatch" when a refresh asks for a scope the
 * client lacks.
 */
package com.gp.exception;

public class WebException extends BaseException {

	private static final long serialVersionUID = 1L;

	public WebException(String code) {
		super(code);
	}
}
