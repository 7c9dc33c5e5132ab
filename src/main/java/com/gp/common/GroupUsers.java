package com.gp.common;

import com.gp.info.AccessPoint;
import com.gp.info.Principal;

/**
 * 内置的用户和访问点
 */
public class GroupUsers {

	public static enum AuthenType {
		NODEKEY
	}

	public static final AccessPoint BLIND_APNT = new AccessPoint("blind", "localhost");

	/** The system user that runs operations with no caller. */
	public static Principal pseudo() {
		return new Principal("pseudo", "pseudo");
	}

	/** A fresh principal with no name yet; each call gives a new one. */
	public static Principal anonymous() {
		return new Principal(null, null);
	}
}
