/*
 * Creates an authorization code for the current user and returns the redirect URL that carries it.
 * The code stores the client id, scope, state, redirect URI and the principal's name as user id,
 * which AuthCodeSub later checks when exchanging the code for a token.
 */
package com.gp.web.api.sub;

import com.google.common.collect.Maps;
import com.gp.auth.AuthenSub;
import com.gp.common.ServiceContext;
import com.gp.core.CoreEngine;
import com.gp.exception.WebException;
import com.gp.info.Principal;
import com.gp.web.ActionResult;
import com.gp.web.model.AuthClient;
import com.gp.web.model.AuthCode;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生成授权码的处理子类
 * 
 *
 */
public class GenCodeSub implements AuthenSub {
	
	public static Logger LOGGER = LoggerFactory.getLogger(GenCodeSub.class);
	
	@Override
	public String getGrantType() {
		return "gen_code";
	}

	@Override
	public ActionResult handle(ServiceContext context, Map<String,Object> dataMap) throws Exception {
		AuthCode authCode = new AuthCode();
		authCode.setClientId((String)dataMap.get("client_id"));
		authCode.setScope((String)dataMap.get("scope"));
		authCode.setState((String)dataMap.get("state"));
		authCode.setRedirectUri((String)dataMap.get("redirect_uri"));
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("params {}", authCode);
		}
		
		ActionResult result = null;
		AuthClient client = CoreEngine.getCoreFacade().getAuthClient(authCode.getClientId());
		if (client == null) {
			result = ActionResult.failure("fail acquire token");
			result.getMeta().setCode("client.unknown");
		} else {
			
			//取当前处理请求的principal
			Principal princ = context.getPrincipal();
			// The principal's name becomes the code's user id; AuthCodeSub rejects a code whose
			// user id is null.
			String userId = princ.getName(); //以当前用户作为授权码的userId
			authCode.setUserId(userId);
			String code = UUID.randomUUID().toString();
			authCode.setCode(code);
			String redirectUri = authCode.getRedirectUri();
			String registeredUri = client.getRedirectUri();
			// Without a redirect_uri the client's registered URI is used and stored with the code;
			// a supplied one must equal the registered URI exactly.
			if (redirectUri == null) {
				redirectUri = registeredUri;
				authCode.setRedirectUri(redirectUri);
			} else if (!redirectUri.equals(registeredUri)) {
				throw new WebException("redirect_uri.mismatch");
			}
			
			// The code is stored only after the redirect check, so a mismatching request leaves no
			// usable code behind.
			CoreEngine.getCoreFacade().putAuthCode(authCode);
			
			// E.g. "/cb" with state "xyz" gives "/cb?code=<uuid>&state=xyz"; the state parameter
			// is left out when absent.
			redirectUri = redirectUri + "?code=" + code;
			String state = authCode.getState();
			if (state != null) {
				redirectUri = redirectUri + "&state=" + state;
			}
			
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("redirectUri = " + redirectUri);
			}
			
			result = ActionResult.success("success acquire token");
			Map<String,Object> data = Maps.newHashMap();
			data.put("redirect",redirectUri);
			result.setData(data);
		}
		
		return result;
	}
}
