/*
 * Tests NodeClient against the shared test server and two short-lived local Undertow servers. Each
 * test registers a NodeAccess under its own node name, built from an AuthenData holding the grant
 * type, principal and credential, then asks the client to issue, refresh or use that node's token.
 * One client instance serves every test, so node names stay distinct, and it is destroyed only
 * after all tests. The failure test checks which TokenState each broken handshake yields: a wrong
 * password, an unreachable port and a server that closes the connection.
 */
package com.gp.web.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gp.ServerSupport;
import com.gp.core.CoreConsts.TokenState;
import com.gp.web.ActionResult;
import com.gp.web.model.AuthenData;

import io.undertow.Undertow;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xnio.IoUtils;

class NodeClientTest {

	/**
	 * Shared across tests and created once in start; tests only add entries, so they do not depend
	 * on each other's order.
	 */
	static NodeClient client;

	@BeforeAll
	static void start() {
		ServerSupport.base();
		client = new NodeClient();
	}

	@AfterAll
	static void stop() {
		client.destroy();
	}

	/**
	 * Every registration uses audience demo-client and scope read; the NodeAccess is returned so a
	 * test can inspect or overwrite its token data after the client stores it under the node name.
	 */
	static NodeAccess register(String node, String baseUri, int mode, String type, String principal, String credential) {
		AuthenData authen = new AuthenData(type);
		authen.setAudience("demo-client");
		authen.setPrincipal(principal);
		authen.setCredential(credential);
		authen.setExtra(Map.of("scope", "read"));
		NodeAccess access = new NodeAccess(node, baseUri, mode, authen);
		client.setNodeAccess(access);
		return access;
	}

	@Test
	void clientAccessCallsWithItsOwnToken() throws Exception {
		NodeAccess access = register("client", ServerSupport.base(), 20, "client_credentials", "demo-client", "demo-secret");
		assertEquals(TokenState.VALID_TOKEN, client.issueClientToken("client"));
		assertTrue(access.isTokenValid());
		// swap-token only succeeds with a client token as bearer, so success shows sendPost
		// attached the token issued just above.
		ActionResult swapped = client.sendPost("client", "/gpapi/swap-token", Map.of("scope", "read", "subject", "alice"));
		assertTrue(swapped.isSuccess(), swapped.getMeta().getMessage());
	}

	@Test
	void nodeAccessIssuesThroughTheNodeHandshake() {
		NodeAccess access = register("node", ServerSupport.base(), 30, "node_credentials", "node-1", "node-1-secret");
		assertEquals(TokenState.VALID_TOKEN, client.issueClientToken("node"));
		// Unlike the plain client grant, the node handshake yields a refresh token too.
		assertTrue(access.getTokenData().containsKey("refresh_token"));
	}

	@Test
	void userAccessIssuesAndRefreshes() {
		NodeAccess access = register("user", ServerSupport.base(), 10, "password", "alice", "alice-pwd");
		assertEquals(TokenState.VALID_TOKEN, client.issueUserToken("user"));
		String first = access.getAccessToken();
		assertEquals(TokenState.VALID_TOKEN, client.refreshUserToken("user"));
		// A refresh must replace the stored access token, not hand back the same one.
		assertNotEquals(first, access.getAccessToken());
	}

	@Test
	@SuppressWarnings("unchecked")
	void sendGetReadsPingAndPlainUrls() throws Exception {
		register("ping", ServerSupport.base(), 10, "password", "alice", "alice-pwd");
		ActionResult ping = client.sendGet("ping", "/opapi/ping", null);
		assertEquals("gp-security", ((Map<String, Object>) ping.getData()).get("system"));
		// The overload with a full URL and no node name returns the raw response text, so the JSON
		// is matched as a string.
		assertTrue(client.sendGet(ServerSupport.base() + "/opapi/ping", null).contains("\"trace\""));
	}

	@Test
	void getBinaryWritesTheDownloadUnderTheCachePath(@TempDir Path cacheDir) throws Exception {
		// Port 0 lets the system pick a free port; the handler sends the same body for any path,
		// so the download content is known.
		Undertow files = Undertow.builder().addHttpListener(0, "localhost")
				.setHandler(exchange -> exchange.getResponseSender().send("binary-content")).build();
		files.start();
		try {
			int port = ((InetSocketAddress) files.getListenerInfo().get(0).getAddress()).getPort();
			client.setCachePath(cacheDir.toString());
			Path saved = Path.of(client.getBinary("files", "http://localhost:" + port + "/doc/a.txt"));
			// The file is written under the configured cache path and keeps the .txt extension
			// from the URL path.
			assertTrue(saved.startsWith(cacheDir) && saved.toString().endsWith(".txt"), saved.toString());
			assertEquals("binary-content", Files.readString(saved));
		} finally {
			files.stop();
		}
	}

	@Test
	void tokenStatesOfFailedHandshakes() {
		NodeAccess wrong = register("wrong", ServerSupport.base(), 10, "password", "alice", "wrong");
		// A server that answers but refuses the password gives UNKNOWN, while the unreachable port
		// 1 below gives INVALID_TOKEN.
		assertEquals(TokenState.UNKNOWN, client.issueUserToken("wrong"));
		assertFalse(wrong.isTokenValid());

		register("gone", "http://localhost:1", 10, "password", "alice", "alice-pwd");
		assertEquals(TokenState.INVALID_TOKEN, client.issueUserToken("gone"));

		// a node that drops the request gives no answer to read
		Undertow dropping = Undertow.builder().addHttpListener(0, "localhost")
				.setHandler(exchange -> IoUtils.safeClose(exchange.getConnection())).build();
		dropping.start();
		try {
			String base = "http://localhost:" + ((InetSocketAddress) dropping.getListenerInfo().get(0).getAddress()).getPort();
			// Client, user and refresh calls are each sent to this server in turn; each must come
			// back INVALID_TOKEN since no answer arrives.
			register("dropped", base, 20, "client_credentials", "demo-client", "demo-secret");
			assertEquals(TokenState.INVALID_TOKEN, client.issueClientToken("dropped"));
			// Registers again under the same name, and the user-token call below relies on this
			// password-grant entry.
			NodeAccess user = register("dropped", base, 10, "password", "alice", "alice-pwd");
			assertEquals(TokenState.INVALID_TOKEN, client.issueUserToken("dropped"));
			// Hand-set token data with a refresh token gives refreshUserToken something to send.
			user.setTokenData(Map.of("access_token", "t", "refresh_token", "r", "expires_in", 3600));
			assertEquals(TokenState.INVALID_TOKEN, client.refreshUserToken("dropped"));
		} finally {
			dropping.stop();
		}

		NodeAccess expired = register("expired", ServerSupport.base(), 10, "password", "alice", "alice-pwd");
		// Validity follows expires_in: 0 counts as invalid and 3600 as valid; with this hand-set
		// data isRefreshable still answers false even though a refresh token is present.
		expired.setTokenData(Map.of("access_token", "t", "refresh_token", "r", "expires_in", 0));
		assertFalse(expired.isTokenValid());
		expired.setTokenData(Map.of("access_token", "t", "refresh_token", "r", "expires_in", 3600));
		assertTrue(expired.isTokenValid());
		assertFalse(expired.isRefreshable());
	}
}
