/*
 * A screen that is only a WebView built in code, loading the address its launching Intent passes.
 */
package com.example.lihanqing.truckdriver.activity;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * 显示 extra_agreement_url 指向的页面（如用户协议）
 */
public class AboutUsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The WebView is the only content view, so RegisterActivityTest finds it as the first
        // child of android.R.id.content.
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("extra_agreement_url"));
    }
}
