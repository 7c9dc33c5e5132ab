/*
 * Exchanges an authorization code for a signed access token plus a random refresh token.
 * handleRequest reads code, redirect_uri and client_id from the body, looks up the client and the
 * stored code, and requires the code's client, and its redirect URI if the code kept one, to match
 * the request. It then settles the scope, builds the claims with buildJwtClaims, sets the code's
 * user as subject and has the core facade issue the token. expireInMinutes is read once in the
 * constructor and sets both the claims' expiry and the expires_in value returned.
 */
package com.gp.web.api;

import com.gp.common.GeneralConfig;
import com.gp.common.ServiceContext;
import com.gp.core.CoreEngine;
import com.gp.exception.WebException;
import com.gp.util.JsonUtils;
import com.gp.web.ActionResult;
import com.gp.web.BaseApiHandler;
import com.gp.web.model.AuthClient;
import com.gp.web.model.AuthCode;

import io.undertow.server.HttpServerExchange;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jose4j.jwt.JwtClaims;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <B>Deprecated : use the authorize handler for generate code</B>
 * 获取授权码
 * 
 * @deprecated
 * 
 */
@Deprecated
public class AuthorizeCodeHandler implements BaseApiHandler {
	public static Logger LOGGER = LoggerFactory.getLogger(AuthorizeCodeHandler.class);

	/**
	 * Token lifetime in minutes; the constructor casts the jwt/expire.in config value to Integer,
	 * so a setting that is not an Integer fails when the handler is constructed.
	 */
	private int expireInMinutes = 0;

	public AuthorizeCodeHandler() {
		expireInMinutes = (Integer) GeneralConfig.getConfigByKeys("jwt", "expire.in");
	}

	@Override
	public void handleRequest(HttpServerExchange exchange) throws Exception {
		Map<String, Object> dataMap = getRequestBody(exchange);
		String code = (String) dataMap.get("code");
		String redirectUri = (String) dataMap.get("redirect_uri");
		String clientId = (String) dataMap.get("client_id");
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("code= {} redirectUri= {}", code, redirectUri);

		AuthClient client = CoreEngine.getCoreFacade().getAuthClient(clientId);
		ActionResult result = null;
		if (client != null) {
			AuthCode authCode = CoreEngine.getCoreFacade().getAuthCode(code);
			if (LOGGER.isDebugEnabled() && null != authCode) {
				LOGGER.debug("variable from codeMap cache userId = " + authCode.getUserId()
						+ " redirectUri = " + redirectUri + " scope = " + authCode.getScope());
			}

            ServiceContext svcctx = getServiceContext(exchange);
			// A code is accepted only if it exists, carries a user id and was issued to the same
			// client; anything else gives the plain invalid authorize code failure rather than an
			// exception.
			if (null != authCode && authCode.getUserId() != null && clientId.equals(authCode.getClientId())) {
				String uri = authCode.getRedirectUri();
				// A redirect URI stored with the code must be repeated exactly in the request;
				// codes stored without one skip this check.
				if (uri != null) {
					if (redirectUri == null) {
						throw new WebException("redirect_uri.miss");
					}
					if (!uri.equals(redirectUri))
						throw new WebException("redirect_uri.mismatch");
				}

				String scope = authCode.getScope();	// 获取申请的作用域
				// A code with no scope gets the client's full scope; a requested scope must pass
				// matchScope against the client's scope or the request fails with scope.mismatch.
				if (scope == null)
					scope = client.getScope();
				else if (!matchScope(scope, client.getScope())) {
					throw new WebException("scope.mismatch");
				}

				Map<String, Object> customMap = null;
				String customClaim = client.getClaims();
				if (customClaim != null && customClaim.length() > 0) {
					customMap = JsonUtils.toMap(customClaim, Object.class);
				}
				JwtClaims jwtClaims = buildJwtClaims(clientId, scope, customMap);
				jwtClaims.setSubject(authCode.getUserId());
				String refreshToken = UUID.randomUUID().toString();
				String jwt = CoreEngine.getCoreFacade().newAuthToken(svcctx, jwtClaims, refreshToken);

				Map<String, Object> resMap = new HashMap<>();
				resMap.put("access_token", jwt);
				resMap.put("token_type", "Bearer");
				// Seconds for the client, e.g. an expire.in of 30 gives 1800.
				resMap.put("expires_in", expireInMinutes * 60);
				resMap.put("refresh_token", refreshToken);
				result = ActionResult.success("success acquire token");
				result.setData(resMap);
			}
			else {
				result = ActionResult.failure("invalid authorize code");
			}
		}
		else {
			result = ActionResult.failure("fail acquire token");
			result.getMeta().setCode("client.unknown");
		}

		sendResult(exchange, result);
	}

	/**
	 * Builds the standard claims (issuer, audience set to the client id, expiry, id, issued-at,
	 * not-before) and adds ver and scp. Extra claims are set last, so a custom key such as scp or
	 * ver replaces the value set before it.
	 */
	JwtClaims buildJwtClaims(String clientId, String scopeStr, Map<String, Object> extra) {
		JwtClaims claims = new JwtClaims();
		claims.setIssuer(CoreEngine.getCoreFacade().getTokenIssuer());  // who creates the token and signs it
		claims.setAudience(clientId); // to whom the token is intended to be sent

		claims.setExpirationTimeMinutesInTheFuture(expireInMinutes); // time when the token will expire
		claims.setGeneratedJwtId(); // a unique identifier for the token
		claims.setIssuedAtToNow();  // when the token was issued/created (now)
		claims.setNotBeforeMinutesInThePast(2); // time before which the token is not yet valid (2 minutes ago)

		String ver = (String)GeneralConfig.getConfigByKeys("system", "version");
		claims.setClaim("ver", ver);	// additional claims/attributes about the subject can be added
		// The scope string is split on runs of whitespace, e.g. "read  write" becomes [read,
		// write].
		List<String> scope = Arrays.asList(scopeStr.split("\\s+"));
		claims.setStringListClaim("scp", scope); // multi-valued claims work too and will end up as a JSON array

		if (extra != null) {
			for (Map.Entry<String, Object> entry : extra.entrySet()) {
				claims.setClaim(entry.getKey(), entry.getValue());
			}
		}

		return claims;
	}

}
