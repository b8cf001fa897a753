package com.app;

import java.security.MessageDigest;

public final class Util {

	/**
	 * MD5 of the string's UTF-8 bytes as 32 lowercase hex digits; null for null.
	 */
	public static String hash(String s) {
		if (s == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
