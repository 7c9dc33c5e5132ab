/*
 * Kinds of id that an InfoId carries; TOKEN marks the jwt ids issued by CoreFacade.
 */
package com.gp.info;

public enum BaseIdKey {
	BLIND,
	TOKEN,
	BINARY
}
