/*
 * Shows a web payment page in a WebView, built from the JSON string in the "data" intent extra,
 * and hands payment-app and tel: links to other apps. initView reads the boolean flags from the
 * intent, picks the start URL and passes it to loadurl. loadurl then either closes the activity,
 * loads the URL directly, loads it with a Referer header, or POSTs to it and opens the tn= value
 * from the reply. Every later navigation goes through the WebViewClient, which returns most URLs
 * to loadurl. onResume closes the screen when the user comes back, for example from an external
 * payment app.
 */
package com.dalreno.sdk.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpUrl;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WxH5WebViewActivity extends Activity {

    private WebView vqs_webview_activity_wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewUtils.getIdByName(this, "layout", "vqs_webview_wx_activity"));
        initView();
    }

    /**
     * Taken from the intent; when set, the start URL is the top-level "data" string, and loadurl
     * POSTs to URLs instead of showing them.
     */
    private boolean new_xzzf_h5;
    /**
     * Stays false until the first onResume, so the initial resume never finishes the activity.
     */
    private boolean first;//标识是否已经返回过
    /**
     * When set, loadurl loads any non-empty URL directly unless the host-prefix rule closes the
     * activity first.
     */
    private boolean zfbysmode;

    private boolean iswx;
    /**
     * Set only when no mweb_url or data string was found and web_url was used instead; it exempts
     * URLs from the host-prefix finish in loadurl.
     */
    private boolean isZFB;

    private void initView() {
        vqs_webview_activity_wv = (WebView) ViewUtils.find(this, "id", "vqs_webview_activity_wv");

        vqs_webview_activity_wv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Payment schemes are opened by whichever app handles ACTION_VIEW for them; if
                // none is installed, the user gets a toast and the page closes.
                if (url.startsWith("weixin://wap/pay?") || url.startsWith("alipays://platformapi")) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(WxH5WebViewActivity.this, "未安装App", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else if (url.startsWith("https://mclient.alipay")) {
                    vqs_webview_activity_wv.loadUrl(url);
                } else {
                    // All other links go back through loadurl, so in new_xzzf_h5 mode a clicked
                    // link is POSTed rather than displayed.
                    loadurl(url, new_xzzf_h5);
                }
                // Returning true means the WebView never navigates by itself; each URL is handled
                // only by the branches above.
                return true;
            }
        });

        WebSettings settings = vqs_webview_activity_wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        try {
            JSONObject json = new JSONObject(data);
            JSONObject json_data = json.optJSONObject("data");
            // A missing "data" object becomes an empty one, so the optString calls below return ""
            // instead of failing.
            if (json_data == null) {
                json_data = new JSONObject();
            }
            new_xzzf_h5 = intent.getBooleanExtra("new_xzzf_h5", false);
            zfbysmode = intent.getBooleanExtra("zfbysmode", false);
            iswx = intent.getBooleanExtra("iswx", false);
            String mweb_url;
            if (new_xzzf_h5) {
                mweb_url = json.optString("data");
            } else {
                mweb_url = json_data.optString("mweb_url");//微信wap支付
            }
            // If the chosen URL is empty, web_url is tried and isZFB is set even when web_url is
            // also empty; loadurl ignores an empty URL and leaves the page blank.
            if (OtherUtils.isEmpty(mweb_url)) {
                mweb_url = json_data.optString("web_url");//支付宝wap支付
                isZFB = true;
            }
            loadurl(mweb_url, new_xzzf_h5);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadurl(String url, boolean new_xzzf_h5) {
        if (!OtherUtils.isEmpty(url)) {
            // Order matters: this host-prefix check runs before zfbysmode, so outside the web_url
            // fallback such a URL closes the activity whatever the other flags say.
            if (url.startsWith("http://v3.sdk-vendor.example") && !isZFB) {
                finish();
            } else if (zfbysmode) {
                vqs_webview_activity_wv.loadUrl(url);
            } else if (new_xzzf_h5) {
                HttpUrl.Post(url, new HttpCallBackInterface() {
                    @Override
                    public void onSuccess(String result) {
                        // A reply without "tn=" does nothing, and the activity stays on its
                        // current page.
                        if (result.contains("tn=")) {
                            String tn2end = result.substring(result.indexOf("tn=") + 3, result.length());
                            int end = tn2end.indexOf("&");
                            String s = end < 0 ? tn2end : tn2end.substring(0, end);
                            try {
                                String tn = URLDecoder.decode(s, "UTF-8");
                                Map<String, String> extraHeaders = new HashMap<String, String>();
                                extraHeaders.put("Referer", "http://sdk-vendor.example");
                                // For WeChat the decoded URL stays in the WebView with the Referer
                                // header; otherwise an external app must open it.
                                if (iswx) {
                                    vqs_webview_activity_wv.loadUrl(tn, extraHeaders);
                                } else {
                                    try {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(tn));
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(WxH5WebViewActivity.this, "未安装支付宝", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onFailure(String errorID) {
                        finish();
                    }
                });
            } else if (!isZFB && iswx) {
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("Referer", "http://sdk-vendor.example");
                vqs_webview_activity_wv.loadUrl(url, extraHeaders);
            } else {
                vqs_webview_activity_wv.loadUrl(url);
            }
        }
    }

    @Override
    protected void onResume() {
        // Any resume after the first closes the screen when one of these flags is set; with none
        // set, the activity stays open.
        if (first && new_xzzf_h5) {
            finish();
        } else if (first && iswx) {
            finish();
        } else if (first && isZFB) {
            finish();
        } else {
            first = true;
        }
        super.onResume();
    }
}
