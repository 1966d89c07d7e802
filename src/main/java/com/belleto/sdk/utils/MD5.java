/*
 * Reads a package's signing certificates and returns the MD5 of the first one as 32 lowercase hex
 * characters.
 */
package com.belleto.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;

/**
 * 应用签名的 MD5
 */
public class MD5 {

	/**
	 * @return 包的第一个签名的 MD5（小写十六进制），没有签名时返回 ""
	 */
	public static String getSign(Context context, String packageName) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					packageName, PackageManager.GET_SIGNATURES);
			if (info.signatures == null || info.signatures.length == 0) {
				return "";
			}
			return md5(info.signatures[0].toByteArray());
		} catch (Exception e) {
			// Any failure, such as an unknown package name, gives "" just as a missing signature
			// does, so callers cannot tell the two apart.
			return "";
		}
	}

	private static String md5(byte[] data) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(data);
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// The & 0xff stops a negative byte from printing sign-extended, so -1 becomes "ff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
