/*
 * Runs Robolectric tests of the remove-ads purchase and of the billing helper classes. The first
 * test drives the purchase button through the account picker to a refusal from BillingStore. It
 * checks the tracker hits sent after a counted starting point. Another test puts an owned purchase
 * in BillingStore, signed with a freshly generated RSA key pair, so only a BillingHelper built
 * with that pair's public key accepts it; the finally block clears the store so later tests don't
 * see it. The remaining tests call Security, Base64, Purchase and BillingResult directly.
 */
package com.jalvania.easymenuplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.jalvania.easymenuplanner.billing.Base64;
import com.jalvania.easymenuplanner.billing.Base64DecodingException;
import com.jalvania.easymenuplanner.billing.BillingHelper;
import com.jalvania.easymenuplanner.billing.BillingResult;
import com.jalvania.easymenuplanner.billing.Purchase;
import com.jalvania.easymenuplanner.billing.ResponseCodes;
import com.jalvania.easymenuplanner.billing.Security;
import com.jalvania.easymenuplanner.ui.MainActivity;

import billingstore.BillingStore;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The remove-ads purchase through Settings and the billing store stand-in, and the billing rules.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Purchase JSON used both as the signed data and as Purchase input; its only token key is
     * purchaseToken, which the Purchase test relies on for the fallback case.
     */
    private static final String DATA = "{\"productId\":\"no_ads\",\"purchaseToken\":\"t\"}";

    @Test
    public void removeAdsAsksForAccountThenShowsTheRefusal() {
        MainActivity activity = TestApp.start();
        TestApp.show(activity, 5);
        Button button = activity.findViewById(R.id.remove_adds_button);
        assertEquals(activity.getString(R.string.purchase), button.getText().toString());

        // Hits are counted before the tap so that sentEvent only looks at hits sent after it.
        int sent = hits(activity).size();
        button.performClick();
        // With no saved account, the tap starts an activity for result instead of buying, and the
        // button stays disabled until the attempt ends.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(picker);
        assertFalse(button.isEnabled());
        // Answers the picker with an account name; TestApp.idle then lets the purchase attempt run
        // to the store's refusal.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        TestApp.idle();

        assertTrue(activity.hasAuthTokenFlag());
        // The chosen account is kept in the activity's private preferences, so later taps skip the
        // picker.
        assertEquals("user@example.com", activity.getPreferences(Context.MODE_PRIVATE)
                .getString("preference_account_name", null));
        // The toast carries the refusal's text as ResponseCodes.getDescription gives it for the
        // store's code.
        assertTrue(ShadowToast.getTextOfLatestToast().toString()
                .contains(ResponseCodes.getDescription(BillingStore.BILLING_UNAVAILABLE)));
        assertTrue(sentEvent(activity, sent, "In-app billing", "tap button"));
        // After the refusal nothing is owned, and the button is enabled again with its purchase
        // label.
        assertFalse(activity.hasNoAdsPurchased());
        assertTrue(button.isEnabled());
        assertEquals(activity.getString(R.string.purchase), button.getText().toString());

        // Nothing was bought, so the interstitial moments are still recorded
        sent = hits(activity).size();
        activity.showInterstitial("after refusal");
        assertTrue(sentEvent(activity, sent, "Ads", "interstitial"));

        // Usable again: a second tap goes straight to the store
        ShadowToast.reset();
        button.performClick();
        TestApp.idle();
        // With the account saved, no picker starts, yet a new toast shows that the store was asked
        // again.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertTrue(button.isEnabled());
    }

    @Test
    public void ownedPurchaseFromTheStoreDoesNotCount() throws Exception {
        // A new pair for each run, so the signature below checks out only against this pair's
        // public key.
        KeyPair keys = keyPair();
        // The public key's encoded form, in standard Base64, is what Security.verifyPurchase and
        // BillingHelper take as the key.
        String publicKey = java.util.Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        String packageName = org.robolectric.RuntimeEnvironment.getApplication().getPackageName();
        // Registered under the app's own package name and the "inapp" item type.
        BillingStore.addOwnedPurchase(packageName, "inapp", DATA, sign(keys, DATA));
        try {
            MainActivity activity = TestApp.start();
            // The activity starts with that purchase in the store, yet it reports no ad-free state
            // and keeps the purchase label.
            assertFalse(activity.hasNoAdsPurchased());
            TestApp.show(activity, 5);
            assertEquals(activity.getString(R.string.purchase),
                    ((Button) activity.findViewById(R.id.remove_adds_button)).getText().toString());
            // Only a helper holding the signer's key would count it
            assertNotNull(new BillingHelper(activity, publicKey).queryInventory().getPurchase("no_ads"));
        } finally {
            // The store's purchases stay in BillingStore after the test unless cleared here.
            BillingStore.clear();
        }
    }

    @Test
    public void verifyPurchaseAcceptsOnlyAnUntouchedSignature() throws Exception {
        KeyPair keys = keyPair();
        String publicKey = java.util.Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        String signature = sign(keys, DATA);
        // The untouched data, signature and key verify; each line below changes one of them.
        assertTrue(Security.verifyPurchase(publicKey, DATA, signature));

        assertFalse(Security.verifyPurchase(publicKey, DATA.replace("no_ads", "no_adz"), signature));
        byte[] changed = java.util.Base64.getDecoder().decode(signature);
        // Flips the lowest bit of byte 10 of the signature, which is 256 bytes for a 2048-bit key,
        // so the encoding stays valid but the value differs.
        changed[10] ^= 1;
        assertFalse(Security.verifyPurchase(publicKey, DATA, java.util.Base64.getEncoder().encodeToString(changed)));
        // An empty key, empty data or empty signature each gives false instead of an exception.
        assertFalse(Security.verifyPurchase("", DATA, signature));
        assertFalse(Security.verifyPurchase(publicKey, "", signature));
        assertFalse(Security.verifyPurchase(publicKey, DATA, ""));
        // A signature that isn't valid Base64 also gives false.
        assertFalse(Security.verifyPurchase(publicKey, DATA, "not base64!"));
    }

    @Test
    public void base64DecodeRejectsBadInput() throws Exception {
        assertEquals("foo", new String(Base64.decode("Zm9v")));
        // One character outside the alphabet, padding in the middle of a group, and a lone
        // character too short to make a byte.
        for (String bad : new String[]{"Zm9v$", "Zm=v", "Z"}) {
            try {
                Base64.decode(bad);
                fail(bad);
            } catch (Base64DecodingException expected) {
                // refused
            }
        }
    }

    @Test
    public void purchaseReadsFieldsWithTokenFallbacks() throws Exception {
        // Both token keys are present, and "token" wins over "purchaseToken".
        Purchase both = new Purchase("inapp",
                "{\"productId\":\"no_ads\",\"token\":\"a\",\"purchaseToken\":\"b\",\"developerPayload\":\"p\"}", "s");
        assertEquals("no_ads", both.getSku());
        assertEquals("a", both.getToken());
        assertEquals("p", both.getDeveloperPayload());
        assertEquals("inapp", both.getItemType());
        // DATA has only purchaseToken, so getToken falls back to it.
        assertEquals("t", new Purchase("inapp", DATA, "s").getToken());
        // Missing fields read as empty strings, not null.
        Purchase empty = new Purchase("inapp", "{}", "s");
        assertEquals("", empty.getToken());
        assertEquals("", empty.getSku());
        try {
            // Data that isn't JSON makes the constructor throw JSONException.
            new Purchase("inapp", "not json", "s");
            fail();
        } catch (JSONException expected) {
            // refused
        }
    }

    @Test
    public void billingResultMessagesCarryTheDescription() {
        // Code 3 fails, and its description is appended in parentheses: "Unable to buy item
        // no_ads" becomes "Unable to buy item no_ads (response: Billing unavailable)".
        BillingResult refused = new BillingResult(3, "Unable to buy item no_ads");
        assertTrue(refused.isFailure());
        assertEquals("Unable to buy item no_ads (response: Billing unavailable)", refused.getMessage());
        // A blank message is replaced by the description alone.
        assertEquals("Billing unavailable", new BillingResult(3, " ").getMessage());
        // Code 0 succeeds, and with a null message the text is its description, "OK".
        BillingResult ok = new BillingResult(0, null);
        assertTrue(ok.isSuccess());
        assertEquals("OK", ok.getMessage());
        // A code with no description gets a generic text that includes the number.
        assertEquals("Unknown response code: 42", new BillingResult(42, null).getMessage());
        assertEquals("Bad response from the store", new BillingResult(ResponseCodes.BAD_RESPONSE, null).getMessage());
    }

    /**
     * The hits the app's tracker recorded, in the order they were sent.
     */
    private static List<Map<String, String>> hits(MainActivity activity) {
        return ((EMPApplication) activity.getApplication()).getTracker().getHits();
    }

    /** Whether an event of that category and action was sent after the first {@code from} hits. */
    private static boolean sentEvent(MainActivity activity, int from, String category, String action) {
        List<Map<String, String>> hits = hits(activity);
        // The hit maps keep the event category under "&ec" and the action under "&ea"; from must
        // not exceed the number of hits.
        for (Map<String, String> hit : hits.subList(from, hits.size())) {
            if (category.equals(hit.get("&ec")) && action.equals(hit.get("&ea"))) {
                return true;
            }
        }
        return false;
    }

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Generating a 2048-bit pair is slow, which is why each test makes only one.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static String sign(KeyPair keys, String data) throws Exception {
        // SHA1withRSA over the data's bytes in the default charset, encoded in standard Base64 to
        // match what verifyPurchase decodes.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        return java.util.Base64.getEncoder().encodeToString(signer.sign());
    }
}
