/*
 * Exchanges an authorization code for a signed access token. handle looks up the client, then the
 * stored code, and checks that the code belongs to that client. It also checks that the request's
 * redirect URI matches the one stored with the code, and that the code's scope fits within the
 * client's scope. buildJwtClaims then assembles issuer, audience, expiry, scope and the client's
 * custom claims, and the code's user becomes the subject. The core facade signs the token together
 * with a freshly generated refresh token.
 */
package com.gp.web.api.sub;

import com.gp.auth.AuthenSub;
import com.gp.common.GeneralConfig;
import com.gp.common.ServiceContext;
import com.gp.core.CoreEngine;
import com.gp.exception.WebException;
import com.gp.util.JsonUtils;
import com.gp.web.ActionResult;
import com.gp.web.model.AuthClient;
import com.gp.web.model.AuthCode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jose4j.jwt.JwtClaims;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * token申请处理子类（实现"authorization_code"授权类型的处理）
 *
 */
public class AuthCodeSub implements AuthenSub {
	
	public static Logger LOGGER = LoggerFactory.getLogger(AuthCodeSub.class);
	
	/**
	 * Token lifetime in minutes, read once from the "jwt"/"expire.in" setting; it drives both the
	 * exp claim and, multiplied by 60, the expires_in seconds in the response.
	 */
	private int expireInMinutes = 0;
	
	public AuthCodeSub(){
	    // The cast unboxes the config value, so the setting must hold an Integer or construction
	    // fails.
	    this.expireInMinutes = (int)GeneralConfig.getConfigByKeys("jwt","expire.in");
	}
	
	@Override
	public String getGrantType() {
		return "authorization_code";
	}

	@Override
	public ActionResult handle(ServiceContext svcctx, Map<String,Object> dataMap) throws Exception {
		String code = (String)dataMap.get("code");
		String redirectUri = (String)dataMap.get("redirect_uri");
		String clientId = (String)dataMap.get("client_id");
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("code= {} redirectUri= {}",code,redirectUri);
		}
		
		AuthClient client = CoreEngine.getCoreFacade().getAuthClient(clientId);
		ActionResult result = null;
		
		// An unknown client yields a failure result coded client.unknown rather than an exception.
		if (client != null) {
			AuthCode authCode = CoreEngine.getCoreFacade().getAuthCode(code);
			if (LOGGER.isDebugEnabled() && authCode != null) {
				LOGGER.debug("variable from codeMap cache" + " userId = " + authCode.getUserId() + " redirectUri = "
						+ redirectUri + " scope = " + authCode.getScope());
			}
			
			// A code is rejected when it is not found, has no user, or was issued to a different
			// client; this returns a failure result, while the redirect and scope checks below
			// throw instead.
			if (null == authCode || authCode.getUserId() == null || !clientId.equals(authCode.getClientId())) {
				result = ActionResult.failure("invalid authorize code");
			} else {
				String uri = authCode.getRedirectUri();
				// The redirect check applies only when the code was stored with a URI; then the
				// request must send exactly the same string.
				if (uri != null) {
					if (redirectUri == null) {
						throw new WebException("redirect_uri.miss");
					} else if(!uri.equals(redirectUri)) {
						throw new WebException("redirect_uri.mismatch");
					}
				}
				String scope = authCode.getScope();
				// With no scope on the code the client's full configured scope is granted;
				// otherwise every requested scope word must be among the client's.
				if (scope == null) {
					scope = client.getScope();
				} else if(!matchScope(scope,client.getScope())) {
					throw new WebException("scope.mismatch");
				}
				
				//get custom claims
				Map<String,Object> customMap = null;
				String customClaim = client.getClaims();
				if (customClaim != null && customClaim.length() > 0) {
					customMap = JsonUtils.toMap(customClaim,Object.class);
				}
				JwtClaims jwtClaims = buildJwtClaims(clientId,scope,customMap);
				// buildJwtClaims in this class sets no subject, so the user who approved the code
				// becomes sub.
				jwtClaims.setSubject(authCode.getUserId());
				String refreshToken = UUID.randomUUID().toString();
				String jwt = CoreEngine.getCoreFacade().newAuthToken(svcctx, jwtClaims,refreshToken);
				
				Map<String,Object> resMap = new HashMap<>();
				resMap.put("access_token", jwt);
				resMap.put("token_type", "Bearer");
				// Minutes converted to seconds, e.g. 30 minutes gives 1800.
				resMap.put("expires_in",expireInMinutes*60);
				resMap.put("refresh_token", refreshToken);
				
				result = ActionResult.success("success acquire token");
				result.setData(resMap);
			}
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
		// Identical strings pass at once; otherwise each whitespace-separated word of s1 must
		// appear in s2, e.g. "read write" against "read write admin" passes while "read delete"
		// against "read write" fails on "delete"; a null on either side gives false.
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
        claims.setExpirationTimeMinutesInTheFuture(this.expireInMinutes); // time when the token will expire
        claims.setGeneratedJwtId(); // a unique identifier for the token
        claims.setIssuedAtToNow();  // when the token was issued/created (now)
        claims.setNotBeforeMinutesInThePast(2); // time before which the token is not yet valid (2 minutes ago)
        String ver = (String)GeneralConfig.getConfigByKeys("system","version");
        claims.setClaim("ver", ver);  

        // Splits on whitespace into the scp list, e.g. "read write" becomes ["read","write"];
        // scopeStr must not be null here.
        List<String> scope = Arrays.asList(scopeStr.split("\\s+"));
        claims.setStringListClaim("scp",scope); // multi-valued claims work too and will end up as a JSON array
        
        // Custom claims are applied last, so a key such as "ver" or "scp" in the client's claims
        // replaces the value set above.
        if (extra != null) {
        	for(Map.Entry<String,Object> entry : extra.entrySet()) {
        		claims.setClaim(entry.getKey(), entry.getValue());
        	}
        }
        return claims;		
	}
	

}
