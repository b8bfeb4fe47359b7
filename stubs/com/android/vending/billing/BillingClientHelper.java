// Stand-in for the Google Play billing helper (billing is Google's service, not rebuilt here). It answers unpaid:
// a purchase flow ends as cancelled by the user (1), or as already owned (7) while the inventory holds an
// unconsumed purchase of that product. Only a test's own call pays (payNextPurchase) or puts an unconsumed
// purchase in the inventory (addUnconsumedPurchase); no start, setting or script line can.
package com.android.vending.billing;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.f_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Serves every call on the caller's thread before returning, from one inventory and pay flag that
 * all instances share.
 */
public class BillingClientHelper {
    private static final String TAG = "BillingClientHelper";
    static final int OK = 0, USER_CANCELED = 1, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private static final List<Purchase> inventory = new ArrayList<>();
    private static boolean paysNext;

    public interface OnBillingSetupFinishedListener {
        void onBillingSetupFinished(f_2 result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(int responseCode, List<Purchase> inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, f_2 result);
    }

    public interface OnBillingPurchaseFinishedListener {
        void onBillingPurchaseFinished(f_2 result, Purchase purchase);
    }

    public BillingClientHelper(Activity activity) {
    }

    // For tests only: the next purchase flow is paid.
    public static synchronized void payNextPurchase() {
        paysNext = true;
    }

    // For tests only: an unconsumed purchase, paid earlier, waits in the inventory.
    public static synchronized Purchase addUnconsumedPurchase(String productId, String accountId, String profileId) {
        Purchase purchase = newPurchase(productId, accountId, profileId);
        inventory.add(purchase);
        return purchase;
    }

    // For tests only: the store forgets every purchase.
    public static synchronized void reset() {
        inventory.clear();
        paysNext = false;
    }

    private static Purchase newPurchase(String productId, String accountId, String profileId) {
        try {
            String json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("productIds", new JSONArray().put(productId))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("obfuscatedAccountId", accountId)
                    .put("obfuscatedProfileId", profileId)
                    .put("acknowledged", false)
                    .toString();
            // The signature is a Base64 SHA-256 digest of the JSON, not an RSA signature made with
            // the store's key, so a check against the app's public key will not pass.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return new Purchase(json, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void startSetup(OnBillingSetupFinishedListener listener) {
        listener.onBillingSetupFinished(new f_2(OK, ""));
    }

    public void dispose() {
        Log.d(TAG, "dispose");
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        List<Purchase> unconsumed;
        synchronized (BillingClientHelper.class) {
            unconsumed = new ArrayList<>(inventory);
        }
        listener.onQueryInventoryFinished(OK, unconsumed);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        boolean owned;
        synchronized (BillingClientHelper.class) {
            owned = inventory.remove(purchase);
        }
        listener.onConsumeFinished(purchase, owned ? new f_2(OK, "") : new f_2(ITEM_NOT_OWNED, "Item not owned"));
    }

    public void launchPurchaseFlow(Activity activity, String productId, OnBillingPurchaseFinishedListener listener,
                                   String accountId, String profileId) {
        Purchase paid = null;
        f_2 result;
        synchronized (BillingClientHelper.class) {
            boolean owned = false;
            for (Purchase p : inventory) owned |= p.c().contains(productId);
            if (owned) {
                result = new f_2(ITEM_ALREADY_OWNED, "Item already owned");
            } else if (!paysNext) {
                result = new f_2(USER_CANCELED, "User canceled");
            } else {
                paysNext = false;
                paid = addUnconsumedPurchase(productId, accountId, profileId);
                result = new f_2(OK, "");
            }
        }
        Log.i(TAG, "launchPurchaseFlow " + productId + ": " + result.b() + " " + result.a());
        listener.onBillingPurchaseFinished(result, paid);
    }
}
