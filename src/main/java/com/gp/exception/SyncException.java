/*
 * Coded BaseException built from a message code alone, in the default locale.
 */
package com.gp.exception;

public class SyncException extends BaseException {

	private static final long serialVersionUID = 1L;

	public SyncException(String code) {
		super(code);
	}
}
