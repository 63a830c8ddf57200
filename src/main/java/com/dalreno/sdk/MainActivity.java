/*
 * Hosts a game web page in a WebView and bridges it to the VqsManager singleton. onCreate first
 * registers the login, pay and logout listeners with VqsManager. It then checks three phone
 * permissions and configures the WebView. Once the permissions are granted, login is posted to the
 * main thread. LoginSuccess stores the uid and loads the configured game URL with that uid
 * appended. Page JavaScript calls pay, upload and logout on the object named "android", and these
 * forward to VqsManager or show an exit dialog. Lifecycle callbacks are passed on to VqsManager.
 */
package com.dalreno.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.dalreno.sdk.http.LogOutListener;
import com.dalreno.sdk.http.LoginListener;
import com.dalreno.sdk.http.PayListener;
import com.dalreno.sdk.http.PlayerCallBackInterface;

public class MainActivity extends Activity {
    private WebView webView;

    private VqsManager vqsManager;

    private LoginListener loginListener;
    private PayListener payListener;
    private LogOutListener logOutListener;

    private String uid, token;
    private static String TAG = "MainActivity";

    private ImageView imv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        // Must run first, because checkPermission can start login and every lifecycle method
        // dereferences vqsManager.
        initCallback();
        checkPermission();
        initView();
    }

    /**
     * Login starts only when all three permissions are already granted. Otherwise the request
     * result arrives in onRequestPermissionsResult with request code 1.
     */
    private void checkPermission() {
        try {
            // 判断三个权限是否都有了
            if (ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(MainActivity.this,
                    "android.permission.READ_SMS") == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(MainActivity.this,
                    "android.permission.READ_PHONE_NUMBERS") == PackageManager.PERMISSION_GRANTED) {
                initQishiSdk();
            } else {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                        "android.permission.READ_PHONE_STATE", "android.permission.READ_SMS",
                        "android.permission.READ_PHONE_NUMBERS"}, 1);
            }
        } catch (Exception e) {
            // Any exception thrown while checking is treated the same as a missing permission: the
            // request is made anyway.
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                    "android.permission.READ_PHONE_STATE", "android.permission.READ_SMS",
                    "android.permission.READ_PHONE_NUMBERS"}, 1);
        }
    }
    /**
     * Posting from the main thread defers login until onCreate returns. By then initView has set
     * imv and webView, which loadGameUrl uses when login succeeds.
     */
    private void initQishiSdk() {
        // 在主线程中发起登录
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                vqsManager.login();
            }
        });


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result (READ_PHONE_STATE) decides the outcome, and requestCode is not
        // checked. An empty array, which happens when the request is cancelled, counts as a
        // denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initQishiSdk();
        } else {
            //请求关闭APP
            System.exit(0);
            finish();
        }
    }



    @SuppressLint("JavascriptInterface")
    private void initView() {
        imv = findViewById(R.id.qk_img_loading);
        // Both flags are string resources parsed as integers. A non-numeric value makes parseInt
        // throw during onCreate. A value of 1 shows the loading image; any other number hides it.
        String flag = getString(R.string.zy_exist_bg);
        if(Integer.parseInt(flag) == 1) {
            imv.setVisibility(View.VISIBLE);
        } else {
            imv.setVisibility(View.GONE);
        }
        flag = getString(R.string.zy_app_orientation);
        // Orientation 0 picks the vertical background; any other number picks the horizontal one.
        if(Integer.parseInt(flag) == 0) imv.setImageResource(R.mipmap.v_bg);
        else imv.setImageResource(R.mipmap.h_bg);

        webView = findViewById(R.id.root_web_view);
        webView.setVisibility(View.VISIBLE);
        WebSettings webSettings = webView.getSettings();
        // 设置与Js交互的权限
        webSettings.setJavaScriptEnabled(true);
        // 设置允许JS弹窗
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setEnableSmoothTransition(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setNeedInitialFocus(true);

        webSettings.setSupportMultipleWindows(true);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        // Hardware layer rendering for the game page.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // 设置允许调用的接口
        webView.addJavascriptInterface(new Object() {
            @SuppressWarnings("unused")
            @JavascriptInterface
            public void pay(String goodsName, String money, String order_id, String cpRoleid, String cpNickname, String serverid, String cpLevel ) {
                // Parameters that are only logged here (cpRoleid, cpNickname, serverid, cpLevel)
                // are not passed on to VqsManager.Pay.
                Log.w(TAG, "pay-->orderid-->"+order_id+"roleid--->"+cpRoleid+"||money--->"+money);
                // Switches to the UI thread before calling VqsManager.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Money must be a whole-number string; "6" becomes "600" (×100). A value
                        // such as "6.5" makes parseInt throw inside this runnable. order_id is
                        // passed as both the third and fourth argument.
                        vqsManager.Pay(""+Integer.parseInt(money)*100,goodsName, order_id,order_id);
                    }
                });
            }
            @JavascriptInterface
            public void upload(String type, String level, String player_id, String nickname, String server) {
                Log.w(TAG, "upload-->roleid--->"+player_id+"||server--->"+server);
                vqsManager.setGameInfo(player_id, nickname, "profession", level, "gang", "diamonds", "0", "不思议地下城", server);
            }
            @SuppressWarnings("unused")
            @JavascriptInterface
            public void logout() {
                Log.w(TAG, "logout--------------->");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog cannot be cancelled, so confirming is the only way out.
                        // Confirming finishes the activity and then exits the process.
                        new AlertDialog.Builder(MainActivity.this)
                                .setCancelable(false)
                                .setTitle("温馨提示")
                                .setMessage("您的账号在其他设备上登录,点击确定退出游戏")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //退出
                                        finish();
                                        System.exit(0);
                                    }
                                })
                                .show();
                    }
                });
            }

        },"android");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view,url);
            }
        });

    }
    /**
     * Requires a non-null uid; LoginSuccess sets it before calling this. For a uid of "123", the
     * URL becomes the zy_app_url resource followed by "?user_id=123". An empty uid hides the
     * loading image but loads nothing.
     */
    private void loadGameUrl(){
        imv.setVisibility(View.GONE);
        if (uid.length() > 0) {
            String url;
            url=getString(R.string.zy_app_url);
            url+="?user_id="+uid;
            Log.w(TAG, "url--->"+url);
            webView.loadUrl(url);
        }
    }


    private void setGameInfo(){

        vqsManager.setGameInfo("playerid","nickname","profession","lvl","gang","diamonds","viplvl","gamename","servicename");

    }

    private void getGameInfo(){
        vqsManager.getGameInfo(new PlayerCallBackInterface() {
            @Override
            public void onSuccess(String playerid, String nickname, String profession,
                                  String lvl, String gang, String diamonds, String viplvl,
                                  String gamename, String servicename) {
            }
            @Override
            public void onFailure(String errorID) {
            }
        });
    }

    /**
     * The listeners must exist before init receives them. The logout listener is registered
     * separately, after init.
     */
    private void initCallback(){
        // 设置回调
        loginListener = new LoginListener() {
            @Override
            public void LoginSuccess(String result,String uid,String username,String logintime, String token) {
                Log.w(TAG, "uid-->"+uid);
                // The parameter uid shadows the field, so the qualified name is needed to store it
                // for loadGameUrl.
                MainActivity.this.uid=uid;

                loadGameUrl();
            }
            @Override
            public void LoginFailure(String errorID) {
            }
        };
        payListener = new PayListener() {
            @Override
            public void PaySuccess(String result){
            }
            @Override
            public void PayFailure(String errorID) {
            }
			@Override
			public void PayCancel(String errorID) {
			}
        };
        logOutListener = new LogOutListener() {
            @Override
            public void LogOut(String result) {
                Log.w(TAG, "-------------->退出游戏<--------------");
            }
        };
        vqsManager = VqsManager.getInstance();
        vqsManager.init(this,loginListener,payListener);
        vqsManager.setLogOutListerner(logOutListener);
    }
    //注销
    public void cancel(View v){
        Log.w(TAG, "注销");
        vqsManager.LogOut();
    }

    @Override
    protected void onResume() {
        // Each lifecycle callback forwards to VqsManager before calling the framework's super
        // implementation.
        vqsManager.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        vqsManager.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        vqsManager.onStop();
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        vqsManager.onDestroy();
        super.onDestroy();
    }

}
