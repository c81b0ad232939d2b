package com.jalvania.easymenuplanner.billing;

/**
 * Decodes Base64 text (standard alphabet, with padding) such as public keys and signatures.
 */
public class Base64 {
    public static byte[] decode(String s) throws Base64DecodingException {
        try {
            return java.util.Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new Base64DecodingException(e.getMessage());
        }
    }
}
