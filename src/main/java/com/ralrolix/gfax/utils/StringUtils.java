/*
 * Small string helpers: random digit strings, file-name suffix and extension handling, and a
 * strict character-level email check.
 */
package com.ralrolix.gfax.utils;

import java.util.Random;

public class StringUtils {

    public static String randomDigits(int len) {
        Random random = new Random();
        // Digits are drawn independently, so leading zeros are kept and len 0 gives an empty
        // string.
        StringBuffer sb = new StringBuffer(len);

        for (int i = 0; i < len; i++) {
            sb.append(random.nextInt(10));
        }

        return sb.toString();
    }

    public static String addOriginalSuffix(String fileName) {
        int idx = fileName.lastIndexOf(".");
        // photo.jpg becomes photo_original.jpg. A name with no dot makes idx -1, and substring
        // then throws.
        return fileName.substring(0, idx) + "_original" + fileName.substring(idx);
    }

    public static String getFileExtension(String fileName) {
        int idx = fileName.lastIndexOf(".");
        // With no dot, idx+1 is 0 and the whole name is returned; a.b.png gives png.
        return fileName.substring(idx + 1);
    }

    public static boolean isValidEmail(String s) {
        byte[] bytes = s.getBytes();

        for (byte b : bytes) {
            // Only lowercase letters, digits and . @ - _ pass. Multi-byte characters encode to
            // negative bytes and fail here, so byte and char indices line up afterwards.
            if (b != '.' && b != '@' && b != '-' && b != '_'
                    && !(b >= '0' && b <= '9') && !(b >= 'a' && b <= 'z')) {
                return false;
            }
        }

        if (bytes.length == 0 || !(bytes[0] >= '0' && bytes[0] <= '9') && !(bytes[0] >= 'a' && bytes[0] <= 'z')) {
            return false;
        }

        // 匹配@出现的位置是否格式要求的位置
        int atIndex = s.indexOf("@");
        if (atIndex == -1 || atIndex == 0) {
            return false;
        } else {
            for (int i = atIndex + 1; i < bytes.length; i++) {
                if (bytes[i] == '@') {
                    return false;
                }
            }
        }

        int lastDotIndex = s.lastIndexOf(".");
        if (lastDotIndex == -1 || (lastDotIndex - atIndex < 2)
                || (bytes.length - 1 == lastDotIndex)) {
            return false;
        }

        s = s.substring(atIndex + 1);
        if (s.indexOf("..") != -1) {
            return false;
        }

        int len = atIndex + 1;
        for (; len < lastDotIndex; len++) {
            // The domain's first character and the one just before the last dot must be a letter
            // or digit.
            if (len == atIndex + 1 || len == lastDotIndex - 1) {
                if (!(bytes[len] >= '0' && bytes[len] <= '9')
                        && !(bytes[len] >= 'a' && bytes[len] <= 'z')) {
                    return false;
                }
            }
            if (bytes[len] == '_') {
                return false;
            }
        }

        for (len = lastDotIndex + 1; len < bytes.length; len++) {
            if (!(bytes[len] >= 'a' && bytes[len] <= 'z')) {
                return false;
            }
        }
        return true;
    }

}
