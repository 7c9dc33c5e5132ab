/*
 * Issues an access token for the client_credentials grant, where the client proves itself with a
 * two-part secret of the form hmac.token. handle validates the required fields, checks the scope
 * against the client, and recovers the token part through the EXTRA cache when that cache exists.
 * It then recomputes the HMAC with the client's stored secret and compares it with the first part.
 * On success buildJwtClaims makes the client both audience and subject, the device id is added as
 * dvi, and the token is issued without a refresh token.
 */
package com.gp.web.api.sub;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.gp.auth.AuthenSub;
import com.gp.cache.CacheManager;
import com.gp.cache.ICache;
import com.gp.common.GeneralConfig;
import com.gp.common.ServiceContext;
import com.gp.core.CoreEngine;
import com.gp.exception.WebException;
import com.gp.util.CryptoUtils;
import com.gp.util.JsonUtils;
import com.gp.validate.ArgsValidator;
import com.gp.web.ActionResult;
import com.gp.web.InterimToken;
import com.gp.web.model.AuthClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jose4j.jwt.JwtClaims;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * token申请处理子类（实现"client_credentials"授权类型的处理）
 *
 */
public class ClientCredSub implements AuthenSub {
	
	public static Logger LOGGER = LoggerFactory.getLogger(ClientCredSub.class);
	
	private int expireInMinutes = 0;
	
	public ClientCredSub(){
	    this.expireInMinutes = (int)GeneralConfig.getConfigByKeys("jwt","expire.in");
	}
	
	@Override
	public String getGrantType() {
		return "client_credentials";
	}

	@Override
	public ActionResult handle(ServiceContext svcctx, Map<String,Object> dataMap) throws Exception {
		// client_id, client_secret and scope must all be present before anything else runs.
		ArgsValidator.newValidator(dataMap).require("client_id","client_secret","scope").validate(true);
		
		String scope = (String)dataMap.get("scope");
		String clientId = (String)dataMap.get("client_id");
		String clientSecret = (String)dataMap.get("client_secret");
		
		// Turns a null secret into an empty string so the format check below rejects it rather
		// than failing on a null.
		clientSecret = Strings.nullToEmpty(clientSecret);
		
        //设置当前处理请求的principle
        svcctx.getPrincipal().setUsername(clientId);
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("scope = " + scope);
		}
		
		AuthClient client = CoreEngine.getCoreFacade().getAuthClient(clientId);
		ActionResult result = null;
		
		if (client != null) {
			// A missing scope falls back to the client's configured scope; a requested scope
			// outside it throws scope.mismatch.
			if (scope == null) {
				scope = client.getScope();
			} else if(!matchScope(scope,client.getScope())) {
				throw new WebException("scope.mismatch");
			}
            //根据传进来的密钥中的第二段，找到TraceId，通过TraceId找到真实token值，从而恢复正确的密钥，再进行密钥验证
            if (clientSecret.lastIndexOf(".") <= 0){ //非两段密钥，抛错
                // lastIndexOf is -1 when there is no dot and 0 when the only dot is first, so
                // "abc" and ".abc" are rejected while "a.b" passes.
                throw new WebException("excp.illegal.password");
            }
            // Splits on every dot but only the first two parts are used, so "h.t.x" compares "h"
            // against the HMAC of "t" or of its cached value.
            List<String> parts = Splitter.on(".").splitToList(clientSecret); //取出两段式密钥内容
            String hmacPass = parts.get(0); //取出hmac值
            String token = parts.get(1); //取出密钥第二段

            // When the EXTRA cache exists, the second part is read as an interim token whose trace
            // id keys the entry SYM_TOKEN:traceId holding the real token; without the cache the
            // second part is used as sent.
            ICache cache = CacheManager.instance().getCache("EXTRA");
            if (null != cache){
                //根据密钥第二段解出TraceId
                Long realTraceId = InterimToken.traceId(parts.get(1));
                //通过TraceId从临时缓存取得真实token值
                token = (String)cache.get(InterimToken.SYM_TOKEN+":"+realTraceId);   
            }
            
            // The expected value is the HMAC of the recovered token keyed by the client's stored
            // secret; Objects.equals also copes with a null on either side.
            String hmacStr = CryptoUtils.hmacCrypt(token, client.getClientSecret());
            if(!Objects.equals(hmacStr, hmacPass)){
                throw new WebException("excp.wrong.password");
            }		
			
			//get custom claims
			Map<String,Object> customMap = Maps.newHashMap();
			String customClaim = client.getClaims();
			if (customClaim != null && customClaim.length() > 0) {
				customMap = JsonUtils.toMap(customClaim,Object.class);
			}
			JwtClaims jwtClaims = buildJwtClaims(clientId,scope,customMap);
			// dvi carries whatever the request sent as device.
			jwtClaims.setClaim("dvi", dataMap.get("device")); //设备Id
			// No refresh token is passed for this grant, matching the response below, which has no
			// refresh_token entry.
			String jwt = CoreEngine.getCoreFacade().newAuthToken(svcctx, jwtClaims,null);
			Map<String,Object> resMap = new HashMap<>();
			resMap.put("access_token", jwt);
			resMap.put("token_type", "Bearer");
			resMap.put("expires_in",expireInMinutes*60);
			
			result = ActionResult.success("success acquire token");
			result.setData(resMap);
			
		} else {
			result = ActionResult.failure("fail acquire token");
			result.getMeta().setCode("client.unknown");
		}
		
		return result;
	}
	
	/**
	 * 验证请求的scope 是否包含在client已配置的scope中
	 * @param s1 请求的 scope 字段
	 * @param s2 client中配置的 scope 字段
	 * @return 匹配返回 true
	 */
	private static boolean matchScope(String s1,String s2) {
		boolean matched = true;
		
		if (s1 == null || s2 == null) {
			matched = false;
		} else if (!s1.equals(s2)) {
			String[] split = s1.split("\\s+");
			for(String aSplit : split) {
				if (!Arrays.asList(s2.split("\\s+")).contains(aSplit)) {
					matched = false;
					break;
				}
			}
			
		}
		
		return matched;
	}
	
	/**
	 * 构造JWT中的claims
	 * @param clientId client的ID
	 * @param scopeStr 授权的scope
	 * @param extra client中自定义的claims
	 * @return 构造好的claims
	 */
	JwtClaims buildJwtClaims(String clientId,String scopeStr,Map<String,Object> extra){
        JwtClaims claims = new JwtClaims();
        claims.setIssuer(CoreEngine.getCoreFacade().getTokenIssuer());  // who creates the token and signs it
        claims.setAudience(clientId); // to whom the token is intended to be sent
        // The client itself is the subject, since no user takes part in this grant.
        claims.setSubject(clientId);
        claims.setExpirationTimeMinutesInTheFuture(this.expireInMinutes); // time when the token will expire
        claims.setGeneratedJwtId(); // a unique identifier for the token
        claims.setIssuedAtToNow();  // when the token was issued/created (now)
        claims.setNotBeforeMinutesInThePast(2); // time before which the token is not yet valid (2 minutes ago)
        String ver = (String)GeneralConfig.getConfigByKeys("system","version");
        claims.setClaim("ver", ver);  

        List<String> scope = Arrays.asList(scopeStr.split("\\s+"));
        claims.setStringListClaim("scp",scope); // multi-valued claims work too and will end up as a JSON array
        
        // Custom claims are applied last and replace any same-named claim set above.
        if (extra != null) {
        	for(Map.Entry<String,Object> entry : extra.entrySet()) {
        		claims.setClaim(entry.getKey(), entry.getValue());
        	}
        }
        return claims;		
	}
	

}
