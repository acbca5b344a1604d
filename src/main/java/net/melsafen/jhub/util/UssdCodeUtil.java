/*
 * Builds a USSD string from an id plus a check digit, the sum of its decimal characters modulo 7.
 * For example, 12 gives (49+50)%7, which is 1.
 */
package net.melsafen.jhub.util;

import android.net.Uri;

public class UssdCodeUtil {

    private static long ussdChecksum(Long id) {
        char[] charArray = String.valueOf(id).toCharArray();
        long s = 0;
        for (int i = 0; i < charArray.length; i++) {
            s = s + (long) charArray[i];
        }
        return s % 7;
    }

    public static String buildUssdCode(long id) {
        return "*724*MERCHANT_CODE*" + id + ussdChecksum(id) + Uri.encode("#");
    }

}
