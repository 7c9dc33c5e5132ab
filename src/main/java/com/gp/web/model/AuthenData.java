/*
 * Wraps a grant's request body in a map and, in the constructor, fixes which keys hold the
 * principal and the credential for the grant type. The getters and setters read and write those
 * keys in the same map, so getDataMap returns the body with every change made.
 */
package com.gp.web.model;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 认证数据：按授权类型存放在一个可修改的 map 中，即 /gpapi/authorize 的请求体
 */
public class AuthenData {

	private final Map<String, Object> dataMap = Maps.newHashMap();
	private final String principalKey;
	private final String credentialKey;

	public AuthenData(String type) {
		dataMap.put("grant_type", type);
		// client_credentials uses client_id and client_secret, node_credentials uses node_key and
		// node_secret, and any other type, e.g. password, uses username and password.
		switch (type) {
			case "client_credentials":
				principalKey = "client_id";
				credentialKey = "client_secret";
				break;
			case "node_credentials":
				principalKey = "node_key";
				credentialKey = "node_secret";
				break;
			default:
				principalKey = "username";
				credentialKey = "password";
		}
	}

	public String getType() {
		return (String) dataMap.get("grant_type");
	}

	public String getAudience() {
		return (String) dataMap.get("client_id");
	}

	public void setAudience(String audience) {
		// For client_credentials the audience and the principal share the client_id key, so
		// setting one replaces the other.
		dataMap.put("client_id", audience);
	}

	public String getPrincipal() {
		return (String) dataMap.get(principalKey);
	}

	public void setPrincipal(String principal) {
		dataMap.put(principalKey, principal);
	}

	public String getCredential() {
		return (String) dataMap.get(credentialKey);
	}

	public void setCredential(String credential) {
		dataMap.put(credentialKey, credential);
	}

	/** Other fields such as scope, put beside the named ones. */
	public void setExtra(Map<String, Object> extra) {
		// putAll also overwrites the named keys, e.g. an extra grant_type replaces the type.
		dataMap.putAll(extra);
	}

	public Map<String, Object> getDataMap() {
		return dataMap;
	}
}
