/*
 * Generic pair whose key can be reset while its value stays fixed. swapAuthToken returns it with
 * both halves null on failure.
 */
package com.gp.common;

public class KVPair<K, V> {

	private K key;
	private final V value;

	private KVPair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public static <K, V> KVPair<K, V> newPair(K key, V value) {
		return new KVPair<>(key, value);
	}

	public K getKey() {
		return key;
	}

	public void setKey(K key) {
		this.key = key;
	}

	public V getValue() {
		return value;
	}
}
