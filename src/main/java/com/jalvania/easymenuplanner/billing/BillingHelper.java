package com.jalvania.easymenuplanner.billing;

import android.content.Context;

import org.json.JSONException;

import billingstore.BillingStore;

/**
 * Joins the billing store to the inventory. An owned purchase counts only once its signature
 * verifies with the app's public key.
 */
public class BillingHelper {
    static final String ITEM_TYPE_INAPP = "inapp";

    private final String packageName;
    private final String base64PublicKey;

    public BillingHelper(Context context, String base64PublicKey) {
        packageName = context.getPackageName();
        this.base64PublicKey = base64PublicKey;
    }

    /** Asks the store for the owned in-app purchases and keeps the verified ones. */
    public Inventory queryInventory() throws BillingException {
        Inventory inventory = new Inventory();
        for (String[] owned : BillingStore.getOwnedPurchases(packageName, ITEM_TYPE_INAPP)) {
            Purchase purchase;
            try {
                purchase = new Purchase(ITEM_TYPE_INAPP, owned[0], owned[1]);
            } catch (JSONException e) {
                throw new BillingException(ResponseCodes.BAD_RESPONSE, "Bad purchase data: " + owned[0], e);
            }
            if (Security.verifyPurchase(base64PublicKey, owned[0], owned[1])) {
                inventory.addPurchase(purchase);
            }
        }
        return inventory;
    }

    /** Asks the store to buy the item; the result says whether it went through. */
    public BillingResult launchPurchase(String sku) {
        int code = BillingStore.requestPurchase(packageName, sku);
        return new BillingResult(code, code == 0 ? null : "Unable to buy item " + sku);
    }
}
