package com.jalvania.easymenuplanner.billing;

/**
 * Human-readable descriptions of the in-app billing response codes.
 */
public class ResponseCodes {
    /** The helper's own code: the store's data could not be read. */
    public static final int BAD_RESPONSE = -1002;

    public static String getDescription(int code) {
        switch (code) {
            case 0: return "OK";
            case 1: return "User canceled";
            case 2: return "Service unavailable";
            case 3: return "Billing unavailable";
            case 4: return "Item unavailable";
            case 5: return "Developer error";
            case 6: return "Error";
            case 7: return "Item already owned";
            case 8: return "Item not owned";
            case BAD_RESPONSE: return "Bad response from the store";
            default: return "Unknown response code: " + code;
        }
    }
}
