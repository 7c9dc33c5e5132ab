/*
 * Loads settings.json from the classpath once, when the class initializes, into nested maps, and
 * reads values by a path of keys. A loading failure throws during class initialization, so the
 * first use of any reader fails when the file is absent or is not JSON.
 */
package com.gp.common;

import com.gp.util.JsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 读取 classpath 上的 settings.json，按键路径取值
 */
public class GeneralConfig {

	static final String SETTINGS = "settings.json";

	private static final Map<String, Object> CONFIG = load();

	private static Map<String, Object> load() {
		try (InputStream in = GeneralConfig.class.getClassLoader().getResourceAsStream(SETTINGS)) {
			if (in == null) {
				throw new IllegalStateException("missing " + SETTINGS + " on the classpath");
			}
			return JsonUtils.toMap(new String(in.readAllBytes(), StandardCharsets.UTF_8), Object.class);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Walks the nested settings maps, null when a key on the way is absent.
	 */
	public static Object getConfigByKeys(String... keys) {
		Object node = CONFIG;
		for (String key : keys) {
			// A key that reaches a scalar or a list ends the walk with null, e.g. keys ("server",
			// "port", "x") when port is 8080.
			if (!(node instanceof Map)) {
				return null;
			}
			node = ((Map<?, ?>) node).get(key);
		}
		return node;
	}

	public static String getStringByKeys(String... keys) {
		Object value = getConfigByKeys(keys);
		// Any value is stringified, e.g. a JSON 8080 becomes "8080"; a nested map gives its
		// toString.
		return value == null ? null : value.toString();
	}
}
