package com.jalvania.easymenuplanner.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
    String sku;

    public SkuDetails(String json) throws JSONException {
        sku = new JSONObject(json).optString("productId");
    }

    public String getSku() { return sku; }
}
