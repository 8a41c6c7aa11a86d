/*
 * Encrypts and decrypts text with DES in ECB mode with PKCS5 padding under one fixed key, and
 * carries the bytes as Base64 without line breaks. Each call builds its own Cipher, so the static
 * methods share no cipher state.
 */
package com.draronex.dcloud;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES, as Base64 text: the format of the client config file.
 */
public class RemoteServiceProxy {
    private static final byte[] DES_KEY = "DrxCcfg1".getBytes(StandardCharsets.US_ASCII);

    public static String desEncrypt(String text) throws GeneralSecurityException {
        // The text is encrypted as UTF-8 bytes, and desDecrypt reads the bytes back as UTF-8.
        return Base64.encodeToString(des(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String desDecrypt(String text) throws GeneralSecurityException {
        return new String(des(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private static Cipher des(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(DES_KEY, "DES"));
        return cipher;
    }
}
