/*
 * End-to-end tests of /gpapi/authorize against the running server, one per grant:
 * client_credentials, node_credentials, password, refresh_token, gen_code with authorization_code,
 * custom, and a grant added at run time. Further tests check the codes that failed grants answer
 * with. Credentials go through handshake, so each request first pings for a fresh interim token
 * and trace. claimsOf verifies the answer's access token and fails with the whole answer when it
 * does not verify.
 */
package com.gp.web.api;

import static com.gp.ServerSupport.at;
import static com.gp.ServerSupport.body;
import static com.gp.ServerSupport.call;
import static com.gp.ServerSupport.handshake;
import static com.gp.ServerSupport.post;
import static com.gp.ServerSupport.userToken;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.primitives.Longs;
import com.gp.ServerSupport;
import com.gp.auth.AuthenSub;
import com.gp.cache.CacheManager;
import com.gp.common.GroupUsers;
import com.gp.common.ServiceContext;
import com.gp.core.CoreAdapter;
import com.gp.core.CoreEngine;
import com.gp.exec.OptionArg;
import com.gp.util.JwtTokenUtils;
import com.gp.web.ActionResult;
import com.gp.web.InterimToken;

import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Map;

import org.jose4j.jwt.JwtClaims;
import org.junit.jupiter.api.Test;

class AuthorizeHandlerTest {

	/**
	 * The redirect URI that demo-client's gen_code sends to; the code exchange must name the same
	 * URI.
	 */
	static final String CALLBACK = "http://localhost:8080/callback";

	static JwtClaims claimsOf(Map<String, Object> answer) {
		JwtClaims claims = JwtTokenUtils.verifyJwt(at(answer, "data", "access_token"));
		assertNotNull(claims, answer.toString());
		return claims;
	}

	static Map<String, Object> authorize(String bearer, Map<String, Object> body) throws Exception {
		// Posts to the authorize endpoint and reads the answer as a map of meta and data.
		return call("/gpapi/authorize", bearer, body);
	}

	@Test
	void pingKeepsTheTokenUnderItsTrace() throws Exception {
		Map<String, Object> ping = ServerSupport.ping();
		assertEquals("gp-security", ping.get("system"));
		assertEquals("1.0.0", ping.get("version"));
		// The trace is Base64 of an 8-byte long, decoded the same way as InterimToken.traceId, and
		// the cache holds the ping's token under SYM_TOKEN:id.
		long id = Longs.fromByteArray(Base64.getDecoder().decode((String) ping.get("trace")));
		assertEquals(ping.get("token"), CacheManager.instance().getCache("EXTRA").get(InterimToken.SYM_TOKEN + ":" + id));
	}

	@Test
	void clientCredentialsGiveASignedToken() throws Exception {
		Map<String, Object> answer = authorize(null, body("client_credentials", "client_id", "demo-client",
				"scope", "read", "client_secret", handshake("demo-secret")));
		JwtClaims claims = claimsOf(answer);
		assertEquals("demo-client", claims.getSubject());
		assertEquals("demo", claims.getClaimValue("org"));
	}

	@Test
	void nodeCredentialsGiveATokenOfTheNode() throws Exception {
		Map<String, Object> answer = authorize(null, body("node_credentials", "client_id", "demo-client",
				"scope", "read", "node_key", "node-1", "node_secret", handshake("node-1-secret")));
		// ngi, one of the claims getServiceContext reads back for a principal, holds the node's id
		// N2001.
		assertEquals("N2001", claimsOf(answer).getClaimValue("ngi"));
		assertNotNull(at(answer, "data", "refresh_token"));
	}

	@Test
	void passwordGivesATokenOfTheUser() throws Exception {
		Map<String, Object> answer = authorize(null, body("password", "client_id", "demo-client",
				"scope", "read", "username", "alice", "password", handshake("alice-pwd")));
		JwtClaims claims = claimsOf(answer);
		assertEquals("alice", claims.getSubject());
		// ugi, another claim getServiceContext reads, holds alice's id U1001.
		assertEquals("U1001", claims.getClaimValue("ugi"));
		assertNotNull(at(answer, "data", "refresh_token"));
	}

	@Test
	void refreshTokenRetiresTheOldOne() throws Exception {
		String refresh = (String) userToken("alice", "alice-pwd").get("refresh_token");
		Map<String, Object> answer = authorize(null, body("refresh_token", "refresh_token", refresh));
		JwtClaims claims = claimsOf(answer);
		assertEquals("alice", claims.getSubject());
		// The new token keeps the first token's scope, read, though no scope was sent with the
		// refresh.
		assertEquals("[read]", claims.getClaimValue("scp").toString());
		// The same refresh token fails with excp.refresh.token the second time, so each refresh
		// token works once.
		assertEquals("excp.refresh.token", at(authorize(null, body("refresh_token", "refresh_token", refresh)), "meta", "code"));
	}

	@Test
	void codeOfGenCodeGivesATokenOfTheCodesUser() throws Exception {
		String bearer = (String) userToken("bob", "bob-pwd").get("access_token");
		HttpResponse<String> redirect = post("/gpapi/authorize", bearer, body("gen_code", "client_id", "demo-client",
				"scope", "read", "state", "s1"));
		// gen_code answers with a 308 redirect to the client's redirect URI, carrying the code and
		// the state that was sent.
		assertEquals(308, redirect.statusCode());
		String location = redirect.headers().firstValue("Location").orElseThrow();
		assertTrue(location.startsWith(CALLBACK + "?code=") && location.endsWith("&state=s1"), location);

		// The code lies between code= and the first &, e.g. "...?code=abc&state=s1" gives abc.
		String code = location.substring(location.indexOf("code=") + 5, location.indexOf('&'));
		Map<String, Object> answer = authorize(null, body("authorization_code", "code", code,
				"client_id", "demo-client", "redirect_uri", CALLBACK));
		assertEquals("bob", claimsOf(answer).getSubject());
		assertEquals("redirect_uri.mismatch", at(authorize(null, body("authorization_code", "code", code,
				"client_id", "demo-client", "redirect_uri", "http://elsewhere/cb")), "meta", "code"));
		// a code is the client's it was made for, in the scope the client has
		assertEquals("invalid authorize code", at(authorize(null, body("authorization_code", "code", code,
				"client_id", ServerSupport.otherClient(), "redirect_uri", CALLBACK)), "meta", "message"));
		// This code is asked for scope rea, which the client does not have, and no state is sent,
		// so the code runs to the end of the Location.
		location = post("/gpapi/authorize", bearer, body("gen_code", "client_id", "demo-client", "scope", "rea"))
				.headers().firstValue("Location").orElseThrow();
		// The scope error shows only when the code is exchanged, not when it is made.
		assertEquals("scope.mismatch", at(authorize(null, body("authorization_code", "code", location.substring(location.indexOf("code=") + 5),
				"client_id", "demo-client", "redirect_uri", CALLBACK)), "meta", "code"));
	}

	@Test
	void customGivesTheResultOfTheFacade() throws Exception {
		Map<String, Object> answer = authorize(null, body("custom", "client_id", "demo-client",
				"username", "bob", "password", "bob-pwd"));
		assertEquals("bob", claimsOf(answer).getSubject());
		assertNotNull(at(answer, "data", "refresh_token"));
	}

	@Test
	void registeredAuthenSubAnswersItsGrant() throws Exception {
		ServerSupport.base();	// the server's AuthorizeHandler registers the "authen" feature
		// enableFeature with an AuthenSub adds a handler for its grant type, here echo.
		CoreEngine.enableFeature("authen", new OptionArg<AuthenSub>("authen", new AuthenSub() {
			public String getGrantType() {
				return "echo";
			}

			public ActionResult handle(ServiceContext svcctx, Map<String, Object> dataMap) {
				ActionResult result = ActionResult.success("echo");
				result.setData(dataMap);
				return result;
			}
		}));
		// The echo handler returns the body as data, so say comes back as hi.
		assertEquals("hi", at(authorize(null, body("echo", "say", "hi")), "data", "say"));
	}

	@Test
	void failedGrantsAnswerTheirCodes() throws Exception {
		// A handshake with the wrong secret fails client_credentials with excp.wrong.password,
		// while the password grant answers excp.pwd.wrong for the same case.
		assertEquals("excp.wrong.password", at(authorize(null, body("client_credentials", "client_id", "demo-client",
				"scope", "read", "client_secret", handshake("wrong"))), "meta", "code"));
		assertEquals("scope.mismatch", at(authorize(null, body("client_credentials", "client_id", "demo-client",
				"scope", "admin", "client_secret", handshake("demo-secret"))), "meta", "code"));
		// a part of a granted scope's name is no granted scope
		assertEquals("scope.mismatch", at(authorize(null, body("client_credentials", "client_id", "demo-client",
				"scope", "rea", "client_secret", handshake("demo-secret"))), "meta", "code"));
		assertEquals("scope.mismatch", at(authorize(null, body("node_credentials", "client_id", "demo-client",
				"scope", "rea", "node_key", "node-1", "node_secret", handshake("node-1-secret"))), "meta", "code"));
		assertEquals("scope.mismatch", at(authorize(null, body("password", "client_id", "demo-client",
				"scope", "rea", "username", "alice", "password", handshake("alice-pwd"))), "meta", "code"));
		// Leaving out scope and client_secret trips the required-field check, excp.validate.
		assertEquals("excp.validate", at(authorize(null, body("client_credentials", "client_id", "demo-client")), "meta", "code"));
		assertEquals("excp.pwd.wrong", at(authorize(null, body("password", "client_id", "demo-client",
				"scope", "read", "username", "alice", "password", handshake("wrong"))), "meta", "code"));
		// custom with a wrong password answers excp.auth.wrong.
		assertEquals("excp.auth.wrong", at(authorize(null, body("custom", "client_id", "demo-client",
				"username", "bob", "password", "wrong")), "meta", "code"));
		// A grant type with no handler gives unknown.handler.
		assertEquals("unknown.handler", at(authorize(null, body("nothing")), "meta", "code"));

		// The unknown client of gen_code answers with HTTP 401 rather than a code read through
		// meta; the body still names client.unknown.
		HttpResponse<String> unknownClient = post("/gpapi/authorize", null, body("gen_code", "client_id", "nobody"));
		assertEquals(401, unknownClient.statusCode());
		assertTrue(unknownClient.body().contains("client.unknown"));
		// A redirect_uri other than the configured one fails, and so does any redirect_uri for
		// other-client, which has none configured.
		assertEquals("redirect_uri.mismatch", at(authorize(null, body("gen_code", "client_id", "demo-client",
				"redirect_uri", "http://elsewhere/cb")), "meta", "code"));
		assertEquals("redirect_uri.mismatch", at(authorize(null, body("gen_code", "client_id", ServerSupport.otherClient(),
				"redirect_uri", "http://elsewhere/cb")), "meta", "code"));

		// Removing NODEKEY from the supported authentication types makes node_credentials
		// unsupported; finally puts it back so other tests still find it.
		CoreAdapter.AuthenTypes.remove(GroupUsers.AuthenType.NODEKEY);
		try {
			assertEquals("excp.unsupported", at(authorize(null, body("node_credentials", "client_id", "demo-client",
					"scope", "read", "node_key", "node-1", "node_secret", handshake("node-1-secret"))), "meta", "code"));
		} finally {
			CoreAdapter.AuthenTypes.add(GroupUsers.AuthenType.NODEKEY);
		}
	}
}
