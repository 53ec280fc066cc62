package com.valvivan.job.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifrado en reposo de las tablas privadas de {@link LocalDb}: AES-256-GCM.
 * Stored form: "v1:" + Base64(12-byte IV followed by ciphertext and tag).
 *
 * <p>Where the key lives: a random AES key is generated on first use and kept, Base64-encoded,
 * in the app-private SharedPreferences file "valvivan_crypto". It is not in AndroidKeyStore,
 * because that store does not exist under Robolectric, where the app also runs. So this protects
 * data copied out of the database file, not data read by someone who can read the app's private
 * storage. Clearing the app's data drops the key together with the database.
 *
 * <p>The key file needs a Context; {@link SessionManager} hands over the application context
 * when it is created, which happens before any LocalDb access.
 */
public final class CryptoHelper {

    private static final String PREFIX = "v1:";
    private static final String PREFS = "valvivan_crypto";
    private static final String KEY_AES = "aes_key_v1";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static Context appContext;
    private static SecretKey key;

    private CryptoHelper() {}

    static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app != appContext) {
            appContext = app;
            key = null;
        }
    }

    private static synchronized SecretKey key() {
        if (key != null) return key;
        if (appContext == null) {
            throw new IllegalStateException("CryptoHelper: SessionManager.get(context) must run first");
        }
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_AES, null);
        if (stored != null) {
            key = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        } else {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                key = generator.generateKey();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            // commit, not apply: the key must be on disk before any value encrypted with it is.
            prefs.edit().putString(KEY_AES, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
        }
        return key;
    }

    /** Returns "v1:"-prefixed ciphertext; null stays null. */
    public static String encrypt(String plain) {
        if (plain == null) return null;
        try {
            byte[] iv = new byte[IV_BYTES];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return PREFIX + Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the plain text, or null when the value cannot be decrypted (wrong key, damaged
     * data). A value without the "v1:" prefix was stored before encryption and is returned as
     * it is.
     */
    public static String decrypt(String stored) {
        if (stored == null) return null;
        if (!stored.startsWith(PREFIX)) return stored;
        try {
            byte[] in = Base64.decode(stored.substring(PREFIX.length()), Base64.NO_WRAP);
            if (in.length <= IV_BYTES) return null;
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, in, 0, IV_BYTES));
            byte[] plain = cipher.doFinal(in, IV_BYTES, in.length - IV_BYTES);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
