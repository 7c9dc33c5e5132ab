/*
 * Returns the application name and version together with a one-off token and trace id. Each
 * request makes a new blind id, encrypts it with a shared InterimToken and, when the EXTRA cache
 * exists, stores the token under SYM_TOKEN:id so later calls can match it.
 */
package com.gp.web.api;

import com.google.common.collect.Maps;
import com.google.common.primitives.Longs;
import com.gp.cache.ICache;
import com.gp.cache.ICacheBinder;
import com.gp.common.GeneralConfig;
import com.gp.common.GroupUsers;
import com.gp.common.IdKeys;
import com.gp.common.InfoId;
import com.gp.web.ActionResult;
import com.gp.web.BaseApiHandler;
import com.gp.web.InterimToken;

import io.undertow.server.HttpServerExchange;

import java.util.Base64;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 响应的是系统信息
 *
 */
public class PingHandler implements BaseApiHandler, ICacheBinder {
	static Logger LOGGER = LoggerFactory.getLogger(PingHandler.class);
	
	private final Base64.Encoder Base64Encoder = Base64.getEncoder();
	
	/**
	 * Created for the anonymous user on the first request and reused by every later request.
	 */
	private InterimToken symmetricToken = null;

	@Override
	public void handleRequest(HttpServerExchange exchange) throws Exception {
		ActionResult result = null;
		Map<String, String> data = Maps.newHashMap();
		data.put("system", GeneralConfig.getStringByKeys("system", "app"));
		data.put("version", GeneralConfig.getStringByKeys("system", "version"));
		
		if (null == symmetricToken) {
			symmetricToken = new InterimToken(GroupUsers.anonymous());
		}
		
		// 模拟用户，用于对称加密
		InfoId interimId = IdKeys.newBlindInfoId();
		String token = symmetricToken.encrypt(interimId.getId().toString());
		ICache cache = getCache("EXTRA");
		if (cache != null) {
			// Keyed by the numeric id, which the client receives only in Base64 form as trace.
			cache.put(InterimToken.SYM_TOKEN + ":" + interimId.getId().toString(),
					token);
		}
		else
			LOGGER.warn("Cache not support. the trace and token not be cached yet");
		
		// 填充追踪号
		data.put("token", token);
		// The trace is the id as 8 big-endian bytes in Base64, e.g. id 1 gives AAAAAAAAAAE=.
		data.put("trace", Base64Encoder.encodeToString(Longs.toByteArray(interimId.getId())));
		
		result = ActionResult.success("Success fetch the system ping info");
		
		result.setData(data);
		sendResult(exchange, result);
	}

}
