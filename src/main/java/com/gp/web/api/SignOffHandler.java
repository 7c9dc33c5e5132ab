/*
 * Signs a user off by deleting the stored token named in the Authorization header's JWT. The
 * verified claims supply the jti, which becomes a TOKEN InfoId, and the sub, ugi and ngi claims,
 * which rebuild the principal the removal runs under.
 */
package com.gp.web.api;

import com.gp.common.IdKeys;
import com.gp.common.InfoId;
import com.gp.common.Instructs;
import com.gp.common.ServiceContext;
import com.gp.core.CoreEngine;
import com.gp.exception.SyncException;
import com.gp.info.BaseIdKey;
import com.gp.info.Principal;
import com.gp.util.JwtTokenUtils;
import com.gp.web.ActionResult;
import com.gp.web.BaseApiHandler;
import com.gp.web.util.WebUtils;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.HeaderMap;
import io.undertow.util.Headers;

import org.jose4j.jwt.JwtClaims;

/**
 * 注销 JWT 认证
 */
public class SignOffHandler implements BaseApiHandler {

	@Override
	public void handleRequest(HttpServerExchange exchange) throws Exception {
		// 获取 JWT 证书
		HeaderMap headerMap = exchange.getRequestHeaders();
		String token = headerMap.getFirst(Headers.AUTHORIZATION);
		token = WebUtils.getJwtFromAuthorization(token);
		
		getServiceContext(exchange, Instructs.SEC_SOFF);
		ActionResult result = null;
		// A request with no JWT in the header is answered as a removal failure.
		if (null != token) {
			JwtClaims jwtPayload = JwtTokenUtils.verifyJwt(token);
			// Starts true, so a token that fails verification skips removal and is still answered
			// with success.
			boolean done = true;
			if (null != jwtPayload) {
				try {
					// A jti that is not a number, like any other error while resolving the
					// principal or removing the token, surfaces as SyncException excp.signoff.
					Long jwtid = Long.valueOf(jwtPayload.getJwtId());
					InfoId tokenId = IdKeys.getInfoId(BaseIdKey.TOKEN, jwtid);
					String userGid = jwtPayload.getClaimValue("ugi", String.class);
					String nodeGid = jwtPayload.getClaimValue("ngi", String.class);
					
					Principal principal = CoreEngine.getCoreFacade().getPrincipal(
							jwtPayload.getSubject(), userGid, nodeGid);
					ServiceContext ctx = new ServiceContext(principal);
					done = CoreEngine.getCoreFacade().removeAuthToken(ctx, tokenId);
				} catch (Exception e) {
					throw new SyncException("excp.signoff");
				}
			}
						
			result = done ? ActionResult.success("mesg.remove.token") :
					ActionResult.failure("excp.remove.token");
		}
		else
			result = ActionResult.failure("excp.remove.token");
		
		sendResult(exchange, result);
	}

}
