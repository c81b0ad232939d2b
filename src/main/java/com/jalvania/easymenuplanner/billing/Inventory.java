package com.jalvania.easymenuplanner.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of Product details and purchases.
 */
public class Inventory {
    /**
     * Both maps are keyed by SKU. Adding a second entry with the same SKU replaces the first.
     */
    Map<String,SkuDetails> skuDetails = new HashMap<String,SkuDetails>();
    Map<String,Purchase> purchases = new HashMap<String,Purchase>();

    /**
     * Looks only at purchases, not at SKU details. The result order follows HashMap iteration and
     * is unspecified. A purchase with a null item type throws NullPointerException here.
     */
    List<String> getSkusOfType(String type) {
        List<String> result = new ArrayList<String>();
        for (Purchase p : purchases.values()) {
            if (p.getItemType().equals(type)) {
                result.add(p.getSku());
            }
        }
        return result;
    }
    
    Inventory() { }
    
    /** Returns the specified Purchase information in this inventory, or null if there is none. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
    
    /** Returns the SKU Details information in this inventory, or null if there is none. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
    
    void addSkuDetails(SkuDetails d) {
        skuDetails.put(d.getSku(), d);
    }
    
    void addPurchase(Purchase p) {
        purchases.put(p.getSku(), p);
    }
}
