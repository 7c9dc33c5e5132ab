package com.gp.web;

import com.google.common.io.BaseEncoding;
import com.google.common.primitives.Longs;
import com.gp.exception.WebException;
import com.gp.info.Principal;
import com.gp.util.CryptoUtils;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * 临时令牌：以随机密钥对文本做 HMAC，不可猜测
 */
public class InterimToken {

	/** Prefix of the cache key under which an interim token is kept. */
	public static final String SYM_TOKEN = "SYM_TOKEN";

	private final Principal principal;
	private final String secret;

	public InterimToken(Principal principal) {
		this.principal = principal;
		byte[] bytes = new byte[32];
		new SecureRandom().nextBytes(bytes);
		this.secret = BaseEncoding.base16().encode(bytes);
	}

	/**
	 * A keyed hash of the text for this principal, with no '.' in it.
	 */
	public String encrypt(String text) {
		return CryptoUtils.hmacCrypt(principal.getName() + ":" + text, secret);
	}

	/**
	 * The interim id a trace (Base64 of the id's 8 bytes) names; excp.illegal.password when it names none.
	 */
	public static Long traceId(String trace) throws WebException {
		try {
			return Longs.fromByteArray(Base64.getDecoder().decode(trace));
		} catch (IllegalArgumentException e) {
			throw new WebException("excp.illegal.password");
		}
	}
}
