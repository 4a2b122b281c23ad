package com.thl.thl_advertlibrary.retrofit;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class FhAd_EncryptUtil {
    /**
     * The request's sig: the signed fields, Base64 (URL safe) so they travel in a query.
     */
    public static String encrypt(String content) {
        // URL_SAFE writes - and _ for + and /; NO_WRAP leaves out line breaks.
        return Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
