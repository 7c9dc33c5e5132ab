package com.gp.common;

import com.google.common.base.Strings;

public class Binaries {

	/**
	 * A path relative to the cache folder, spread over 256 sub folders by the id, e.g. "2a/42.png".
	 */
	public static String getBinaryHashPath(InfoId binaryId, String extension) {
		Long id = binaryId.getId();
		String name = Strings.isNullOrEmpty(extension) ? id.toString() : id + "." + extension;
		return String.format("%02x/%s", id & 0xFF, name);
	}
}
