/*
 * Contract for one grant-type handler: getGrantType names the grant it serves, and handle turns
 * the request data into an ActionResult.
 */
package com.gp.auth;

import com.gp.common.ServiceContext;
import com.gp.web.ActionResult;

import java.util.Map;

/**
 * 认证子处理器，每个处理一种 grant_type
 */
public interface AuthenSub {

	String getGrantType();

	ActionResult handle(ServiceContext svcctx, Map<String, Object> dataMap) throws Exception;
}
