package com.jalvania.easymenuplanner.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a completed purchase of an in-app product.
 */
public class Purchase {
    String itemType;        // Item type given on creation
    String sku;             // SKU of the Product being purchased
    String token;           // Purchase token
    String json;            // The receipt
    String developerPayload;  // Developer-specified string that contains supplemental info about an order

    /** The json is a JSON containing information about a specific in-app purchase. */
    public Purchase(String itemType, String json, String signature) throws JSONException {
        this.itemType = itemType;
        this.json = json;
        // Throws JSONException only when json is not a JSON object. Missing fields fall back to
        // opt defaults.
        JSONObject o = new JSONObject(this.json);
        o.optString("orderId");
        o.optString("packageName");
        // A missing productId yields an empty SKU, not null. Inventory then files the purchase
        // under "".
        sku = o.optString("productId");
        o.optLong("purchaseTime");
        o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        // "token" wins when present, otherwise "purchaseToken", otherwise the empty string.
        token = o.optString("token", o.optString("purchaseToken"));
    }

    /** Returns the developer-specified string that contains supplemental information about an order. */
    public String getDeveloperPayload() {
        return developerPayload;
    }

    /** The itemType used to create the Purchase object. */
    public String getItemType() { return itemType; }

    /** The application-specific product identifier. */
    public String getSku() { return sku; }

    /** The purchase token, read from "token" or else "purchaseToken". */
    public String getToken() { return token; }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + json;
    }
}
