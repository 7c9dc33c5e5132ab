/*
 * Holds how to reach one node and the token it issued. The token map and the time it was set
 * belong together: isTokenValid and isRefreshable compare the whole seconds since setTokenData
 * with the map's expires_in.
 */
package com.gp.web.client;

import com.gp.web.model.AuthenData;

import java.net.URI;
import java.util.Map;

/**
 * 节点访问信息：节点地址、访问方式 (20 客户端 / 30 节点 / 其他为用户)、认证数据和取得的令牌
 */
public class NodeAccess {

	private final String node;
	private final String baseUri;
	private final int accessMode;
	private final AuthenData authenData;

	private Map<String, Object> tokenData;
	private long tokenTime;

	public NodeAccess(String node, String baseUri, int accessMode, AuthenData authenData) {
		this.node = node;
		this.baseUri = baseUri;
		this.accessMode = accessMode;
		this.authenData = authenData;
	}

	public String getNode() {
		return node;
	}

	public String getBaseUri() {
		return baseUri;
	}

	/** host[:port] of the base URI, for the Host header. */
	public String getHost() {
		URI uri = URI.create(baseUri);
		return uri.getPort() < 0 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
	}

	public int getAccessMode() {
		return accessMode;
	}

	public AuthenData getAuthenData() {
		return authenData;
	}

	public Map<String, Object> getTokenData() {
		return tokenData;
	}

	/** The token answer of the node; its expires_in counts from now. */
	public void setTokenData(Map<String, Object> tokenData) {
		this.tokenData = tokenData;
		this.tokenTime = System.currentTimeMillis();
	}

	public String getAccessToken() {
		return tokenData == null ? null : (String) tokenData.get("access_token");
	}

	public boolean isTokenValid() {
		// With expires_in 3600, the token is valid for elapsed seconds 0 through 3599.
		return getAccessToken() != null && elapsedSeconds() < expiresIn();
	}

	/** A refresh token is held and half of the token's time has passed. */
	public boolean isRefreshable() {
		// With expires_in 3600, refresh is offered from 1800 seconds on; a missing expires_in
		// counts as 0, so the token is refreshable at once and never valid.
		return tokenData != null && tokenData.get("refresh_token") != null && elapsedSeconds() * 2 >= expiresIn();
	}

	public boolean isClientAccess() {
		return accessMode == 20 || accessMode == 30;
	}

	private long elapsedSeconds() {
		// Whole seconds rounded down, e.g. 2999 ms counts as 2.
		return (System.currentTimeMillis() - tokenTime) / 1000;
	}

	private long expiresIn() {
		Object expiresIn = tokenData.get("expires_in");
		return expiresIn instanceof Number ? ((Number) expiresIn).longValue() : 0;
	}
}
