/*
 * Reads the list under system/authen.types once, at class load, into an enum set of enabled
 * authentication types.
 */
package com.gp.core;

import com.gp.common.GeneralConfig;
import com.gp.common.GroupUsers.AuthenType;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class CoreAdapter {

	/**
	 * The authen types switched on by the setting system/authen.types, e.g. ["NODEKEY"].
	 */
	public static final Set<AuthenType> AuthenTypes = EnumSet.noneOf(AuthenType.class);

	static {
		Object types = GeneralConfig.getConfigByKeys("system", "authen.types");
		if (types instanceof List) {
			for (Object type : (List<?>) types) {
				// A name that is not an AuthenType constant throws IllegalArgumentException during
				// class initialization. A setting that is not a list leaves the set empty.
				AuthenTypes.add(AuthenType.valueOf(type.toString()));
			}
		}
	}
}
