/*
 * Checked exception that carries a BillingResult. Every constructor ends in the last one, which
 * uses the result's message as the exception message and keeps the result for getResult.
 */
package com.jalvania.easymenuplanner.billing;

/**
 * Represents an in-app billing error.
 */
public class BillingException extends Exception {
    BillingResult result;
    
    public BillingException(int response, String message) {
        this(new BillingResult(response, message));
    }
    public BillingException(BillingResult r) {
        this(r, null);
    }
    public BillingException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }
    public BillingException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    /** Returns the billing result represented by this exception */
    public BillingResult getResult() { return result; }
}
