/*
 * Keeps a fixed registry of named in-memory Guava caches. The only cache is "EXTRA", whose entries
 * expire ten minutes after they are written.
 */
package com.gp.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 内存缓存：EXTRA 存放临时令牌，写入十分钟后过期
 */
public class CacheManager {

	private static final CacheManager INSTANCE = new CacheManager();

	/**
	 * Map.of makes the registry immutable, so no cache can be added at runtime, and an unknown
	 * name gives null from getCache.
	 */
	private final Map<String, ICache> caches = Map.of("EXTRA", newCache(10));

	public static CacheManager instance() {
		return INSTANCE;
	}

	/**
	 * The cache of this name, null when there is none.
	 */
	public ICache getCache(String name) {
		return caches.get(name);
	}

	private static ICache newCache(int expireMinutes) {
		Cache<String, Object> store = CacheBuilder.newBuilder()
				.expireAfterWrite(expireMinutes, TimeUnit.MINUTES).build();
		return new ICache() {
			@Override
			public void put(String key, Object value) {
				store.put(key, value);
			}

			@Override
			public Object get(String key) {
				// getIfPresent returns null for a missing or expired key and never loads a value.
				return store.getIfPresent(key);
			}
		};
	}
}
