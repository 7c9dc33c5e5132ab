package com.gp.web.model;

/**
 * A registered client of the settings.
 */
public class AuthClient {

	private final String clientSecret;
	private final String scope;
	private final String claims;
	private final String redirectUri;

	public AuthClient(String clientSecret, String scope, String claims, String redirectUri) {
		this.clientSecret = clientSecret;
		this.scope = scope;
		this.claims = claims;
		this.redirectUri = redirectUri;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getScope() {
		return scope;
	}

	/** Custom claims as a JSON object string. */
	public String getClaims() {
		return claims;
	}

	public String getRedirectUri() {
		return redirectUri;
	}
}
