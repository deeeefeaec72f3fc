package com.welsavel.sdk.utility;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts values (password, user id, PIN) for the server: AES/CBC/PKCS5Padding, key = the
 * first 16 bytes of SHA-256 over the client key (UTF-8), a random 16-byte IV; the result is
 * Base64 (no wrap) of IV followed by the ciphertext.
 */
public class SdkEncrypter {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final SecureRandom random = new SecureRandom();
    private volatile SecretKeySpec key;

    /**
     * Sets up the key from the client key; an empty client key leaves the cipher uninitialized.
     */
    public void initialize(String clientKey) {
        if (SdkUtils.isNullOrEmpty(clientKey)) {
            key = null;
            return;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(clientKey.getBytes(UTF_8));
            key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES key setup failed", e);
        }
    }

    public boolean isCipherInitialized() {
        return key != null;
    }

    public String getEncodedString(String plain) throws BadPaddingException, IllegalBlockSizeException {
        SecretKeySpec currentKey = key;
        if (currentKey == null) {
            throw new IllegalStateException("Cipher is not initialized");
        }
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, currentKey, new IvParameterSpec(iv));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES cipher setup failed", e);
        }
        byte[] encrypted = cipher.doFinal(plain.getBytes(UTF_8));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }
}
