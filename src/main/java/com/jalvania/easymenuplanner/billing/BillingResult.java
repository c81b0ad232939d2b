package com.jalvania.easymenuplanner.billing;

/**
 * Represents the result of an in-app billing operation.
 * A BillingResult is not necessarily an error -- check {@link #isSuccess} to determine if
 * the operation was successful.
 */
public class BillingResult {
    /**
     * Only 0 counts as success. Every other code, negative or positive, is a failure.
     */
    int responseCode;
    String message;
    
    public BillingResult(int response, String message) {
        responseCode = response;
        // A null or blank message falls back to the description alone. Otherwise the description
        // is appended, as in "timeout (response: <description>)".
        if (message == null || message.trim().length() == 0) {
            this.message = ResponseCodes.getDescription(response);
        } else {
            this.message = message + " (response: " + ResponseCodes.getDescription(response) + ")";
        }
    }
    
    /** Returns the numeric response code represented by this object */
    public int getResponseCode() { return responseCode; }
    
    /** Returns a human-readable message for this in-app billing operation. */
    public String getMessage() { return message; }

    /** Returns true if this result represents a successful billing operation, false if error */
    public boolean isSuccess() { return responseCode == 0; }

    /** Returns true if this result represents an error, false if success */
    public boolean isFailure() { return !isSuccess(); }
    
    @Override
    public String toString() { return "IabResult: " + getMessage(); }
}
