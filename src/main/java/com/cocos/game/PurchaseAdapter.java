/*
 * Bridges Android in-app billing, a WebView pay page and the game's script layer through one
 * shared instance. Init registers the SMS receiver, builds the dialog Handler and the JavaScript
 * interface map, and starts billing setup, which sets m_inited when it succeeds. StartPurchaseV2
 * launches a purchase and hands a successful one to SendPayData, which pushes it to the script
 * through CocosJavascriptJavaBridge. When the script reports success through
 * igsCallBackPurchaseStateChanged, ConsumeItem finds the matching purchase and StartConsumeItem
 * consumes it. If more purchases were pending, CheckPurchase runs again to send the next one.
 * Every billing call and callback first checks m_inited and m_helper, so once Ondestroy has
 * cleared them, all later work stops early.
 */
package com.cocos.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.f_2;
import com.android.vending.billing.BillingClientHelper;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get it through GetInstance and call Init before anything else, since m_activity, m_handler and
 * m_helper stay null until then.
 */
public class PurchaseAdapter {
	/**
	 * SENT_SMS_ACTION and DELIVERED_SMS_ACTION are used both in Init's IntentFilter and in
	 * sentSMSByJavaScript's PendingIntents, so the two must match for m_smsBroadcastRcver to
	 * receive the SMS callbacks.
	 */
	public static final String SENT_SMS_ACTION = "PURCHASE_SENT_SMS_ACTION";
	public static final String DELIVERED_SMS_ACTION = "PURCHASE_DELIVERED_SMS_ACTION";
	/**
	 * GetInterfaces hands out the BillingJsInterface under this key.
	 */
	private static final String JS_OBJ_NAME = "hippo";
	private static final String BASE64_ENCODED_KEY = "";
	/**
	 * Message.what codes handled by the Handler built in Init.
	 */
	private static final int SHOW_PROGRESS_DIALOG = 55124;
	private static final int HIDE_PROGRESS_DIALOG = 55125;
	private static final int SHOW_SMS_FAIL_ALERT = 55126;
	private static final int SHOW_SMS_SUCCESS_ALERT = 55127;
	private static final int REQUEST_CODE = 10001;
	/**
	 * Request code for the pay page; OnActivityResult returns false when it sees this code.
	 */
	private static final int REQUEST_FOR_RESULT_CODE = 10002;
	private static final int PURCHASE_CONN_TIMEOUT = 5000;
	private static final String TAG = "PurchaseAdapter";
	private Activity			    m_activity = null;
	private PurchaseActivity        m_pActivity = null;
	private BillingClientHelper		m_helper = null;
	private boolean			        m_logined = false;
	private boolean			        m_inited = false;
	/**
	 * Set by CheckPurchase when the inventory holds more than one purchase; StartConsumeItem calls
	 * CheckPurchase again while it is true, so pending purchases are drained one per cycle.
	 */
	private boolean			        m_continuConsume = false;
	/**
	 * Static, so its value survives DestroyInstance; only PurchaseResponse assigns it after the
	 * initial NONE.
	 */
	private static PurchaseState    m_state = PurchaseState.NONE;
	private String                  m_AccoundId = "5566";
	private String                  m_State = "";
	private String                  m_Msg = "";
	private String                  m_TraceUrl = "";
	private String                  m_PayDataUrl = "";
	private Handler                 m_handler = null;
	/**
	 * Written only by the HasConsumeItem query callback and stays false until the first query
	 * finishes.
	 */
	private boolean                 m_HasConsumeItem = false;
	/**
	 * Taken from currencyId in StartPurchaseV2 and passed on to launchPurchaseFlow.
	 */
	private String                  m_orderId = "";
	private int                     m_appEnvironment = 0;
	private HashMap<String, Object> m_interfaces = null;
	private ProgressDialog	        m_LoadingDialog = null;
	private BroadcastReceiver       m_smsBroadcastRcver = null;
	private static PurchaseAdapter  s_instance;
	/**
	 * Holds the last non-empty lc accepted by PurchaseFromNative or StartPurchaseV2.
	 */
	private String 					m_tempLc;

	// 重設所有 Member，初始化一些額外 Member
	private PurchaseAdapter() {
		m_activity = null;
		m_pActivity = null;
		m_helper = null;
		m_logined = false;
		m_inited = false;
		m_continuConsume = false;
		m_AccoundId = "5566";
		m_State = "";
		m_Msg = "";
		m_TraceUrl = "";
		m_PayDataUrl = "";
		m_handler = null;
		m_HasConsumeItem = false;
		m_orderId = "";
		m_appEnvironment = 0;
		m_interfaces = null;
		m_LoadingDialog = null;
		m_smsBroadcastRcver = null;
		m_tempLc = "";
		// Built here so GetInterfaces returns an empty map rather than null before Init replaces
		// it with a map that holds the JavaScript interface.
		m_interfaces = new HashMap<String, Object>();
	}

	/**
	 * Creates the instance lazily; the second null check inside the lock stops two threads that
	 * both saw null from each building an instance.
	 */
	public static PurchaseAdapter GetInstance() {
		if (s_instance == null) {
			synchronized (PurchaseAdapter.class) {
				if (s_instance == null) {
					s_instance = new PurchaseAdapter();
				}
			}
		}

		return s_instance;
	}

	/**
	 * After this, the next GetInstance builds a fresh adapter that needs Init again.
	 */
	public static void DestroyInstance() {
		if(s_instance != null) {
			synchronized (PurchaseAdapter.class) {
				s_instance.Ondestroy();
				s_instance = null;
			}
		}
	}

	/**
	 * Clearing m_helper and m_inited makes the guard in every pending billing callback return
	 * early. If Init never ran, m_activity is null and the unregister step is skipped.
	 */
	private void Ondestroy() {
		if (m_inited) {
			if (m_helper != null) {
				m_helper.dispose();
			}
		}

		if(m_activity != null) {
			m_activity.unregisterReceiver(m_smsBroadcastRcver);
		}

		m_helper = null;
		m_smsBroadcastRcver = null;
		m_activity = null;
		m_inited = false;
	}


	@SuppressLint({"SetJavaScriptEnabled", "InflateParams", "HandlerLeak"})
	public void Init(Activity activity) {

		m_activity = activity;
		m_logined = false;
		m_continuConsume = false;
		m_tempLc = "";

		m_pActivity = null;
		// A no-argument Handler binds to the Looper of the calling thread, so Init must run on the
		// UI thread for the dialogs it shows.
		m_handler = new Handler () {
			public void handleMessage (Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
					case SHOW_PROGRESS_DIALOG:
						// Only one progress dialog is shown at a time; further show requests while
						// it is up are ignored.
						if (m_LoadingDialog == null || !m_LoadingDialog.isShowing()) {
							m_LoadingDialog = ProgressDialog.show(m_activity, "訊息", "資料處理中...");
							m_LoadingDialog.setCancelable(false);
						}
						break;
					case HIDE_PROGRESS_DIALOG:
						// Dismissing only when the dialog is showing makes repeated hide messages
						// harmless.
						if(m_LoadingDialog != null && m_LoadingDialog.isShowing()) {
							m_LoadingDialog.dismiss();
						}
						break;
					case SHOW_SMS_FAIL_ALERT:
						AlertDialog.Builder failBuilder = new AlertDialog.Builder(m_activity);
						failBuilder.setTitle("請確認手機功能是否正常");
						failBuilder.setMessage("請確認手機功能是否正常");
						failBuilder.setNeutralButton("Comfirm", null);
						failBuilder.create().show();
						break;
				}
			}};
		// A fresh map replaces the empty one from the constructor each time Init runs.
		m_interfaces = new HashMap<String, Object>();
		m_interfaces.put(JS_OBJ_NAME , new BillingJsInterface());
		m_smsBroadcastRcver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				if (SENT_SMS_ACTION.equals(arg1.getAction())) {
					Log.d(TAG,"簡訊是否發送成功");
				}else if(DELIVERED_SMS_ACTION.equals(arg1.getAction())) {
					Log.d(TAG,"對方成功收到簡訊");
				}
			}
		};
		IntentFilter filter = new IntentFilter ();
		filter.addAction(SENT_SMS_ACTION);
		filter.addAction(DELIVERED_SMS_ACTION);
		// Registered against m_activity; Ondestroy unregisters it through the same activity.
		m_activity.registerReceiver(m_smsBroadcastRcver, filter);
		try {
			m_helper = new BillingClientHelper(m_activity);
			// Setup is asynchronous and m_inited changes only in this callback, so billing calls
			// made before it finishes return early.
			m_helper.startSetup(new BillingClientHelper.OnBillingSetupFinishedListener () {
				@Override
				public void onBillingSetupFinished(f_2 result) {
					// Any b() value other than 0 leaves m_inited false, which blocks all billing
					// calls.
					if (result.b() != 0) {
						Log.d(TAG, "Problem setting up in-app billing: " + result.b());
						SendGALogTrace("BillingClientHelper 初始化交易原件", "failed");
						return;
					}
					// m_helper is null here when Ondestroy ran before setup finished.
					if (m_helper == null) {
						SendGALogTrace("BillingClientHelper 初始化交易原件", "app 可能已關閉");
						return;
					}
					m_inited = true;
					// If OnConnected arrived before setup finished, only m_logined was set, so
					// pending purchases are checked here instead.
					if (m_logined) {
						CheckPurchase();
					}
				}
			});
		}catch (Exception e) {
			e.printStackTrace();
			SendGALogTrace("BillingClientHelper 初始化交易原件", "trace catch error");
		}
	}

	/**
	 * Called from the JavaScript interface, whose methods run off the UI thread, so finish is
	 * posted to the page's UI thread.
	 */
	private static void CancelRegister(){
		PurchaseActivity page = s_instance.m_pActivity;
		if (page != null) {
			page.runOnUiThread(page::finish);
		}
	}

	/**
	 * Overwrites the default "5566" with the id the page reports.
	 */
	private static void SuccessRegister(String AccoundId){
		s_instance.m_AccoundId = AccoundId;
	}

	private static void HasConsumeItem(boolean blsFlag){

	}

	/**
	 * Joins all lines with their line breaks removed, so "a\nb" becomes "ab".
	 */
	private static String convertInputStreamToString (InputStream inputStream) throws IOException {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		String line = "";
		String result = "";

		while ((line=bufferedReader.readLine()) != null) {
			result += line;
		}

		inputStream.close();

		return result;
	}

	/**
	 * Through WebViewClosed, m_state stays READY if it already was READY; any other state becomes
	 * FAIL.
	 */
	public void Closed() {
		Log.i(TAG, "PurchaseAdapter WebViewClosed");
		WebViewClosed();
	}

	private static boolean WebViewClosed(){
		return PurchaseResponse(m_state == PurchaseState.READY , "");
	}

	/**
	 * Sets m_state to READY for true and FAIL for false, and returns the flag.
	 */
	private static boolean PurchaseResponse(boolean blsFlag, String strMsg) {
		if (blsFlag) {
			m_state = PurchaseState.READY;

			return true;
		} else {
			m_state = PurchaseState.FAIL;

			return false;
		}
	}

	// 供計費模組呼叫，向系統做交易
	public boolean PurchaseFromNative(String url, String lc) {
		if (!m_inited || m_helper == null) {
			Log.i(TAG, "PurchaseFromNative app 可能已關閉");
			SendGALogTrace("PurchaseFromNative", "app 可能已關閉");
			return false;
		}

		// Both null and empty lc are rejected before m_tempLc is replaced, so the last good value
		// is kept.
		if (lc == null || lc.length() == 0) {
			Log.i(TAG, "PurchaseFromNative lc 錯誤");
			SendGALogTrace("PurchaseFromNative", "lc 錯誤");
			return false;
		}
		this.m_tempLc = lc;

		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// No new page opens while a PurchaseActivity is registered through
						// SetPurchaseActivity, yet the method still returns true.
						if (m_pActivity == null) {
							Intent intent = new Intent();
							intent.setClass(m_activity, PurchaseActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("url",url);
							intent.putExtras(bundle);
							m_activity.startActivityForResult(intent, REQUEST_FOR_RESULT_CODE);
						}
					}
				});
			}
		});
		// True means the request was queued on the UI thread, not that the page opened.
		return true;
	}

	/**
	 * Gives false for the pay page's result; for any other request code it reports whether the
	 * billing helper exists.
	 */
	public boolean OnActivityResult(int req, int resp, Intent data) {
		if (req == REQUEST_FOR_RESULT_CODE){
			return false;
		}

		return m_helper != null;
	}

	public void OnConnected() {
		Log.i(TAG, "OnConnected m_logined true");
		// Set before the guard so that a login arriving before setup finishes is still seen by the
		// setup callback.
		m_logined = true;
		if (!m_inited || m_helper == null)
			return;

		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.e("OnConnected", "OnConnected - 準備開始確認是否有未消耗品項");
				// Runs the HasConsumeItem overload without arguments; the empty static overload
				// takes a boolean.
				HasConsumeItem();
			}
		});

	}

	public void OnDisconnected() {
		Log.i(TAG, "OnDisconnected m_logined false");
		// Only clears the flag; StartPurchaseV2 still sends pay data when not logged in and just
		// logs it.
		m_logined = false;
	}

	public HashMap<String, Object> GetInterfaces() {
		return m_interfaces;
	}

	/**
	 * While this is non-null, PurchaseFromNative opens no new page and CancelRegister can finish
	 * it.
	 */
	public void SetPurchaseActivity(PurchaseActivity activity) {
		this.m_pActivity = activity;
	}

	/**
	 * Methods called from page script; they post to m_handler instead of touching dialogs directly
	 * because they run off the UI thread.
	 */
	class BillingJsInterface {
		@JavascriptInterface
		public void bevisiblePayWebViewByJavaScript(){
			Log.d("BillingJSInterface", "bevisiblePayWebViewByJavaScript");
			m_handler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
		}

		@JavascriptInterface
		public void bevisibleWebViewByJavaScript(){
			Log.d("BillingJSInterface", "bevisibleWebViewByJavaScript");
			m_handler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
		}

		@JavascriptInterface
		public void reloadPayWebViewByJavaScript(){
			Log.d("BillingJSInterface", "reloadPayWebViewByJavaScript");
			m_handler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);
		}

		@JavascriptInterface
		public void sentSMSByJavaScript(String sNumber, String sBuyiCoinID){
			Log.d("BillingJSInterface","sentSMSByJavaScript sNumber: " + sNumber + ", sBuyiCoinID: " + sBuyiCoinID);
			if (m_activity == null) {
				Log.d("BillingJSInterface", "app 已關閉");
				return;
			}
			// Both values must be non-empty; if either is empty, the failure alert is shown
			// instead of sending.
			if (!"".equals(sNumber) && !"".equals(sBuyiCoinID)) {
				Intent sentIntent = new Intent(SENT_SMS_ACTION);
				// Both PendingIntents broadcast actions that m_smsBroadcastRcver only logs.
				PendingIntent sentPI = PendingIntent.getBroadcast(m_activity.getApplicationContext(),0,sentIntent,0);
				Intent deliverIntent = new Intent(PurchaseAdapter.DELIVERED_SMS_ACTION);
				PendingIntent deliverPI = PendingIntent.getBroadcast(m_activity.getApplicationContext(),0, deliverIntent,0);
				SmsManager sm = SmsManager.getDefault();
				sm.sendTextMessage(sNumber, null, sBuyiCoinID, sentPI, deliverPI);
				// Writes the sent text into the SMS content provider with the same address and
				// body.
				ContentValues values = new ContentValues();
				values.put("date", System.currentTimeMillis());
				values.put("read", 0);
				values.put("type", 2);
				values.put("address", sNumber);
				values.put("body", sBuyiCoinID);
				m_activity.getContentResolver().insert(Uri.parse("content://sms"), values);
			} else {
				m_handler.sendEmptyMessage(SHOW_SMS_FAIL_ALERT);
			}
		}

		@JavascriptInterface
		public void invisibleWebViewByJavaScript(){
			Log.d("BillingJSInterface","invisibleWebViewByJavaScript");
			CancelRegister();
		}

		@JavascriptInterface
		public void igsCallBackPurchaseStateChanged(int pState, String strStartID){
			Log.d("BillingJSInterface","igsCallBackPurchaseStateChanged pState: " + pState + ", strStartID: " + strStartID);
			// A value of 1 starts consumption for strStartID, 2 only logs, and any other value is
			// ignored.
			if (pState == 1) {
				Log.i("BillingJSInterface","igsCallBackPurchaseStateChanged pState success" + strStartID);
				SendGALogTrace("igsCallBackPurchaseStateChanged pState success" , strStartID);
				ConsumeItem(strStartID);
			}else if (pState == 2) {
				Log.i("BillingJSInterface","igsCallBackPurchaseStateChanged pState failed" + strStartID);
				SendGALogTrace("igsCallBackPurchaseStateChanged pState failed" , strStartID);
			}
		}

		@JavascriptInterface
		public void registerSuccessByJavaScript(String AccoundId){
			Log.d("BillingJSInterface","registerSuccessByJavaScript Account: " + AccoundId);
			SuccessRegister(AccoundId);
		}
	}

	protected void CheckPurchase() {
		if (!m_inited || m_helper == null) {
			Log.i(TAG, "CheckPurchase (0) app 可能已關閉");
			SendGALogTrace("CheckPurchase", "app 可能已關閉");
			return;
		}
		Log.d(TAG, "CheckPurchase");
		try
		{
			// The inventory query is started from the UI thread.
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_helper.queryInventoryAsync(new BillingClientHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(int responseCode, List<Purchase> inv) {
							String status = "";
							if (!m_inited || m_helper == null) {
								status = "app 可能已關閉";
								Log.i(TAG, "CheckPurchase (2) " + status);
								SendGALogTrace("CheckPurchase", status);
								return;
							}
							if (responseCode != 0) {
								status = "要求已購買的產品失敗";
								Log.i(TAG, "CheckPurchase (3) Failed to query inventory " + responseCode);
								SendGALogTrace("CheckPurchase", status);
								return;
							}
							if (inv == null) {
								status = "Inventory null";
								Log.i(TAG, "CheckPurchase (4) " + status + " ");
								SendGALogTrace("CheckPurchase", status);
								return;
							}
							Log.e("CheckPurchase", "CheckPurchase5");
							// Only the first unconsumed purchase is sent; the rest follow after it is consumed
							for (Purchase p : inv) {
								// Only the first purchase is sent, because the loop breaks after
								// one pass.
								Log.d(TAG, "CheckPurchase unconsume sku:" + p);
								SendPayData(p);
								break;
							}
							// With three pending purchases this is true, so each consume triggers
							// CheckPurchase again; once one remains it becomes false and the chain
							// stops after that one is consumed. An empty list sends nothing and
							// sets false.
							m_continuConsume = inv.size() > 1;
						}
					});
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "CheckPurchase try catch error " + e.getMessage());
			SendGALogTrace("CheckPurchase try carch error", "try carch error");
		}
	}

	protected void ConsumeItem(String itemId) {
		Log.i(TAG, "ConsumeItem" + itemId);
		if (!m_inited || m_helper == null) {
			Log.i(TAG, "ConsumeItem app 可能已關閉");
			SendGALogTrace("ConsumeItem", "app 可能已關閉");
			return;
		}
		try
		{
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_helper.queryInventoryAsync(new BillingClientHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(int responseCode, List<Purchase> inv) {
							String status = "";
							// The dialog is hidden first so that every outcome below, errors
							// included, clears it.
							m_handler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);

							Log.i(TAG, "ConsumeItem onQueryInventoryFinished" + itemId);
							if (!m_inited || m_helper == null) {
								status = "app 可能已關閉";
								Log.i(TAG, "ConsumeItem " + status);
								SendGALogTrace("ConsumeItem", status);
								return;
							}
							if (responseCode != 0) {
								status = "Failed to query inventory";
								Log.i(TAG, status + ": " +responseCode);
								SendGALogTrace("ConsumeItem", status);
								return;
							}
							if (inv == null) {
								status = "Inventory null";
								Log.i(TAG, "ConsumeItem " + status);
								SendGALogTrace("ConsumeItem", status);
								return;
							}
							Purchase request = null;
							// Picks the first purchase whose first c() element equals itemId;
							// later matches are ignored.
							for (Purchase p : inv) {
								if (p.c().get(0).equals(itemId)) {
									request = p;
									break;
								}
							}
							if (request == null) {
								status = "沒有該品項";
								Log.i(TAG, "ConsumeItem " + status);
								SendGALogTrace("ConsumeItem", status);
								return;
							}
							// When the list has no match, nothing is consumed and the
							// m_continuConsume chain stops here.
							StartConsumeItem(request);
						}
					});
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "ConsumeItem" + "try catch error" + e.getMessage());
			SendGALogTrace("ConsumeItem try carch error", "try carch error");
		}
	}

	private void StartConsumeItem(Purchase obj) {
		String name = obj.c().get(0);
		Log.i(TAG, "StartConsumeItem purchaseSku " + name);
		if (!m_inited || m_helper == null) {
			Log.i(TAG, "StartConsumeItem app 可能已關閉 ");
			SendGALogTrace("StartConsumeItem", "app 可能已關閉");
			return;
		}
		try {
			m_helper.consumeAsync(obj, new BillingClientHelper.OnConsumeFinishedListener() {
				@Override
				public void onConsumeFinished(Purchase obj, f_2 result) {
					// The chain continues whenever m_continuConsume is set, whether the consume
					// succeeded or not.
					m_handler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
					Log.i(TAG, ((result != null && result.b() == 0)?"onConsumeFinished success!! sku: ":"onConsumeFinished failed!! sku: ") + obj.c().get(0));
					if (m_continuConsume) {
						CheckPurchase();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "StartConsumeItem try catch error" + e.getMessage());
			SendGALogTrace("StartConsumeItem try carch error", "try carch error");
		}
	}

	protected void StartPurchaseV2(String sku, String currencyId, String lc) {
		String status = "";

		// Assigned before the guards, so even a rejected call overwrites the previous value.
		m_orderId = currencyId;
		Log.e("StartPurchaseV2", "Start");
		if (!m_inited || m_helper == null) {
			status = "app 可能已關閉";
			Log.i(TAG, "StartPurchaseV2 " + status);
			SendGALogTrace("StartPurchaseV2", status);
			return;
		}

		if (lc == null || lc.length() == 0) {
			status = "lc 錯誤";
			Log.i(TAG, "StartPurchaseV2 " + status);
			SendGALogTrace("StartPurchaseV2", status);
			return;
		}
		this.m_tempLc = lc;
		Log.d(TAG, "PurchaseAdapterV2 StartPurchaseV2, ItemID: " + sku);
		try {
			m_helper.launchPurchaseFlow(m_activity, sku, new BillingClientHelper.OnBillingPurchaseFinishedListener() {
				@Override
				public void onBillingPurchaseFinished(f_2 result, Purchase purchase) {
					if (!m_inited || m_helper == null) {
						Log.i(TAG, "onIabPurchaseFinishedV2 app 可能已關閉");
						SendGALogTrace("onIabPurchaseFinishedV2", "app 可能已關閉");
						return;
					}
					// A null result, a nonzero b() or a null purchase is a failure; b() values 7,
					// 1 and 6 are handled before the general path.
					if (result == null || result.b() != 0 || purchase == null) {
						if (result != null) {
							Log.i(TAG, "StartPurchaseV2 fail result ResponseCode:" + result.b());
							Log.i(TAG, "StartPurchaseV2 fail result DebugMessage:" + result.a());
							SendGALogTrace("StartPurchaseV2 fail result" , result.a());
							// 7: item already owned
							if (result.b() == 7) {
								// Re-running CheckPurchase sends the pending purchase to the
								// script instead of reporting a failure.
								CheckPurchase();
								return;
							}
							// 1: user cancelled
							else if (result.b() == 1) {
								Log.e(TAG, "StartPurchaseV2 IABHELPER_USER_CANCELLED");
								CocosHelper.runOnGameThread(new Runnable() {
									@Override
									public void run () {
										CocosJavascriptJavaBridge.evalString("window.Java2TypeScript.HidePurchaseMask();");
										CocosJavascriptJavaBridge.evalString("window.Java2TypeScript.ShowMessage(\"MR_PURCHASE_CANCEL\");");
									}
								});
								return;
							}
							// 6: error
							else if (result.b() == 6) {
								Log.e(TAG, "StartPurchaseV2 ERROR");
								CocosHelper.runOnGameThread(new Runnable() {
									@Override
									public void run () {
										CocosJavascriptJavaBridge.evalString("window.Java2TypeScript.HidePurchaseMask();");
										CocosJavascriptJavaBridge.evalString("window.Java2TypeScript.ShowMessage(\"MR_PURCHASE_FAIL\");");
									}
								});
								return;
							}
						}
						// Any other failure code, or a null purchase, ends here and shows the
						// generic failure message.
						if (purchase != null) {
							Log.i(TAG, "PurchaseResponseV2 false" + purchase.c().get(0));
						}else {
							Log.i(TAG, "PurchaseResponseV2 false");
						}
						SendGALogTrace("PurchaseResponseV2 false" , "購買失敗");
						CocosHelper.runOnGameThread(new Runnable() {
							@Override
							public void run () {
								CocosJavascriptJavaBridge.evalString("window.Java2TypeScript.HidePurchaseMask();");
								CocosJavascriptJavaBridge.evalString("window.Java2TypeScript.ShowMessage(\"MR_PURCHASE_FAIL\");");
								// Runs on the game thread after the messages, which sets m_state
								// to FAIL.
								PurchaseResponse(false , "");
							}
						});
						return;
					}
					// Not being logged in only logs; the purchase is still sent below.
					if (!m_logined) {
						Log.i(TAG, "onIabPurchaseFinishedV2 not logined");
						SendGALogTrace("onIabPurchaseFinishedV2" , "not logined");
					}
					Log.i(TAG, "PurchaseResponseV2 success" + purchase.c().get(0));
					m_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Posted to the UI thread; SendPayData then moves the script call onto
							// the game thread.
							SendPayData(purchase);
						}
					});
				}
			}, this.m_tempLc, this.m_orderId);
		} catch(Exception e) {
			e.printStackTrace();
			Log.i(TAG, "StartPurchaseV2 try catch error" + e.getMessage());
			SendGALogTrace("StartPurchaseV2 try catch error" , "try catch error");
		}
	}

	protected void SendPayData(Purchase obj) {
		Log.d(TAG, "SendPayData, Purchase info: " + obj);
		// Fields come from the purchase's short accessors; b().toString() goes in as a separate
		// second argument.
		JSONObject j = new JSONObject();
		try {
			j.put("aid", obj.a().a());
			j.put("orderId", obj.a().b());
			j.put("transactionSignature", obj.e());
			j.put("paymentProgramID", obj.c().get(0));

			CocosHelper.runOnGameThread(new Runnable() {
				@Override
				public void run () {
					Log.d(TAG, "SendPayData, Purchase obj.toString(): " + j.toString());
					// Both values are placed inside backtick-quoted literals in the script string
					// that evalString runs.
					CocosJavascriptJavaBridge.evalString("window.Java2TypeScript.SendPurchaseInfo(`" + j.toString() + "`,`" + obj.b().toString() + "`)");
				}
			});
		} catch (JSONException e) {
			// On a JSONException nothing is sent to the script.
			Log.i(TAG, "SendPayData fail");
			e.printStackTrace();
		}

	}

	protected void HasConsumeItem() {

		if (!m_inited || m_helper == null) {
			Log.i(TAG, "HasConsumeItem (0) app 可能已關閉");
			SendGALogTrace("HasConsumeItem", "app 可能已關閉");
			return;
		}
		Log.d(TAG, "HasConsumeItem");
		try
		{
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_helper.queryInventoryAsync(new BillingClientHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(int responseCode, List<Purchase> inv) {
							String status = "";
							Log.d (TAG, "Query inventory finished.");
							if (!m_inited || m_helper == null) {
								status = "app 可能已關閉";
								Log.i(TAG, "HasConsumeItem (2) " + status);
								SendGALogTrace("HasConsumeItem", status);
								return;
							}
							if (responseCode != 0) {
								status = "要求已購買的產品失敗";
								Log.i(TAG, "HasConsumeItem (3) Failed to query inventory" + responseCode);
								SendGALogTrace("HasConsumeItem", status);
								return;
							}
							if (inv == null) {
								status = "Inventory null";
								Log.i(TAG, "HasConsumeItem (4) " + status);
								SendGALogTrace("HasConsumeItem", status);
								return;
							}
							// Only a non-empty inventory notifies the script; an empty one just
							// resets the flag.
							if (inv.isEmpty()) {
								Log.e("HasConsumeItem", "HasConsumeItem - 沒有要消耗的品項");
								m_HasConsumeItem = false;
							} else {
								Log.e("HasConsumeItem", "HasConsumeItem - 有要消耗的品項");
								m_HasConsumeItem = true;
								CocosHelper.runOnGameThread(new Runnable() {
									@Override
									public void run () {
										CocosJavascriptJavaBridge.evalString("window.Java2TypeScript.HasConsumeItem();");
									}
								});
							}
						}
					});
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "HasConsumeItem" + "try catch error" + e.getMessage());
			SendGALogTrace("HasConsumeItem try carch error", "try carch error");
		}
	}

    protected boolean GetHasConsumeItem(){
	    // Returns the result of the last finished query; it does not start a new one.
	    return m_HasConsumeItem;
    }

	private void SendGALogTrace(String state, String msg) {
		Log.d(TAG, "SendGALogTrace state: " + state + " msg: " + msg);
		// Builds a tag from the OS version and device model; the only output is the debug log line
		// above.
		String logAction = "Purchase" + "_" + AppActivity.getOSVersion() + "_" + AppActivity.getDeviceModel();
		return;
	}

}

/**
 * 計費狀態列舉
 */
enum PurchaseState {
	/**
	 * This class only ever assigns READY and FAIL, besides the initial NONE.
	 */
	NONE,		//無狀態
	WAIT_LIST,
	FAIL_LIST,
	READY,		//可購買
	BUYING,
	FAIL		//購買失敗
}
