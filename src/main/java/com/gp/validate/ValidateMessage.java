/*
 * Pairs a field name with a message key, such as mesg.prop.miss, to report one failed validation
 * check.
 */
package com.gp.validate;

public class ValidateMessage {

	private final String property;
	private final String message;

	public ValidateMessage(String property, String message) {
		this.property = property;
		this.message = message;
	}

	public String getProperty() {
		return property;
	}

	public String getMessage() {
		return message;
	}
}
