// Stand-in for the P2P SDK's camera app classes (com.tutk.P2PCam264): helpers.
package com.tutk.P2PCam264;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

	/** MD5 of the UTF-8 text, in lower-case hex */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
