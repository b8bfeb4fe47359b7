/*
 * Shows a purchase web page. It builds a WebView with JavaScript on, exposes each object from
 * PurchaseAdapter's interface map under its key, and loads the url extra. While alive it is
 * registered with PurchaseAdapter; on destroy it unregisters, reports Closed and destroys the
 * WebView.
 */
package com.cocos.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

/**
 * 網頁儲值頁面：WebView 載入儲值網址，頁面透過 PurchaseAdapter 的介面呼叫 Java
 */
public class PurchaseActivity extends Activity {
    private WebView m_webView = null;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_webView = new WebView(this);
        m_webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        m_webView.setWebViewClient(new WebViewClient());
        // Interfaces are added before loadUrl because a page sees only the interfaces present when
        // it loads.
        for (Map.Entry<String, Object> entry : PurchaseAdapter.GetInstance().GetInterfaces().entrySet()) {
            m_webView.addJavascriptInterface(entry.getValue(), entry.getKey());
        }
        setContentView(m_webView);

        PurchaseAdapter.GetInstance().SetPurchaseActivity(this);
        m_webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        PurchaseAdapter.GetInstance().SetPurchaseActivity(null);
        PurchaseAdapter.GetInstance().Closed();
        m_webView.destroy();
        super.onDestroy();
    }
}
