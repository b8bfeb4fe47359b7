/*
 * Checks in-app purchases through Google Play billing and through the web payment page, calling
 * AppActivity's static methods and reading what the game is told from the bridge log. Each test
 * sets up BillingClientHelper either to pay the next purchase or to hold unconsumed purchases;
 * without that setup a purchase goes unpaid. Paid or owned purchases reach the game as
 * SendPurchaseInfo lines with two JSON arguments: the purchase info and the purchase's own JSON.
 * The last two tests start PurchaseActivity and call its page interface by reflection, as the
 * page's script would.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.webkit.WebView;

import com.android.billingclient.api.Purchase;
import com.android.vending.billing.BillingClientHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class PurchaseTest extends GameTestBase {
    private static final String URL = "http://localhost:18081/pay";

    private static String lastTold() {
        List<String> told = told();
        // Unlike the helper in the asset test, this one throws when nothing has been told.
        return told.get(told.size() - 1);
    }

    private static JSONObject lastPurchaseInfo() throws Exception {
        String info = lastTold();
        assertTrue(info, info.startsWith("window.Java2TypeScript.SendPurchaseInfo(`"));
        // The first argument runs from the first backquote up to the first
        // backquote-comma-backquote separator, so SendPurchaseInfo(`{a}`,`{b}`) gives {a}.
        return new JSONObject(info.substring(info.indexOf('`') + 1, info.indexOf("`,`")));
    }

    private static boolean hasConsumeItem() {
        AppActivity.HasConsumeItem();
        return AppActivity.GetHasConsumeItem();
    }

    @Test
    public void unpaidPurchaseIsCancelled() {
        AppActivity.purchaseOnGooglePlay("gem_100", "order-1", "lc-1");
        List<String> told = told();
        // With no payment set up the purchase is cancelled: the mask is hidden, then the cancel
        // message is shown, in that order.
        assertEquals("window.Java2TypeScript.HidePurchaseMask();", told.get(told.size() - 2));
        assertEquals("window.Java2TypeScript.ShowMessage(\"MR_PURCHASE_CANCEL\");", told.get(told.size() - 1));

        int before = logs("BillingClientHelper").size();
        AppActivity.purchaseOnGooglePlay("gem_100", "order-2", "");
        // An empty third argument stops purchaseOnGooglePlay before BillingClientHelper logs
        // anything.
        assertEquals("an empty last argument is refused before billing", before, logs("BillingClientHelper").size());
    }

    @Test
    public void paidPurchaseIsSentThenConsumed() throws Exception {
        BillingClientHelper.payNextPurchase();
        AppActivity.purchaseOnGooglePlay("gem_100", "order-1", "lc-1");
        JSONObject info = lastPurchaseInfo();
        // aid comes from the third argument, orderId from the second and paymentProgramID from the
        // first.
        assertEquals("lc-1", info.getString("aid"));
        assertEquals("order-1", info.getString("orderId"));
        assertEquals("gem_100", info.getString("paymentProgramID"));
        assertFalse(info.getString("transactionSignature").isEmpty());
        // The second argument runs from just past the separator to the end, leaving out the
        // closing backquote and parenthesis; it is the purchase JSON, whose productIds hold the
        // product bought.
        String original = lastTold().substring(lastTold().indexOf("`,`") + 3, lastTold().length() - 2);
        assertEquals("gem_100", new JSONObject(original).getJSONArray("productIds").getString(0));

        // Consuming a product that has no owned purchase leaves the owned one in place;
        // purchaseReturnSku with the bought product is what consumes it.
        AppActivity.ConsumeItem("gem_999");
        assertTrue("consumes nothing that isn't there", hasConsumeItem());
        AppActivity.purchaseReturnSku("gem_100");
        assertFalse(hasConsumeItem());
    }

    @Test
    public void alreadyOwnedSendsUnconsumedPurchasesOneByOne() throws Exception {
        BillingClientHelper.addUnconsumedPurchase("gem_100", "lc-1", "order-1");
        BillingClientHelper.addUnconsumedPurchase("gem_200", "lc-1", "order-2");
        // Buying a product that is already owned sends the owned purchases instead, one at a time:
        // gem_100 first, then gem_200 only after gem_100 is consumed.
        AppActivity.purchaseOnGooglePlay("gem_100", "order-3", "lc-1");
        assertEquals("gem_100", lastPurchaseInfo().getString("paymentProgramID"));
        AppActivity.ConsumeItem("gem_100");
        assertEquals("gem_200", lastPurchaseInfo().getString("paymentProgramID"));
    }

    @Test
    public void hasConsumeItemTellsTheGame() {
        // With nothing owned the flag stays false and the game is not told; once a purchase is
        // owned, the same call sets the flag and tells the game.
        AppActivity.purchaseOnConnected();
        assertFalse(AppActivity.GetHasConsumeItem());
        assertFalse(told().contains("window.Java2TypeScript.HasConsumeItem();"));
        BillingClientHelper.addUnconsumedPurchase("gem_100", "lc-1", "order-1");
        AppActivity.purchaseOnConnected();
        assertTrue(AppActivity.GetHasConsumeItem());
        assertEquals("window.Java2TypeScript.HasConsumeItem();", lastTold());
    }

    @Test
    public void webPurchaseOpensThePageOnlyWithAnLc() {
        // An empty second argument refuses the page and starts no activity.
        assertFalse(AppActivity.Purchase(URL, ""));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(AppActivity.Purchase(URL, "lc-1"));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), page.getComponent().getClassName());
    }

    @Test
    public void pageCallsDriveThePurchase() throws Exception {
        AppActivity.Purchase(URL, "lc-1");
        ActivityController<PurchaseActivity> page = Robolectric.buildActivity(PurchaseActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The page's WebView is the first child of the activity's content view.
        WebView webView = (WebView) ((android.view.ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        // The page reaches the app through the JavaScript interface named hippo, whose methods are
        // looked up by name here and called as the page's script would call them.
        Object hippo = shadowOf(webView).getJavascriptInterface("hippo");
        Class<?> type = hippo.getClass();

        // Reloading shows a progress dialog, and the bevisible call hides it; each effect is
        // checked only after idle has run the main looper.
        type.getMethod("reloadPayWebViewByJavaScript").invoke(hippo);
        idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        type.getMethod("bevisiblePayWebViewByJavaScript").invoke(hippo);
        idle();
        assertFalse(progress.isShowing());

        // A number and a text send an SMS and insert it into the SMS content provider; an empty
        // number shows an alert instead.
        type.getMethod("sentSMSByJavaScript", String.class, String.class).invoke(hippo, "0912345678", "BUY1");
        SmsManager sms = SmsManager.getDefault();
        assertEquals("0912345678", shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("BUY1", shadowOf(sms).getLastSentTextMessageParams().getText());
        assertEquals("content://sms", shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri().toString());
        type.getMethod("sentSMSByJavaScript", String.class, String.class).invoke(hippo, "", "BUY1");
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        Purchase owned = BillingClientHelper.addUnconsumedPurchase("gem_100", "lc-1", "order-1");
        // State 1, passed with the first entry of the owned purchase's c(), leaves nothing to
        // consume.
        type.getMethod("igsCallBackPurchaseStateChanged", int.class, String.class).invoke(hippo, 1, owned.c().get(0));
        assertFalse(hasConsumeItem());

        type.getMethod("registerSuccessByJavaScript", String.class).invoke(hippo, "77");
        // The account id given on registration is kept in PurchaseAdapter's m_AccoundId field.
        assertEquals("77", ReflectionHelpers.getField(PurchaseAdapter.GetInstance(), "m_AccoundId"));

        // Closing the page finishes the activity, and destroying the activity makes
        // PurchaseAdapter log WebViewClosed.
        type.getMethod("invisibleWebViewByJavaScript").invoke(hippo);
        idle();
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
        assertTrue(logs("PurchaseAdapter").contains("PurchaseAdapter WebViewClosed"));
    }
}
