/*
 * Turns strings into Base64 text of a fresh random 16-byte IV plus AES/CBC cipher text and back,
 * using one app-wide key. getKey creates that key the first time it is needed and reloads it from
 * preferences afterwards. encrypt and decrypt both reach the key through getKey, so whichever runs
 * first creates it, and decrypting works only while the stored key stays unchanged.
 */
package com.selvetix.vsviewer.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored secrets (device passwords, protected preferences) with AES. The key is made on
 * first use and kept, Base64-encoded, through PreferenceUtils.setSecretKey/getSecretKey. An
 * encrypted value is Base64 of a random IV followed by the AES/CBC cipher text.
 */
public class SecureUtils {

    private static final String TAG = SecureUtils.class.getSimpleName();

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int KEY_BITS = 128;
    private static final int IV_LENGTH = 16;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * A null value stays null, so an unset password stays unset.
     */
    public static String encrypt(Context context, String value) {
        if (value == null) {
            return null;
        }
        try {
            // A new random IV on each call makes the same value encrypt to different text each
            // time; decrypt reads the IV back from the first 16 bytes.
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(context), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(UTF8));
            // Bytes 0-15 hold the IV and the rest holds the cipher text. For example, a 5-byte
            // value pads to one 16-byte block, which gives 32 bytes and 44 Base64 characters.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives null for null, and for a value that this key did not encrypt (logged).
     */
    public static String decrypt(Context context, String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            // A value of 16 bytes or fewer cannot hold an IV plus at least one cipher block.
            if (in.length <= IV_LENGTH) {
                LogUtils.w(TAG, "Not an encrypted value");
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(context), new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LogUtils.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Synchronized so that two first-time callers cannot each generate and store a different key,
     * which would leave values encrypted under the overwritten key unreadable.
     */
    private static synchronized SecretKey getKey(Context context) throws GeneralSecurityException {
        String stored = PreferenceUtils.getSecretKey(context);
        if (TextUtils.isEmpty(stored)) {
            KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
            generator.init(KEY_BITS);
            SecretKey key = generator.generateKey();
            PreferenceUtils.setSecretKey(context, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP));
            return key;
        }
        return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), ALGORITHM);
    }
}
