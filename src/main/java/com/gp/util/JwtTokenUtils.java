/*
 * Signs and reads HS256 JSON Web Tokens with jose4j, using the key from setting jwt/secret.
 * signJwt serializes claims into a compact JWS, and verifyJwt and parseJwt run a token through one
 * of two consumers, turning any rejection into null. The key is read at class load, so a missing
 * secret setting fails initialization with a NullPointerException.
 */
package com.gp.util;

import com.gp.common.GeneralConfig;

import java.nio.charset.StandardCharsets;

import org.jose4j.jwa.AlgorithmConstraints.ConstraintType;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.HmacKey;
import org.jose4j.lang.JoseException;

/**
 * JWT 签名与解析，密钥为配置 jwt/secret (HS256)
 */
public class JwtTokenUtils {

	private static final HmacKey KEY = new HmacKey(
			GeneralConfig.getStringByKeys("jwt", "secret").getBytes(StandardCharsets.UTF_8));

	/**
	 * Reads the claims with all validators and the signature check turned off; only parseJwt uses
	 * it.
	 */
	private static final JwtConsumer PARSER = new JwtConsumerBuilder()
			.setSkipAllValidators()
			.setDisableRequireSignature()
			.setSkipSignatureVerification()
			.build();

	/**
	 * Requires an exp claim, allows 30 seconds of clock skew, ignores aud, and accepts only HS256
	 * signed with KEY.
	 */
	private static final JwtConsumer VERIFIER = new JwtConsumerBuilder()
			.setRequireExpirationTime()
			.setAllowedClockSkewInSeconds(30)
			.setSkipDefaultAudienceValidation()
			.setVerificationKey(KEY)
			.setJwsAlgorithmConstraints(ConstraintType.PERMIT, AlgorithmIdentifiers.HMAC_SHA256)
			.build();

	public static String signJwt(JwtClaims claims) {
		JsonWebSignature jws = new JsonWebSignature();
		jws.setPayload(claims.toJson());
		jws.setKey(KEY);
		jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.HMAC_SHA256);
		try {
			// Gives the compact form header.payload.signature, each part base64url-encoded.
			return jws.getCompactSerialization();
		} catch (JoseException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The claims without any check, null when the token can't be read.
	 */
	public static JwtClaims parseJwt(String token) {
		return process(PARSER, token);
	}

	/**
	 * The claims when the signature and the times hold, else null.
	 */
	public static JwtClaims verifyJwt(String token) {
		return process(VERIFIER, token);
	}

	private static JwtClaims process(JwtConsumer consumer, String token) {
		if (token == null) {
			return null;
		}
		try {
			return consumer.processToClaims(token);
		} catch (InvalidJwtException e) {
			// A bad signature, expiry beyond the skew, a wrong algorithm or unreadable text all
			// end here as null.
			return null;
		}
	}
}
