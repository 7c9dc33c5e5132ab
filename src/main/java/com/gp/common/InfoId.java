/*
 * Value pairing a kind of id with its numeric id; only classes in com.gp.common can construct it.
 */
package com.gp.common;

import com.gp.info.BaseIdKey;

public class InfoId {

	private final BaseIdKey idKey;
	private final Long id;

	InfoId(BaseIdKey idKey, Long id) {
		this.idKey = idKey;
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	@Override
	public String toString() {
		// Gives e.g. "TOKEN:42".
		return idKey + ":" + id;
	}
}
