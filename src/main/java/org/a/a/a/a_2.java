package org.a.a.a;

import java.util.Base64;

/** Base64 decoding of the keys. */
public class a_2 {

    public static byte[] a(String base64) {
        return Base64.getDecoder().decode(base64);
    }
}
