/*
 * generateKey derives a Base64 key string, and encrypt and decrypt both decode it through cipher.
 * decrypt reverses encrypt's layout of a 16-byte IV followed by the cipher text.
 */
package com.torbedor.iReader.tools;

import android.util.Base64;

import com.torbedor.iReader.app.APP;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts small values kept on the device with AES (CBC, a random IV put before the cipher
 * text, Base64 as text). The key is derived from a seed and the app's package name.
 */
public final class CryptoHelper {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private CryptoHelper() {
    }

    /** A key for {@link #encrypt}/{@link #decrypt}: Base64 of SHA-256(package name + seed). */
    public static String generateKey(String seed) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // A null seed counts as no seed; the 32-byte digest encodes to 44 Base64 characters.
            byte[] key = sha.digest((APP.getPackageName() + (seed == null ? "" : seed)).getBytes(UTF8));
            return Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encrypt(String plain, String key) throws Exception {
        byte[] iv = new byte[16];
        // A fresh IV per call makes equal plain texts encrypt differently. Example: 5 bytes of
        // plain text pad to one 16-byte block, giving 32 bytes in all and 44 Base64 characters.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, iv);
        byte[] enc = cipher.doFinal(plain.getBytes(UTF8));
        byte[] out = new byte[iv.length + enc.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(enc, 0, out, iv.length, enc.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** The plain text of {@link #encrypt}'s output; throws on a wrong key or damaged text. */
    public static String decrypt(String text, String key) throws Exception {
        byte[] in = Base64.decode(text, Base64.NO_WRAP);
        byte[] iv = new byte[16];
        // Decoded text shorter than 16 bytes makes this copy throw.
        System.arraycopy(in, 0, iv, 0, 16);
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, iv);
        return new String(cipher.doFinal(in, 16, in.length - 16), UTF8);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        byte[] k = Base64.decode(key, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Only the first 16 bytes of the decoded key are used, so the cipher is AES-128.
        cipher.init(mode, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
