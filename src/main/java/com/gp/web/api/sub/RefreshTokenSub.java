/*
 * Handles the refresh_token grant by passing the token and the optional scope to the core facade.
 * It answers success with the new token map as data, or failure with code excp.refresh.token when
 * the facade returns null.
 */
package com.gp.web.api.sub;

import com.gp.auth.AuthenSub;
import com.gp.common.ServiceContext;
import com.gp.core.CoreEngine;
import com.gp.validate.ArgsValidator;
import com.gp.web.ActionResult;

import java.util.Map;

/**
 * token申请处理子类（实现"refresh_token"授权类型的处理）：旧令牌作废，发放新令牌
 *
 */
public class RefreshTokenSub implements AuthenSub {

	@Override
	public String getGrantType() {
		return "refresh_token";
	}

	@Override
	public ActionResult handle(ServiceContext svcctx, Map<String,Object> dataMap) throws Exception {
		ArgsValidator.newValidator(dataMap).require("refresh_token").validate(true);

		Map<String,Object> resMap = CoreEngine.getCoreFacade().refreshAuthToken(svcctx,
				(String)dataMap.get("refresh_token"), (String)dataMap.get("scope"));
		// The tests expect this path when a refresh token is used a second time.
		if (resMap == null) {
			ActionResult result = ActionResult.failure("invalid refresh token");
			result.getMeta().setCode("excp.refresh.token");
			return result;
		}
		ActionResult result = ActionResult.success("success acquire token");
		result.setData(resMap);
		return result;
	}
}
