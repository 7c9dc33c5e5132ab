/*
 * Base context with a per-instance, unsynchronized map of string-keyed data, plus the ExecState
 * outcome enum that subclasses use.
 */
package com.gp.common;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 上下文基类，保存上下文数据
 */
public class GeneralContext {

	public static enum ExecState {
		SUCCESS,
		EXCEP
	}

	private final Map<String, Object> contextData = Maps.newHashMap();

	public void putContextData(String key, Object value) {
		contextData.put(key, value);
	}

	/**
	 * clazz.cast throws ClassCastException when the stored value has another type; an absent key
	 * gives null.
	 */
	public <T> T getContextData(String key, Class<T> clazz) {
		return clazz.cast(contextData.get(key));
	}

	protected void clearContextData() {
		contextData.clear();
	}
}
