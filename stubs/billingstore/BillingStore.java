package billingstore;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Store side of in-app billing. It answers as for a user who has paid
 * nothing: no purchase is owned and every buy request is refused with "billing unavailable".
 * Only a test's own call to addOwnedPurchase may add an owned purchase.
 */
public class BillingStore {
    /** The billing response code for "billing unavailable". */
    public static final int BILLING_UNAVAILABLE = 3;

    /** Each entry is {packageName, itemType, purchaseJson, signature}. */
    private static final List<String[]> owned = new ArrayList<>();

    /** The owned purchases of that package and item type, as pairs {purchaseJson, signature}. */
    public static synchronized List<String[]> getOwnedPurchases(String packageName, String itemType) {
        List<String[]> result = new ArrayList<>();
        for (String[] purchase : owned) {
            if (purchase[0].equals(packageName) && purchase[1].equals(itemType)) {
                result.add(new String[] {purchase[2], purchase[3]});
            }
        }
        return result;
    }

    /** A buy request: always refused. */
    public static int requestPurchase(String packageName, String sku) {
        return BILLING_UNAVAILABLE;
    }

    /** For tests only. */
    public static synchronized void addOwnedPurchase(String packageName, String itemType, String json, String signature) {
        owned.add(new String[] {packageName, itemType, json, signature});
    }

    public static synchronized void clear() {
        owned.clear();
    }
}
