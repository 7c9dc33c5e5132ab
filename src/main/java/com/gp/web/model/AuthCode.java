/*
 * A mutable record of an authorization code, holding the code with the client, user, scope, state
 * and redirect URI it was issued for. Each field is set through its own setter. toString lists
 * every field, the code included.
 */
package com.gp.web.model;

import com.google.common.base.MoreObjects;

/**
 * 授权码
 */
public class AuthCode {

	private String code;
	private String clientId;
	private String userId;
	private String scope;
	private String state;
	private String redirectUri;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	@Override
	public String toString() {
		// Null fields are printed as null rather than left out.
		return MoreObjects.toStringHelper(this)
				.add("code", code).add("clientId", clientId).add("userId", userId)
				.add("scope", scope).add("state", state).add("redirectUri", redirectUri)
				.toString();
	}
}
