/*
 * Converts a string to Base64 ciphertext and back with password-based encryption, using a fixed
 * passphrase, salt and iteration count. Both directions go through getCipher, so decrypt recovers
 * only strings that encrypt produced with these same constants.
 */
package com.fensaren.kirolbet.api;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Encrypts the remembered password kept in the "pwd" preference, and decrypts it back, with
 * password-based encryption. The result is Base64 text.
 */
public class PbeCipher {

    private static final String ALGORITHM = "PBEWithMD5AndDES";
    private static final char[] PASSPHRASE = "kirolbet.pwd".toCharArray();
    private static final byte[] SALT = {
            (byte) 0xde, (byte) 0x33, (byte) 0x10, (byte) 0x12,
            (byte) 0xde, (byte) 0x33, (byte) 0x10, (byte) 0x12,
    };
    private static final int ITERATIONS = 20;

    public static String encrypt(String value) throws UnsupportedEncodingException, GeneralSecurityException {
        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
        // NO_WRAP keeps the Base64 output on one line, and decoding with DEFAULT accepts that
        // form.
        return Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public static String decrypt(String value) throws GeneralSecurityException, IOException {
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
        // Undoes encrypt in reverse order: Base64 decode, decrypt, then read the bytes as UTF-8.
        return new String(cipher.doFinal(Base64.decode(value, Base64.DEFAULT)), "UTF-8");
    }

    /**
     * A new key and Cipher are built on each call, so encrypt and decrypt never share a Cipher's
     * mode or state.
     */
    private static Cipher getCipher(int mode) throws GeneralSecurityException {
        SecretKey key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(PASSPHRASE));
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(mode, key, new PBEParameterSpec(SALT, ITERATIONS));
        return cipher;
    }
}
