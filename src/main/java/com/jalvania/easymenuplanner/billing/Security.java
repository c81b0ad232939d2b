package com.jalvania.easymenuplanner.billing;

import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Security-related methods.
 */
public class Security {

    /**
     * Any null or empty argument fails before decoding. A malformed key is not caught here;
     * decodePublicKey throws IllegalArgumentException.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            return false;
        }
        
        PublicKey key = decodePublicKey(base64PublicKey);
        return verifySignature(key, signedData, signature);
        
    }
    
    /** Decodes a Base64-encoded X.509 RSA public key. */
    public static PublicKey decodePublicKey(String base64PublicKey) {
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // The bytes must be an X.509 SubjectPublicKeyInfo encoding. Bad Base64 or a bad
            // encoding becomes IllegalArgumentException; a missing RSA provider becomes
            // RuntimeException.
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        } catch (Base64DecodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    /**
     * Verifies that the signature matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey public key to verify with
     * @param signedData signed data
     * @param signature Base64-encoded signature
     * @return true if the data and signature match
     */
    public static boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
        Signature sig;
        try {
            sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes() uses the default charset, UTF-8 on Android. The verification only matches
            // if the signer signed those same bytes.
            sig.update(signedData.getBytes());
            // Every failure here, including undecodable Base64, ends in false rather than an
            // exception.
            if (!sig.verify(Base64.decode(signature))) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        } catch (InvalidKeyException e) {
            return false;
        } catch (SignatureException e) {
            return false;
        } catch (Base64DecodingException e) {
            return false;
        }
    }
}
