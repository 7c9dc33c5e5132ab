package com.gp.common;

/**
 * An operation that a context records.
 */
public interface Instruct {

	String name();
}
