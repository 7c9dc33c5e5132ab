package com.gp.info;

/**
 * Where a request comes from: the client and the host it reached.
 */
public class AccessPoint {

	private final String client;
	private final String host;

	public AccessPoint(String client, String host) {
		this.client = client;
		this.host = host;
	}

	@Override
	public String toString() {
		return client + "@" + host;
	}
}
