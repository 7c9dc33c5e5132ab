/*
 * Gives Undertow API handlers shared steps: read the JSON request body, build a ServiceContext for
 * the caller, and write an ActionResult as JSON. getServiceContext starts an operation on the
 * context and registers an exchange-complete listener. That listener ends the operation from the
 * HTTP status, hands over its data and closes the context, so a handler only takes the context and
 * sends a result.
 */
package com.gp.web;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.gp.common.GeneralConfig;
import com.gp.common.GeneralContext.ExecState;
import com.gp.common.GroupUsers;
import com.gp.common.Instruct;
import com.gp.common.Instructs;
import com.gp.common.ServiceContext;
import com.gp.core.CoreContext;
import com.gp.core.CoreEngine;
import com.gp.info.AccessPoint;
import com.gp.info.Principal;
import com.gp.util.JsonUtils;
import com.gp.util.JwtTokenUtils;
import com.gp.web.util.WebUtils;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.StatusCodes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jose4j.jwt.JwtClaims;

/**
 * 接口处理器的公共方法
 */
public interface BaseApiHandler extends HttpHandler {

	/**
	 * The JSON body as a mutable map, an empty map for an empty body.
	 */
	default Map<String, Object> getRequestBody(HttpServerExchange exchange) throws IOException {
		// Reading the input stream needs a blocking exchange, so blocking mode is started first
		// when it is not on yet.
		if (!exchange.isBlocking()) {
			exchange.startBlocking();
		}
		String body = new String(exchange.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The trimmed text is tested, so a body of only whitespace also gives a fresh empty map.
		return Strings.isNullOrEmpty(body.trim()) ? Maps.newHashMap() : JsonUtils.toMap(body, Object.class);
	}

	default ServiceContext getServiceContext(HttpServerExchange exchange) {
		return getServiceContext(exchange, Instructs.UN_KWN);
	}

	/**
	 * A context for the principal of a valid bearer token, else for an anonymous one; auditable
	 * when system/audit.enable is on. The operation ends when the exchange completes.
	 */
	default ServiceContext getServiceContext(HttpServerExchange exchange, Instruct operation) {
		String token = WebUtils.getJwtFromAuthorization(exchange.getRequestHeaders().getFirst(Headers.AUTHORIZATION));
		JwtClaims claims = JwtTokenUtils.verifyJwt(token);
		Principal principal = null;
		if (claims != null) {
			// The principal is looked up by the sub, ugi and ngi claims of the verified token.
			principal = CoreEngine.getCoreFacade().getPrincipal(claims.getClaimValueAsString("sub"),
					claims.getClaimValueAsString("ugi"), claims.getClaimValueAsString("ngi"));
		}
		if (principal == null) {
			principal = GroupUsers.anonymous();
		}
		// Only a Boolean TRUE setting turns auditing on, so a missing key gives a plain
		// ServiceContext. The auditable CoreContext also records the client's address and the
		// requested host name.
		ServiceContext svcctx = Boolean.TRUE.equals(GeneralConfig.getConfigByKeys("system", "audit.enable"))
				? new CoreContext(principal, new AccessPoint(exchange.getSourceAddress().getHostString(), exchange.getHostName()))
				: new ServiceContext(principal);
		svcctx.beginOperation(operation, exchange.getRequestPath());
		exchange.addExchangeCompleteListener((ex, next) -> {
			int status = ex.getStatusCode();
			// Any status under 400 counts as success, e.g. 308 for a redirect; 401 or 500 end as
			// EXCEP with the status in the message.
			svcctx.endOperation(status < 400 ? ExecState.SUCCESS : ExecState.EXCEP, "HTTP status " + status);
			// The operation data is handled before close, and next.proceed lets the remaining
			// completion listeners run.
			svcctx.handleOperationData();
			svcctx.close();
			next.proceed();
		});
		return svcctx;
	}

	default void sendResult(HttpServerExchange exchange, ActionResult result) {
		sendResult(exchange, result, StatusCodes.OK);
	}

	default void sendResult(HttpServerExchange exchange, ActionResult result, int status) {
		// The status and content type are set before send, which writes the body.
		exchange.setStatusCode(status);
		exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json;charset=utf-8");
		exchange.getResponseSender().send(JsonUtils.toJson(result));
	}

	default boolean matchScope(String scope, String clientScope) {
		return WebUtils.matchScope(scope, clientScope);
	}
}
