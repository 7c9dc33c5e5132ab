/*
 * Issues, refreshes, swaps and revokes JWT access tokens and stores authorization codes, all in
 * memory, while clients, users and nodes come from the settings lists clients, users and nodes.
 * authenticate checks a credential; grantToken then builds claims with buildClaims, signs them
 * through newAuthToken and returns an OAuth-style answer map with a random refresh token. Issued
 * tokens are kept by their jti and linked to their refresh token in a second map, and
 * refreshAuthToken and removeAuthToken keep both maps in step. Nothing persists, so every token
 * and code is lost when the process stops.
 */
package com.gp.core;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.gp.common.GeneralConfig;
import com.gp.common.IdKeys;
import com.gp.common.InfoId;
import com.gp.common.KVPair;
import com.gp.common.ServiceContext;
import com.gp.exception.RawException;
import com.gp.exception.WebException;
import com.gp.info.BaseIdKey;
import com.gp.info.Principal;
import com.gp.util.CryptoUtils;
import com.gp.util.JsonUtils;
import com.gp.util.JwtTokenUtils;
import com.gp.web.ActionResult;
import com.gp.web.model.AuthClient;
import com.gp.web.model.AuthCode;
import com.gp.web.model.AuthenData;
import com.gp.web.util.WebUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 核心门面：在内存中管理令牌和授权码，客户端、用户和节点来自配置
 */
public class CoreFacade {

	static Logger LOGGER = LoggerFactory.getLogger(CoreFacade.class);

	/**
	 * Keeps the claims a token was signed with and its refresh token, so a refresh can rebuild the
	 * same subject, audience and node.
	 */
	private record AuthToken(JwtClaims claims, String refreshToken) {}

	/**
	 * Keyed by the numeric jwt id (jti) drawn from IdKeys.
	 */
	private final Map<Long, AuthToken> tokens = new ConcurrentHashMap<>();
	/**
	 * Reverse index from refresh token to token id; removeAuthToken drops an entry together with
	 * its token.
	 */
	private final Map<String, Long> refreshTokens = new ConcurrentHashMap<>();
	/**
	 * Keyed by the code string; putAuthCode overwrites any code already stored under the same
	 * string.
	 */
	private final Map<String, AuthCode> authCodes = new ConcurrentHashMap<>();

	/**
	 * Read once per facade, so the setting must be a JSON integer. A missing value throws
	 * NullPointerException when it is unboxed into int at construction.
	 */
	private final int expireInMinutes = (Integer) GeneralConfig.getConfigByKeys("jwt", "expire.in");

	/**
	 * The entry of the settings list whose field holds the value, null when none does.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> findEntry(String list, String field, Object value) {
		Object entries = GeneralConfig.getConfigByKeys(list);
		// A null value never matches, so a missing client id or subject gives null rather than an
		// entry that lacks the field.
		if (value != null && entries instanceof List) {
			// Each list element must be a JSON object; an element of any other type makes the cast
			// in the loop throw ClassCastException.
			for (Map<String, Object> entry : (List<Map<String, Object>>) entries) {
				// equals compares against the parsed JSON type, so a numeric setting never matches
				// a String value.
				if (value.equals(entry.get(field))) {
					return entry;
				}
			}
		}
		return null;
	}

	public AuthClient getAuthClient(String clientId) {
		// Each of the four fields must be a JSON string or absent; any other type throws
		// ClassCastException.
		Map<String, Object> client = findEntry("clients", "client_id", clientId);
		return client == null ? null : new AuthClient((String) client.get("client_secret"),
				(String) client.get("scope"), (String) client.get("claims"), (String) client.get("redirect_uri"));
	}

	public void putAuthCode(AuthCode authCode) {
		authCodes.put(authCode.getCode(), authCode);
	}

	public AuthCode getAuthCode(String code) {
		// ConcurrentHashMap rejects null keys, hence the explicit null check.
		return code == null ? null : authCodes.get(code);
	}

	public String getTokenIssuer() {
		return GeneralConfig.getStringByKeys("jwt", "issuer");
	}

	public String getMessagePattern(Locale locale, String code) {
		return RawException.findPattern(locale, code);
	}

	public String getPropertyName(Locale locale, String code) {
		return RawException.findPattern(locale, code);
	}

	/**
	 * Signs the claims under a new TOKEN id, with "ugi" of the subject when it is a user, and keeps
	 * the token with its refresh token.
	 */
	public String newAuthToken(ServiceContext svcctx, JwtClaims claims, String refreshToken) {
		// Draws from the shared IdKeys counter, so the jti is unique in this process and also
		// serves as the key in tokens.
		InfoId tokenId = IdKeys.newInfoId(BaseIdKey.TOKEN);
		claims.setJwtId(tokenId.getId().toString());
		// Looks the subject up by user name; nodes and unknown subjects get no ugi claim.
		Map<String, Object> user = findEntry("users", "name", claims.getClaimValueAsString("sub"));
		if (user != null) {
			claims.setClaim("ugi", user.get("gid"));
		}
		// The stored claims object is the same one that is signed, including jti and ugi.
		tokens.put(tokenId.getId(), new AuthToken(claims, refreshToken));
		// A token without a refresh token is kept only in tokens, so it can be revoked but not
		// refreshed.
		if (refreshToken != null) {
			refreshTokens.put(refreshToken, tokenId.getId());
		}
		return JwtTokenUtils.signJwt(claims);
	}

	/**
	 * The configured user named subject, or of the user gid when subject is null; null when none.
	 */
	public Principal getPrincipal(String subject, String userGid, String nodeGid) {
		// The subject takes priority; userGid is consulted only when the subject is null.
		Map<String, Object> user = subject != null ? findEntry("users", "name", subject)
				: findEntry("users", "gid", userGid);
		return user == null ? null : new Principal((String) user.get("name"), (String) user.get("gid"));
	}

	public boolean removeAuthToken(ServiceContext svcctx, InfoId tokenId) {
		// Removing the refresh entry as well stops a revoked token from being refreshed.
		AuthToken token = tokens.remove(tokenId.getId());
		if (token != null && token.refreshToken() != null) {
			refreshTokens.remove(token.refreshToken());
		}
		return token != null;
	}

	/**
	 * For a stored, valid token and a configured user as subject: the claims of a new token for the
	 * user and the user's stored credential. A pair of nulls otherwise.
	 */
	public KVPair<JwtClaims, String> swapAuthToken(ServiceContext svcctx, String token, String scope, String subject) {
		// verifyJwt checks the signature and the times; the tokens lookup below rejects a token
		// that verifies but was revoked.
		JwtClaims old = JwtTokenUtils.verifyJwt(token);
		Map<String, Object> user = findEntry("users", "name", subject);
		// old is tested first, so the jti lookup never runs on null; a missing or non-numeric jti
		// throws NumberFormatException.
		if (old == null || user == null || !tokens.containsKey(Long.valueOf(old.getClaimValueAsString("jti")))) {
			return KVPair.newPair(null, null);
		}
		// The new claims keep the old audience and node gid but take the requested subject and
		// scope. The old token is not removed, and nothing new is stored here.
		JwtClaims claims = buildClaims(getAudience(old), subject, scope, old.getClaimValueAsString("ngi"));
		claims.setClaim("ugi", user.get("gid"));
		return KVPair.newPair(claims, (String) user.get("password"));
	}

	/**
	 * password and node_credentials carry hmac + "." + interim token, custom the password as sent.
	 * A node puts its gid under "ngi" in the context; a user gets the token answer under "result".
	 */
	public boolean authenticate(ServiceContext svcctx, AuthenData authenData) {
		String credential = authenData.getCredential();
		Map<String, Object> entry;
		boolean pass;
		switch (authenData.getType()) {
			case "node_credentials":
				// Nodes are matched on node_key and checked against node_secret. On success only
				// the node gid goes into the context; no token is issued here.
				entry = findEntry("nodes", "node_key", authenData.getPrincipal());
				// The credential has the form "<hex hmac>.<interim>", where the hex is HmacSHA256
				// of the interim part keyed with the secret.
				pass = entry != null && matchHmac(credential, (String) entry.get("node_secret"));
				if (pass) {
					svcctx.putContextData("ngi", entry.get("gid"));
				}
				return pass;
			case "password":
				entry = findEntry("users", "name", authenData.getPrincipal());
				// Password credentials use the same hmac form, keyed with the user's stored
				// password.
				pass = entry != null && matchHmac(credential, (String) entry.get("password"));
				break;
			case "custom":
				entry = findEntry("users", "name", authenData.getPrincipal());
				// custom compares the raw credential with the stored password.
				pass = entry != null && Objects.equals(credential, entry.get("password"));
				break;
			default:
				// Unknown types fail without touching the context or the data map.
				return false;
		}
		if (pass) {
			String audience = authenData.getAudience();
			// The requested scope wins, else the scope of the audience client. With neither, the
			// token has no scp claim.
			String scope = (String) authenData.getDataMap().get("scope");
			AuthClient client = getAuthClient(audience);
			if (scope == null && client != null) {
				scope = client.getScope();
			}
			ActionResult result = ActionResult.success("success acquire token");
			result.setData(grantToken(svcctx, audience, authenData.getPrincipal(), scope, null));
			// The answer goes back through the caller's data map, which must therefore be mutable.
			authenData.getDataMap().put("result", result);
		}
		return pass;
	}

	/**
	 * Retires the token of the refresh token and grants a new one for the same subject and
	 * audience, in the scope asked or else the old one; null for an unknown refresh token. A scope
	 * the client lacks fails.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> refreshAuthToken(ServiceContext svcctx, String refreshToken, String scope) throws WebException {
		// ConcurrentHashMap.get throws NullPointerException on a null key, so a null refresh token
		// fails here.
		Long tokenId = refreshTokens.get(refreshToken);
		// A refresh entry whose token was already removed gives null.
		AuthToken old = tokenId == null ? null : tokens.get(tokenId);
		if (old == null) {
			return null;
		}
		String audience = getAudience(old.claims());
		AuthClient client = getAuthClient(audience);
		if (scope == null) {
			// Without a requested scope, the old scp list is joined with spaces, e.g.
			// ["read","write"] becomes "read write".
			Object granted = old.claims().getClaimValue("scp");
			scope = granted instanceof List ? String.join(" ", (List<String>) granted) : null;
		} else if (client != null && !WebUtils.matchScope(scope, client.getScope())) {
			throw new WebException("scope.mismatch");
		}
		// The old token and its refresh token are retired before the new pair is issued, so each
		// refresh token works once.
		removeAuthToken(svcctx, IdKeys.getInfoId(BaseIdKey.TOKEN, tokenId));
		// Subject and node gid carry over from the old claims.
		return grantToken(svcctx, audience, old.claims().getClaimValueAsString("sub"), scope,
				old.claims().getClaimValueAsString("ngi"));
	}

	private boolean matchHmac(String credential, String secret) {
		// A credential with no dot, or starting with one, fails here. limit(2) splits only at the
		// first dot, so parts always has two elements, e.g. "ab.x.y" gives ["ab","x.y"].
		if (credential == null || credential.indexOf('.') <= 0) {
			return false;
		}
		List<String> parts = Splitter.on('.').limit(2).splitToList(credential);
		// E.g. "ab12.tok" passes only when hmacCrypt("tok", secret) equals "ab12"; a null secret
		// gives null and fails.
		return Objects.equals(CryptoUtils.hmacCrypt(parts.get(1), secret), parts.get(0));
	}

	private static String getAudience(JwtClaims claims) {
		try {
			// Only the first audience is used; a malformed aud claim gives null.
			return Iterables.getFirst(claims.getAudience(), null);
		} catch (MalformedClaimException e) {
			return null;
		}
	}

	private JwtClaims buildClaims(String audience, String subject, String scope, String nodeGid) {
		JwtClaims claims = new JwtClaims();
		claims.setIssuer(getTokenIssuer());
		if (audience != null) {
			claims.setAudience(audience);
		}
		claims.setSubject(subject);
		// Expiry is jwt/expire.in minutes ahead; grantToken reports the same span in seconds, e.g.
		// 30 minutes become expires_in 1800.
		claims.setExpirationTimeMinutesInTheFuture(expireInMinutes);
		claims.setIssuedAtToNow();
		// A not-before time two minutes in the past lets clocks that run slightly behind accept
		// the token at once.
		claims.setNotBeforeMinutesInThePast(2);
		claims.setClaim("ver", GeneralConfig.getStringByKeys("system", "version"));
		if (scope != null) {
			// The scope splits on whitespace into the scp list, e.g. "read  write" becomes
			// ["read","write"].
			claims.setStringListClaim("scp", Arrays.asList(scope.split("\\s+")));
		}
		AuthClient client = getAuthClient(audience);
		if (client != null && client.getClaims() != null && !client.getClaims().isEmpty()) {
			// The client's claims JSON is applied after the standard claims and can replace any of
			// them; ngi below, and jti and, for users, ugi in newAuthToken are set after it.
			JsonUtils.toMap(client.getClaims(), Object.class).forEach(claims::setClaim);
		}
		if (nodeGid != null) {
			claims.setClaim("ngi", nodeGid);
		}
		return claims;
	}

	/**
	 * A new token with a refresh token, in the answer shape of the grants.
	 */
	private Map<String, Object> grantToken(ServiceContext svcctx, String audience, String subject, String scope, String nodeGid) {
		// A random UUID serves as the refresh token; newAuthToken links the access token's id to
		// it.
		String refreshToken = UUID.randomUUID().toString();
		Map<String, Object> data = Maps.newHashMap();
		data.put("access_token", newAuthToken(svcctx, buildClaims(audience, subject, scope, nodeGid), refreshToken));
		data.put("token_type", "Bearer");
		data.put("expires_in", expireInMinutes * 60);
		data.put("refresh_token", refreshToken);
		return data;
	}
}
