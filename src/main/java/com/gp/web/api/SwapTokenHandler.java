/*
 * Exchanges a caller's verified JWT for a new token with a requested scope and subject. The
 * request must carry scope and subject. The client is taken from the first audience of the
 * presented token, and its scope limits what may be asked for. The core facade's swapAuthToken
 * supplies the new claims and a credential, and newAuthToken signs them with a fresh refresh
 * token.
 */
package com.gp.web.api;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.gp.common.GeneralConfig;
import com.gp.common.Instructs;
import com.gp.common.KVPair;
import com.gp.common.ServiceContext;
import com.gp.core.CoreEngine;
import com.gp.exception.WebException;
import com.gp.util.JwtTokenUtils;
import com.gp.validate.ArgsValidator;
import com.gp.web.ActionResult;
import com.gp.web.BaseApiHandler;
import com.gp.web.model.AuthClient;
import com.gp.web.util.WebUtils;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.HeaderMap;
import io.undertow.util.Headers;

import java.util.Map;
import java.util.UUID;

import org.jose4j.jwt.JwtClaims;

/**
 * 认证交换令牌处理
 * 
 */
public class SwapTokenHandler implements BaseApiHandler {

	private int expireInMinutes = 0;
	
	public SwapTokenHandler() {
		expireInMinutes = (Integer)GeneralConfig.getConfigByKeys("jwt", "expire.in");
	}

	@Override
	public void handleRequest(HttpServerExchange exchange) throws Exception {
		// Starts as success and is replaced only by the failure branches below.
		ActionResult result = ActionResult.success("mesg.swap.token");
		HeaderMap headerMap = exchange.getRequestHeaders();
		String token = headerMap.getFirst(Headers.AUTHORIZATION);
		token = WebUtils.getJwtFromAuthorization(token);
		// 从参数中获取要交换的域信息
		Map<String, Object> dataMap = getRequestBody(exchange);
		ArgsValidator.newValidator(dataMap)
			.require("scope", "subject")
			.validate(true);
		
		String scope = (String)dataMap.get("scope");
		String subject = (String)dataMap.get("subject");
		ServiceContext svcctx = getServiceContext(exchange, Instructs.SEC_STKN);
		// A null or empty subject is rejected with excp.bcode.missed before the token is verified.
		if (Strings.isNullOrEmpty(subject))
			throw new WebException("excp.bcode.missed");
		JwtClaims jwtClaims = JwtTokenUtils.verifyJwt(token);
		if (jwtClaims == null)
			throw new WebException("excp.swap.token");
		// A token without an audience yields a null client id for the lookup.
		String clientId = Iterables.getFirst(jwtClaims.getAudience(), null);
		AuthClient client = CoreEngine.getCoreFacade().getAuthClient(clientId);
		if (client != null) {
			if (scope == null)
				scope = client.getScope();
			else if (!matchScope(scope, client.getScope())) {
				throw new WebException("scope.mismatch");
			}
			
			// swap token
			KVPair<JwtClaims, String> newKV = CoreEngine.getCoreFacade().swapAuthToken(svcctx, token, scope, subject);
			// A null key from the swap means no new claims were produced, and the reply is
			// excp.swap.token.
			if (newKV.getKey() != null){
				jwtClaims = newKV.getKey();

				String refreshToken = UUID.randomUUID().toString();
				String jwt =  CoreEngine.getCoreFacade().newAuthToken(svcctx, jwtClaims, refreshToken);

				Map<String, Object> data = Maps.newHashMap();
				data.put("access_token", jwt);
				data.put("token_type", "Bearer");
				
				data.put("expires_in", expireInMinutes * 60);
				
				data.put("refresh_token", refreshToken);
				// credential comes from the swap result, while user_gid and node_gid are read from
				// the new claims' ugi and ngi.
				data.put("credential", newKV.getValue());	// 认证的关键
				data.put("user_gid", jwtClaims.getStringClaimValue("ugi"));	// 认证的关键
				data.put("node_gid", jwtClaims.getStringClaimValue("ngi"));	// 认证的关键
				
				result.setData(data);
			}
			else {
				result = ActionResult.failure("excp.swap.token");
			}
		}
		else {
			result = ActionResult.failure("fail acquire token");
			result.getMeta().setCode("client.unknown");
		}
				
		sendResult(exchange, result);
	}

}
