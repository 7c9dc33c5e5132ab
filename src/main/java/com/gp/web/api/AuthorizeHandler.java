/*
 * Single entry point for authentication that dispatches on the request's grant_type. The
 * constructor registers seven built-in AuthenSub implementations keyed by their grant type. It
 * also exposes an authen feature through CoreEngine, so further subs can be added at runtime or
 * replace an existing key. handleRequest picks the sub, tags the service context with the auth
 * operation and grant type, and turns its ActionResult into a 401, a 308 redirect for gen_code, or
 * a normal response.
 */
package com.gp.web.api;

import com.google.common.collect.Maps;
import com.gp.auth.AuthenSub;
import com.gp.common.Instructs;
import com.gp.common.ServiceContext;
import com.gp.core.CoreEngine;
import com.gp.exception.WebException;
import com.gp.exec.OptionArg;
import com.gp.web.ActionResult;
import com.gp.web.BaseApiHandler;
import com.gp.web.api.sub.AuthCodeSub;
import com.gp.web.api.sub.ClientCredSub;
import com.gp.web.api.sub.CustomSub;
import com.gp.web.api.sub.GenCodeSub;
import com.gp.web.api.sub.NodeCredSub;
import com.gp.web.api.sub.PasswordSub;
import com.gp.web.api.sub.RefreshTokenSub;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.StatusCodes;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ! Authorize handle
 * 单点认证处理
 *
 */
public class AuthorizeHandler implements BaseApiHandler {
	private final static Logger LOGGER = LoggerFactory.getLogger(AuthorizeHandler.class);
	
	/**
	 * Maps grant type to handler; put replaces any earlier entry for the same key, so the last
	 * registration for a grant type is the one used.
	 */
	private final Map<String,AuthenSub> handlerMap = Maps.newHashMap();
	
	public AuthorizeHandler() {
		// 内置的认证处理器 
		AuthenSub authen = new NodeCredSub();
		handlerMap.put(authen.getGrantType(), authen);
		
		authen = new ClientCredSub();
		handlerMap.put(authen.getGrantType(), authen);
		
		authen = new PasswordSub();
		handlerMap.put(authen.getGrantType(), authen);
		
		authen = new RefreshTokenSub();
		handlerMap.put(authen.getGrantType(), authen);
		
		authen = new AuthCodeSub();
		handlerMap.put(authen.getGrantType(), authen);
		
		authen = new GenCodeSub();
		handlerMap.put(authen.getGrantType(), authen);
		
		authen = new CustomSub();
		handlerMap.put(authen.getGrantType(), authen);
				
		// 注册 authen 并且记录到列表
		CoreEngine.setFeature("authen", (args) -> {
			// Registration is skipped when no authen argument is passed, and skipped with a
			// warning when its value is not an AuthenSub.
			OptionArg<?> arg = OptionArg.getArg("authen", args);
			if (null == arg)
				return;
			if (!(arg.getValue() instanceof AuthenSub)) {
				LOGGER.warn("Enable feature: {} fail, illegal parameter", "authen");
				return;
			}
			
			AuthenSub adapter = (AuthenSub)arg.getValue();
			String grant = adapter.getGrantType();
			handlerMap.put(grant, adapter);
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Register authen-sub: [{}] - {}", grant, adapter.getClass().getName());
		});
	}

	@Override
	public void handleRequest(HttpServerExchange exchange) throws Exception {
		Map<String, Object> dataMap = getRequestBody(exchange);
		// 参数需要有 "grant_type":
		String grantType = (String)dataMap.remove("grant_type");
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("grant type: {}", grantType);
		
		// A missing or unregistered grant type finds no sub and ends in an unknown.handler
		// WebException.
		AuthenSub authenSub = handlerMap.get(grantType);
		if (null != authenSub) {
			// 获取服务上下文
	        ServiceContext svcctx = getServiceContext(exchange);
	        svcctx.setOperation(Instructs.SEC_AUTH);
	        svcctx.addOperationPredicate("grant_type", grantType);
	        
	        ActionResult result = authenSub.handle(svcctx, dataMap);
	        if (!result.isSuccess())
	        	sendResult(exchange, result, StatusCodes.UNAUTHORIZED);
	        else if (Objects.equals(grantType, "gen_code")) {
	        	Map<String, Object> data = (Map<String, Object>) result.getData();
	        	String redirectUri = (String)data.get("redirect");
	        	
	        	exchange.setStatusCode(StatusCodes.PERMANENT_REDIRECT);		// 设置为 308 的跳转
	            exchange.getResponseHeaders()
	            	.put(Headers.LOCATION, redirectUri);
	            exchange.endExchange();
			}
	        else
	        	sendResult(exchange, result);
		}
		else
			throw new WebException("unknown.handler");
	}

}
