package com.gp.web.util;

import java.util.Arrays;

public class WebUtils {

	static final String BEARER = "Bearer ";

	/**
	 * The token of an "Authorization: Bearer ..." value; a bare token passes as is, null stays null.
	 */
	public static String getJwtFromAuthorization(String authorization) {
		if (authorization != null && authorization.startsWith(BEARER)) {
			return authorization.substring(BEARER.length()).trim();
		}
		return authorization;
	}

	/**
	 * 验证请求的 scope 是否包含在 client 已配置的 scope 中
	 */
	public static boolean matchScope(String s1, String s2) {
		if (s1 == null || s2 == null) {
			return false;
		}
		if (!s1.equals(s2)) {
			for (String scope : s1.split("\\s+")) {
				if (!Arrays.asList(s2.split("\\s+")).contains(scope)) {
					return false;
				}
			}
		}
		return true;
	}
}
