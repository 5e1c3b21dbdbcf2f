package com.dalraria.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ShaUtil {

    /**
     * The PKCE S256 code challenge of a verifier of nLength characters: base64url of its SHA-256,
     * without padding. "" when the verifier does not have that length.
     */
    public static String getSha256Base64Hash(String verifier, int nLength) {
        // Only a verifier of exactly nLength characters is hashed. Null or any other length gives
        // "", which never equals a real challenge.
        if (verifier == null || verifier.length() != nLength) {
            return "";
        }
        try {
            // PKCE verifiers use only ASCII characters, so each character hashes as one byte.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            // Without padding or line breaks, the 32 digest bytes give exactly 43 characters.
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e(e.getMessage());
            return "";
        }
    }
}
