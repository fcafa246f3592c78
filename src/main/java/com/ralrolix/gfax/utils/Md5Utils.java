/*
 * Computes the MD5 digest of a string's default-charset bytes as 32 lowercase hex characters,
 * returning null if any exception occurs.
 */
package com.ralrolix.gfax.utils;

import java.security.MessageDigest;

public class Md5Utils {
	public static String md5(String string) {

		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };

		String result = null;
		try {

			byte[] strTemp = string.getBytes();
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(strTemp);

			byte[] byteData = mdTemp.digest();

			char str[] = new char[byteData.length * 2];

			int k = 0;
			for (int i = 0; i < byteData.length; i++) { // 转换成十六进制的字符串形式
				byte byte0 = byteData[i];
				// byte0 is sign-extended to int, so the mask keeps only the high nibble; byte 0xF3
				// gives f and then 3.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}

			result = new String(str);
		} catch (Exception e) {
		}

		return result;
	}

}
