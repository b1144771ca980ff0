/*
 * Verifies SHA1withRSA signatures with the platform's java.security providers. The public key and
 * the signature arrive as Base64 text and are decoded before use.
 */
package com.torbedor.iReader.tools;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks RSA signatures on data the server sends (SHA1withRSA, key and signature in Base64).
 */
public final class SignatureVerifier {

    private SignatureVerifier() {
    }

    /**
     * True when {@code sign} (Base64) is a valid SHA1withRSA signature of the UTF-8 bytes of
     * {@code data} under {@code publicKey} (Base64 of an X.509 encoded RSA key). Any malformed
     * input gives false.
     */
    public static boolean verify(String data, String sign, String publicKey) {
        if (data == null || sign == null || publicKey == null) {
            return false;
        }
        try {
            // android.util.Base64 throws IllegalArgumentException on bad Base64, and the catch
            // below turns that into false.
            byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            // The key bytes must be an X.509 SubjectPublicKeyInfo, and any other encoding throws
            // InvalidKeySpecException.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            // The data is signed as UTF-8 bytes, so the signer must have used the same encoding
            // for verification to pass.
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            // A signature of the wrong length or format throws SignatureException, which also
            // gives false.
            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
