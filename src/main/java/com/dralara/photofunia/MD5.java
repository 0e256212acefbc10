/*
 * Hashes a string with MD5 and formats the 16 digest bytes as 32 hex digits. Any exception yields
 * null.
 */
package com.dralara.photofunia;

import java.security.MessageDigest;

/**
 * MD5 of a string as 32 lowercase hex digits, used to name temporary files.
 */
public class MD5 {
	public static String getMD5(String str) {
		try {
			// getBytes() uses the platform's default charset, so non-ASCII text hashes by that
			// encoding.
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a negative byte into 0 to 255, so -1 prints as "ff" with
				// two digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
