package com.misalor.streaming.util;

import android.util.Base64;

public class HmacSigner {

    /**
     * Decodes Base64 text such as the joined DATA of a map's FILE packets.
     */
    public static byte[] decodeBase64(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
