/*
 * Works like WebViewActivity on the same layout and reads the "url" and "title" extras the same
 * way. It differs in turning JavaScript on and in setting a WebViewClient that loads each clicked
 * link back into this WebView, so navigation stays inside the activity.
 */
package com.dalreno.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

//网页
public class WebViewActivity2 extends Activity {
    private WebView vqs_webview_activity_wv;//网页
    private TextView vqs_webview_activity_back_tv;//返回

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewUtils.getIdByName(this, "layout","vqs_webview_activity"));
        initView();
    }

    private void initView() {
        vqs_webview_activity_wv = (WebView)ViewUtils.find(this, "id","vqs_webview_activity_wv");
        vqs_webview_activity_back_tv = (TextView)ViewUtils.find(this, "id","vqs_webview_activity_back_tv");
        vqs_webview_activity_wv.setWebChromeClient(new WebChromeClient());
        // Scripts run here and may open windows without a user gesture; this is the setting that
        // differs from WebViewActivity.
        vqs_webview_activity_wv.getSettings().setJavaScriptEnabled(true);
        vqs_webview_activity_wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Overriding shouldOverrideUrlLoading to call loadUrl keeps link clicks in this view
        // instead of handing them to another app.
        vqs_webview_activity_wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        vqs_webview_activity_back_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WebViewActivity2.this.finish();
            }
        });

        // The extras are read after the WebView is configured, so the first page already loads
        // with JavaScript and the link handler in place.
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        String title = intent.getStringExtra("title");
        if(!OtherUtils.isEmpty(title)){
            vqs_webview_activity_back_tv.setText(title);
        }

        if(!OtherUtils.isEmpty(url)){
            vqs_webview_activity_wv.loadUrl(url);
        }
    }
}
