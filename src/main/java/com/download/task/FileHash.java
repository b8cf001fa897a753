/*
 * Streams a file through an MD5 digest in 8 KB chunks and turns the 16-byte result into 32
 * lowercase hex characters; PushPkgUnit.isApkValid compares this string with a message's md5File.
 */
package com.download.task;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

final class FileHash {

	/**
	 * MD5 of the file's contents as lowercase hex, or null when it cannot be read.
	 */
	public static String computeHash(File file) {
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				md.update(buffer, 0, count);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				// Masking with 0xff maps a negative byte such as -1 to 255, so every byte prints
				// as exactly two hex digits, here ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
