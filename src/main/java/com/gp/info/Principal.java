/*
 * Caller identity with a mutable user name, a fixed user gid, and the JVM default locale taken at
 * construction.
 */
package com.gp.info;

import java.util.Locale;

/**
 * 当前用户
 */
public class Principal {

	private String username;
	private final String userGid;
	/**
	 * Every principal takes the default locale, and no method sets another.
	 */
	private final Locale locale = Locale.getDefault();

	public Principal(String username, String userGid) {
		this.username = username;
		this.userGid = userGid;
	}

	public String getName() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserGid() {
		return userGid;
	}

	public Locale getLocale() {
		return locale;
	}
}
