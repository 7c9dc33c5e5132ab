/*
 * Issues an access and refresh token for the node_credentials grant, where a node proves itself
 * with a key and a two-part secret. handle checks the required fields and that NODEKEY
 * authentication is enabled, then validates the scope against the client. It rebuilds the secret
 * through the EXTRA cache when present and lets the core facade authenticate the key and secret.
 * On success the claims name the node key as subject and add the device id and the ngi value from
 * the service context.
 */
package com.gp.web.api.sub;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.gp.auth.AuthenSub;
import com.gp.cache.CacheManager;
import com.gp.cache.ICache;
import com.gp.common.GeneralConfig;
import com.gp.common.GroupUsers;
import com.gp.common.ServiceContext;
import com.gp.core.CoreAdapter;
import com.gp.core.CoreEngine;
import com.gp.exception.WebException;
import com.gp.util.JsonUtils;
import com.gp.validate.ArgsValidator;
import com.gp.web.ActionResult;
import com.gp.web.InterimToken;
import com.gp.web.model.AuthClient;
import com.gp.web.model.AuthenData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jose4j.jwt.JwtClaims;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * token申请处理子类（实现"node_credentials"授权类型的处理）
 *
 */
public class NodeCredSub implements AuthenSub {
	
	public static Logger LOGGER = LoggerFactory.getLogger(NodeCredSub.class);
	
	private int expireInMinutes = 0;
	
	public NodeCredSub(){
	    this.expireInMinutes = (int)GeneralConfig.getConfigByKeys("jwt","expire.in");
	}
	
	@Override
	public String getGrantType() {
		return "node_credentials";
	}

	@Override
	public ActionResult handle(ServiceContext svcctx, Map<String,Object> dataMap) throws Exception {
		// All four fields are required, and the NODEKEY authentication type must be enabled in
		// CoreAdapter.AuthenTypes or the request throws excp.unsupported.
		ArgsValidator.newValidator(dataMap).require("client_id","scope","node_key","node_secret").validate(true);
		if(!CoreAdapter.AuthenTypes.contains(GroupUsers.AuthenType.NODEKEY)){
			throw new WebException("excp.unsupported");
		}		
		
		String scope = (String)dataMap.get("scope");
		String clientId = (String)dataMap.get("client_id");
		String appKey = (String)dataMap.get("node_key");
		String appSecret = (String)dataMap.get("node_secret");
		
		// A null secret becomes an empty string so the format check below rejects it.
		appSecret = Strings.nullToEmpty(appSecret);
		
        //设置当前处理请求的principle
        svcctx.getPrincipal().setUsername(appKey);
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("scope = " + scope);
		}
		
		AuthClient client = CoreEngine.getCoreFacade().getAuthClient(clientId);
		ActionResult result = null;
		
		if (client != null) {
			// A missing scope falls back to the client's scope; a requested scope outside it
			// throws scope.mismatch.
			if (scope == null) {
				scope = client.getScope();
			} else if(!matchScope(scope,client.getScope())) {
				throw new WebException("scope.mismatch");
			}
			
            // Rejects secrets with no dot or only a leading dot, e.g. "abc" or ".abc"; "h.t"
            // passes.
            if (appSecret.lastIndexOf(".") <= 0){ //非两段密钥，抛错
                throw new WebException("excp.illegal.password");
            }	

			// The credential starts as the raw secret and is replaced below only when the EXTRA
			// cache exists.
			AuthenData authenData = new AuthenData("node_credentials");
			authenData.setAudience(clientId);
			authenData.setCredential(appSecret);
			authenData.setPrincipal(appKey);			
			
            // With the cache, the credential becomes the first part, a dot and the token cached
            // under SYM_TOKEN:traceId, so "h.t" turns into "h." followed by the recovered token.
            List<String> parts = Splitter.on(".").splitToList(appSecret); //取出两段式密钥内容
            ICache cache = CacheManager.instance().getCache("EXTRA");
            if (null != cache){
                //根据密钥第二段解出TraceId
                Long realTraceId = InterimToken.traceId(parts.get(1));
                //通过TraceId从临时缓存取得真实token值，从而恢复正确的密钥
                String token = (String)cache.get(InterimToken.SYM_TOKEN+":"+realTraceId); 
                String passwd = parts.get(0)+"."+token;
                authenData.setCredential(passwd);
            }			
			
			// The facade checks node key and credential; failure throws excp.pwd.wrong before any
			// claims are built.
			boolean pass = CoreEngine.getCoreFacade().authenticate(svcctx, authenData);
			if (!pass) {
				throw new WebException("excp.pwd.wrong");
			}
			
			//get custom claims
			Map<String,Object> customMap = null;
			String customClaim = client.getClaims();
			if (customClaim != null && customClaim.length() > 0) {
				customMap = JsonUtils.toMap(customClaim,Object.class);
			}
			JwtClaims jwtClaims = buildJwtClaims(clientId,scope,customMap);
			// Replaces the client id that buildJwtClaims set as subject with the node key.
			jwtClaims.setSubject(appKey);
			
			//设备Id
			jwtClaims.setClaim("dvi", dataMap.get("device")); 
			
			//从上下文取ngi写入claims
			String gid = svcctx.getContextData("ngi",String.class);
			// ngi is read from the service context after authenticate has run and is written as
			// whatever value is there, possibly null.
			jwtClaims.setClaim("ngi", gid); 
						
			// Unlike client_credentials, this grant issues a refresh token and returns it in the
			// response.
			String refreshToken = UUID.randomUUID().toString();
			String jwt = CoreEngine.getCoreFacade().newAuthToken(svcctx, jwtClaims,refreshToken);
			
			Map<String,Object> resMap = new HashMap<>();
			resMap.put("access_token", jwt);
			resMap.put("token_type", "Bearer");
			resMap.put("expires_in",expireInMinutes*60);
			resMap.put("refresh_token", refreshToken);
			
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
		// Passes when the strings are equal or each whitespace-separated word of s1 appears in s2;
		// a null on either side gives false.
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
        // This default subject is overwritten with the node key in handle.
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
