/*
 * Tests the token endpoints (verify, swap, sign-off and authorization-code exchange) by posting
 * form bodies to the server through ServerSupport helpers and reading nested answer fields with
 * at. Each test first gets a fresh user token from userToken or a client token from clientToken,
 * then checks the data block on success and the meta code or message on failure.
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

import com.gp.ServerSupport;
import com.gp.util.JwtTokenUtils;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TokenHandlersTest {

	/**
	 * Posts the token and subject with no bearer, so the check rests on the form fields alone.
	 */
	static Map<String, Object> verify(String token, String subject) throws Exception {
		return call("/gpapi/verify-token", null, body(null, "token", token, "subject", subject));
	}

	/**
	 * Uses the client_credentials grant with the secret passed through handshake rather than sent
	 * raw, and returns the access token from the answer's data block.
	 */
	static String clientToken() throws Exception {
		return at(call("/gpapi/authorize", null, body("client_credentials", "client_id", "demo-client",
				"scope", "read", "client_secret", handshake("demo-secret"))), "data", "access_token");
	}

	@Test
	void verifyTellsWhetherTheTokenIsTheSubjects() throws Exception {
		String token = (String) userToken("alice", "alice-pwd").get("access_token");
		Map<String, Object> answer = verify(token, "alice");
		assertEquals(true, at(answer, "data", "valid"));
		assertEquals("U1001", at(answer, "data", "user_gid"));
		// A real token checked against another subject answers valid=false in data rather than an
		// error in meta.
		assertEquals(false, at(verify(token, "bob"), "data", "valid"));
	}

	@Test
	void swapGivesATokenOfTheSubject() throws Exception {
		// The client token is the bearer here, and the answer is a token issued for the named
		// subject, not for the client.
		Map<String, Object> answer = call("/gpapi/swap-token", clientToken(), body(null, "scope", "read", "subject", "alice"));
		assertEquals("alice", JwtTokenUtils.verifyJwt(at(answer, "data", "access_token")).getSubject());
		assertEquals("U1001", at(answer, "data", "user_gid"));
		assertEquals("alice-pwd", at(answer, "data", "credential"));
		assertNotNull(at(answer, "data", "refresh_token"));
	}

	@Test
	void signOffRemovesTheToken() throws Exception {
		Map<String, Object> token = userToken("alice", "alice-pwd");
		// After sign-off, the refresh token from the same pair is refused as well.
		assertEquals("mesg.remove.token", at(call("/gpapi/sign-off", (String) token.get("access_token"), null), "meta", "message"));
		assertEquals("excp.refresh.token", at(call("/gpapi/authorize", null,
				body("refresh_token", "refresh_token", token.get("refresh_token"))), "meta", "code"));
	}

	@Test
	void authorizeCodeGivesATokenOfTheCodesUser() throws Exception {
		String bearer = (String) userToken("bob", "bob-pwd").get("access_token");
		// The gen_code grant answers with a redirect whose Location header carries the code, so
		// the raw response from post is read instead of the parsed body.
		String location = post("/gpapi/authorize", bearer, body("gen_code", "client_id", "demo-client"))
				.headers().firstValue("Location").orElseThrow();
		// Adding 5 skips the five characters of "code=", and taking the rest of the string treats
		// the code as the last query parameter.
		String code = location.substring(location.indexOf("code=") + 5);
		Map<String, Object> answer = call("/gpapi/authorize-code", null,
				body(null, "code", code, "client_id", "demo-client", "redirect_uri", AuthorizeHandlerTest.CALLBACK));
		assertEquals("bob", JwtTokenUtils.verifyJwt(at(answer, "data", "access_token")).getSubject());
		// The same code presented by another client id is rejected.
		assertEquals("invalid authorize code", at(call("/gpapi/authorize-code", null,
				body(null, "code", code, "client_id", ServerSupport.otherClient(), "redirect_uri", AuthorizeHandlerTest.CALLBACK)), "meta", "message"));
	}

	@Test
	void failedTokenHandlersAnswerTheirMessages() throws Exception {
		String token = (String) userToken("alice", "alice-pwd").get("access_token");
		// Replaces the last two signature characters; BB is picked when the token ends in A so the
		// result always differs, since a token ending in AA would otherwise be rebuilt unchanged.
		String tampered = token.substring(0, token.length() - 2) + (token.endsWith("A") ? "BB" : "AA");
		assertEquals("invalid token", at(verify(tampered, "alice"), "meta", "message"));
		assertEquals("invalid token", at(verify("garbage", "alice"), "meta", "message"));
		// With subject left out, validation fails before any token check, giving excp.validate
		// with the field named.
		Map<String, Object> missing = call("/gpapi/verify-token", null, body(null, "token", token));
		assertEquals("excp.validate", at(missing, "meta", "code"));
		assertEquals("Missing required field: subject", at(missing, "meta", "message"));

		String client = clientToken();
		// Asking for admin when the client was given read fails on scope; an unknown subject fails
		// in the swap itself.
		assertEquals("scope.mismatch", at(call("/gpapi/swap-token", client, body(null, "scope", "admin", "subject", "alice")), "meta", "code"));
		assertEquals("excp.swap.token", at(call("/gpapi/swap-token", client, body(null, "scope", "read", "subject", "nobody")), "meta", "message"));

		assertEquals("excp.remove.token", at(call("/gpapi/sign-off", null, null), "meta", "message"));
		// An unknown code with no redirect_uri still answers the same message as a code used by
		// the wrong client.
		assertEquals("invalid authorize code", at(call("/gpapi/authorize-code", null,
				body(null, "code", "nope", "client_id", "demo-client")), "meta", "message"));
	}
}
