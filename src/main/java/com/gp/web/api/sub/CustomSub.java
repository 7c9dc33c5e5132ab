/*
 * Hands the "custom" grant to the core facade's authenticate. username, client_id and password go
 * into an AuthenData as principal, audience and credential, and every other request field is
 * passed along as extra. The ActionResult the authenticator leaves under "result" in the
 * AuthenData's data map is returned as is.
 */
package com.gp.web.api.sub;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.gp.auth.AuthenSub;
import com.gp.common.ServiceContext;
import com.gp.core.CoreEngine;
import com.gp.exception.WebException;
import com.gp.web.ActionResult;
import com.gp.web.model.AuthenData;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * token申请处理子类（实现客户自定义"custom"授权类型的处理）
 *
 */
public class CustomSub implements AuthenSub {
	
	public static Logger LOGGER = LoggerFactory.getLogger(CustomSub.class);
	
	@Override
	public String getGrantType() {
		return "custom";
	}

	@SuppressWarnings("unchecked")
	@Override
	public ActionResult handle(ServiceContext svcctx,Map<String,Object> dataMap) throws Exception {
		ActionResult result = null;
		String username = (String)dataMap.get("username");
		String clientId = (String)dataMap.get("client_id");
		String password = (String)dataMap.get("password");
		svcctx.getPrincipal().setUsername(username);
				
		AuthenData authenData = new AuthenData("custom");
		authenData.setAudience(clientId);
		authenData.setPrincipal(username);
		authenData.setCredential(password);
		
		Set<String> ignore = Sets.newHashSet("username","client_id","password");
		// Guava's filterEntries gives a live view of dataMap without the three fields already
		// mapped above.
		Map<String,Object> extra = Maps.filterEntries(dataMap, entry -> !ignore.contains(entry.getKey()));

		authenData.setExtra(extra);
		
		boolean pass = CoreEngine.getCoreFacade().authenticate(svcctx, authenData);
		// A failed authentication throws excp.auth.wrong; a passing one with no "result" entry
		// yields a failure result instead.
		if (!pass) {
			throw new WebException("excp.auth.wrong");
		} else {
			Map<String,Object> rtvMap = authenData.getDataMap();
			result = (ActionResult)rtvMap.get("result");
			if (null == result) {
				result = ActionResult.failure("Fail to authorize with custom grant type: result is null.");
			}
		}
		
		return result;
	}

}
