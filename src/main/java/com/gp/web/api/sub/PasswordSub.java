/*
 * Handles the password grant: checks the required fields, the client and its scope, then asks the
 * core facade to authenticate. First it swaps the trace part of the two-part password for the
 * interim token cached under that trace. The answer is the ActionResult found under "result" in
 * the AuthenData map after authentication succeeds.
 */
package com.gp.web.api.sub;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.gp.auth.AuthenSub;
import com.gp.cache.CacheManager;
import com.gp.cache.ICache;
import com.gp.common.ServiceContext;
import com.gp.core.CoreEngine;
import com.gp.exception.WebException;
import com.gp.validate.ArgsValidator;
import com.gp.web.ActionResult;
import com.gp.web.InterimToken;
import com.gp.web.model.AuthClient;
import com.gp.web.model.AuthenData;
import com.gp.web.util.WebUtils;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * token申请处理子类（实现"password"授权类型的处理）
 *
 */
public class PasswordSub implements AuthenSub {

	public static Logger LOGGER = LoggerFactory.getLogger(PasswordSub.class);

	@Override
	public String getGrantType() {
		return "password";
	}

	@Override
	public ActionResult handle(ServiceContext svcctx, Map<String,Object> dataMap) throws Exception {
		// validate(true) throws on any field that is absent or null, so client_id, scope and
		// username are non-null below.
		ArgsValidator.newValidator(dataMap).require("client_id","scope","username","password").validate(true);

		String scope = (String)dataMap.get("scope");
		String clientId = (String)dataMap.get("client_id");
		String username = (String)dataMap.get("username");
		String password = Strings.nullToEmpty((String)dataMap.get("password"));
		// The username is set on the context's principal before any check, so even a failing call
		// carries it.
		svcctx.getPrincipal().setUsername(username);

		AuthClient client = CoreEngine.getCoreFacade().getAuthClient(clientId);
		if (client == null) {
			ActionResult result = ActionResult.failure("fail acquire token");
			result.getMeta().setCode("client.unknown");
			return result;
		}
		if (!WebUtils.matchScope(scope, client.getScope())) {
			throw new WebException("scope.mismatch");
		}
		// lastIndexOf <= 0 rejects a password with no dot or only a leading one, e.g. ".abc";
		// "hash.trace" passes.
		if (password.lastIndexOf(".") <= 0) { //非两段密钥，抛错
			throw new WebException("excp.illegal.password");
		}

		AuthenData authenData = new AuthenData("password");
		authenData.setAudience(clientId);
		authenData.setPrincipal(username);
		authenData.setCredential(password);
		authenData.getDataMap().put("scope", scope);

		// parts.get(0) is the hash the client sent and parts.get(1) the Base64 trace; any further
		// dot-separated parts are ignored.
		List<String> parts = Splitter.on(".").splitToList(password);
		ICache cache = CacheManager.instance().getCache("EXTRA");
		if (null != cache) {
			//根据密钥第二段解出TraceId，从临时缓存取得真实token值
			Long realTraceId = InterimToken.traceId(parts.get(1));
			// Without the EXTRA cache this step is skipped and the credential stays exactly as
			// sent.
			authenData.setCredential(parts.get(0) + "." + cache.get(InterimToken.SYM_TOKEN + ":" + realTraceId));
		}

		if (!CoreEngine.getCoreFacade().authenticate(svcctx, authenData)) {
			throw new WebException("excp.pwd.wrong");
		}
		// The result is whatever the authentication left under "result" in the map.
		return (ActionResult)authenData.getDataMap().get("result");
	}
}
