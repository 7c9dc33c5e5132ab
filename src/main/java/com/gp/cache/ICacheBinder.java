/*
 * Mixin that gives implementers getCache, which looks names up in the CacheManager singleton.
 */
package com.gp.cache;

public interface ICacheBinder {

	default ICache getCache(String name) {
		return CacheManager.instance().getCache(name);
	}
}
