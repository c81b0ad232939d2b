package com.jalvania.easymenuplanner.billing;

/**
 * Exception thrown when encountering an invalid Base64 string.
 */
public class Base64DecodingException extends Exception {
    /**
     * Checked exception, so every caller of the decoder must catch or declare it.
     */
    public Base64DecodingException(String error) {
        super(error);
    }
}
