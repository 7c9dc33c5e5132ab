/*
 * Minimal string-keyed store that the caches of CacheManager implement.
 */
package com.gp.cache;

public interface ICache {

	void put(String key, Object value);

	Object get(String key);
}
