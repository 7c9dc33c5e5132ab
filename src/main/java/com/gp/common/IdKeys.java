/*
 * Issues InfoIds from one atomic counter seeded with the start time in milliseconds. Ids therefore
 * rise across all kinds of key and differ within one process.
 */
package com.gp.common;

import com.gp.info.BaseIdKey;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 生成信息 Id，同一进程内唯一
 */
public class IdKeys {

	private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis());

	public static InfoId newInfoId(BaseIdKey idKey) {
		return new InfoId(idKey, SEQUENCE.incrementAndGet());
	}

	public static InfoId newBlindInfoId() {
		return newInfoId(BaseIdKey.BLIND);
	}

	/**
	 * Wraps an existing id without drawing from the counter.
	 */
	public static InfoId getInfoId(BaseIdKey idKey, Long id) {
		return new InfoId(idKey, id);
	}
}
