package com.telbevo.ldk.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 and hex helpers used to sign the identity header.
 */
public class HmacSHA256Util {

	private static final String ALGORITHM = "HmacSHA256";

	/*
	 * HMAC-SHA256 of data under key
	 */
	public static byte[] hmacSHA256(byte[] key, byte[] data) throws Exception {
		Mac mac = Mac.getInstance(ALGORITHM);
		mac.init(new SecretKeySpec(key, ALGORITHM));
		return mac.doFinal(data);
	}

	/*
	 * lower-case hex, two digits a byte
	 */
	public static String byteArrayToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			sb.append(String.format("%02x", bytes[i] & 0xff));
		}
		return sb.toString();
	}
}
