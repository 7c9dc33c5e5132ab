/*
 * Checks a token supplied in the body against a subject and reports the outcome in a valid flag.
 * The token is first parsed, then verified. The principal is then looked up from the body's
 * subject together with the token's ugi and ngi claims.
 */
package com.gp.web.api;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.gp.common.Instructs;
import com.gp.core.CoreEngine;
import com.gp.info.Principal;
import com.gp.util.JwtTokenUtils;
import com.gp.validate.ArgsValidator;
import com.gp.web.ActionResult;
import com.gp.web.BaseApiHandler;
import com.gp.web.util.WebUtils;

import io.undertow.server.HttpServerExchange;

import java.util.Map;

import org.jose4j.jwt.JwtClaims;

/**
 * JWT 证书验证
 *
 */
public class VerifyTokenHandler implements BaseApiHandler {

	@Override
	public void handleRequest(HttpServerExchange exchange) throws Exception {
		ActionResult result = ActionResult.success("valid token");
		Map<String, Object> params = getRequestBody(exchange);
		ArgsValidator.newValidator(params)
			.require("token", "subject")
			.validate(true);
		
		String token = (String)params.get("token");
		String subject = (String)params.get("subject");
		token = WebUtils.getJwtFromAuthorization(token);
		
		getServiceContext(exchange, Instructs.SEC_VTKN);
		Map<String, Object> data = Maps.newHashMap();
		JwtClaims jwtClaims = JwtTokenUtils.parseJwt(token);
		// Turns false when parsing, verification or the principal lookup fails; those cases are
		// answered with an invalid token failure.
		boolean pass = true;
		if (null == jwtClaims) {
			data.put("valid", false);
			pass = false;
		}
		else {
			jwtClaims = JwtTokenUtils.verifyJwt(token);
			if (jwtClaims == null) {
				data.put("valid", false);
				pass = false;
			}
			else {
				// 获取对象
				String userGid = jwtClaims.getClaimValue("ugi", String.class);
				String nodeGid = jwtClaims.getClaimValue("ngi", String.class);
				
				Principal princ = CoreEngine.getCoreFacade().getPrincipal(subject, userGid, nodeGid);
				if (princ == null) {
					data.put("valid", false);
					pass = false;
				}
				else {
					// 比较用户GID..判断是否有效
					data.put("valid", Objects.equal(userGid, princ.getUserGid()));
					data.put("user_gid", userGid);
				}
			}
		}
		
		result.setData(data);
		if (!pass)
			result = ActionResult.failure("invalid token");
		sendResult(exchange, result);
	}
	
}
