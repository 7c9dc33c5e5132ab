/*
 * Holds the token-state enum with valid, invalid and unknown outcomes.
 */
package com.gp.core;

public class CoreConsts {

	public static enum TokenState {
		VALID_TOKEN,
		INVALID_TOKEN,
		UNKNOWN
	}
}
