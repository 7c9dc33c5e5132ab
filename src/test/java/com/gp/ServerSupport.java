/*
 * Test helpers that start the real server once and drive its HTTP API. base starts SecurityServer
 * on a port the OS chooses and caches its URL; post, call and ping go through it, so the first
 * call of any of them starts the server. handshake builds a password in the two-part form the
 * server expects from the token and trace a ping returns, and userToken runs a full password grant
 * with it.
 */
package com.gp;

import com.gp.common.GeneralConfig;
import com.gp.util.CryptoUtils;
import com.gp.util.JsonUtils;

import io.undertow.Undertow;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the real server once on a free localhost port and calls it as curl would.
 */
public class ServerSupport {

	private static final HttpClient HTTP = HttpClient.newHttpClient();
	private static Undertow server;
	private static String base;

	public static synchronized String base() {
		if (server == null) {
			// Port 0 lets the OS pick a free port; the real port is read back from the first
			// listener.
			server = SecurityServer.start("localhost", 0);
			base = "http://localhost:" + ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
		}
		return base;
	}

	/** A second client with no redirect_uri, added once to the settings the server reads. */
	@SuppressWarnings("unchecked")
	public static synchronized String otherClient() {
		List<Map<String, Object>> clients = (List<Map<String, Object>>) GeneralConfig.getConfigByKeys("clients");
		// The client is added only when absent, so repeated calls never list it twice; the list
		// returned by the settings is changed in place.
		if (clients.stream().noneMatch(client -> "other-client".equals(client.get("client_id")))) {
			clients.add(Map.of("client_id", "other-client", "client_secret", "other-secret", "scope", "read"));
		}
		return "other-client";
	}

	public static HttpResponse<String> post(String path, String bearer, Map<String, Object> body) throws IOException, InterruptedException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base() + path))
				.POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : JsonUtils.toJson(body)));
		if (bearer != null) {
			request.header("Authorization", "Bearer " + bearer);
		}
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** The answer of a POST as a map: meta and data. */
	public static Map<String, Object> call(String path, String bearer, Map<String, Object> body) throws IOException, InterruptedException {
		return JsonUtils.toMap(post(path, bearer, body).body(), Object.class);
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> ping() throws IOException, InterruptedException {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base() + "/opapi/ping")).build();
		String body = HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body();
		// The answer's data part holds the ping fields, among them token and trace.
		return (Map<String, Object>) JsonUtils.toMap(body, Object.class).get("data");
	}

	/** hmacCrypt(ping token, secret) + "." + trace, from a fresh ping. */
	public static String handshake(String secret) throws IOException, InterruptedException {
		Map<String, Object> ping = ping();
		// The first part is the HMAC of the ping token under the secret; the second is the trace
		// that tells the server which cached token to use.
		return CryptoUtils.hmacCrypt((String) ping.get("token"), secret) + "." + ping.get("trace");
	}

	/** A body of the given grant and key/value pairs. */
	public static Map<String, Object> body(String grantType, Object... pairs) {
		Map<String, Object> body = new HashMap<>();
		if (grantType != null) {
			body.put("grant_type", grantType);
		}
		// Pairs alternate key then value, e.g. body("password", "username", "alice") gives
		// {grant_type=password, username=alice}; an odd count throws on the last key.
		for (int i = 0; i < pairs.length; i += 2) {
			body.put((String) pairs[i], pairs[i + 1]);
		}
		return body;
	}

	@SuppressWarnings("unchecked")
	public static <T> T at(Map<String, Object> answer, String part, String key) {
		// part is "meta" or "data"; a missing part throws NullPointerException.
		return (T) ((Map<String, Object>) answer.get(part)).get(key);
	}

	/** The data of a successful password grant for the user. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> userToken(String user, String password) throws IOException, InterruptedException {
		// The request carries no bearer and uses demo-client with scope read.
		return (Map<String, Object>) call("/gpapi/authorize", null, body("password", "client_id", "demo-client",
				"scope", "read", "username", user, "password", handshake(password))).get("data");
	}
}
