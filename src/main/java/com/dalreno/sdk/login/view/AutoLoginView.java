/*
 * Shows a progress dialog while a saved account signs in automatically, then applies the server's
 * reply. show starts an animated loading label on the handler and, three seconds later, posts the
 * request. The HTTP callback swaps in the success view and hands the raw result back to the
 * handler a second later, where it is decoded and parsed. The static ischanged flag, set when the
 * user taps the switch-account image, makes later callbacks ignore the result. Success stores the
 * account and session data and starts the in-game windows, code 2 retries under a new account
 * name, and other codes fall back to the manual login view.
 */
package com.dalreno.sdk.login.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalreno.sdk.ErrorUtils;
import com.dalreno.sdk.VqsManager;
import com.dalreno.sdk.coupon.CouponManager;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.LoginListener;
import com.dalreno.sdk.login.LoginFunc;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.DialogUtils;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

import org.json.JSONObject;

public class AutoLoginView {

	private Activity activity;
	private TextView autologin_success_tv, autologin_userid_tv, autologin_loading_tv;
	private ImageView autologin_change_img, autologin_success_img;
	private View autologin_view;
	private Dialog autologindialog;
	/**
	 * Static, so every instance shares it. show resets it, and the switch-account click sets it.
	 */
	public static boolean ischanged = false;

	private LoginListener loginListener;

	/**
	 * Twelve dot suffixes for the loading label, one shown every 400 ms, so one pass of the
	 * animation takes about 4.8 seconds.
	 */
	private String[] point = { "", "", "..", "...", "", "", "..", "...", "", ".", "..", "..." };

	/**
	 * Index of the next suffix in point; it returns to 0 when a pass ends.
	 */
	private int position = 0;

	public AutoLoginView(Activity activity, LoginListener loginListener) {
		this.loginListener = loginListener;
		this.activity = activity;
		initAutologinView();
	}

	public void show() {
		ischanged = false;
		autologindialog.show();
		handler.sendEmptyMessage(1);
		// Message 1 starts the label animation at once, and message 0 runs autoLogin after three
		// seconds.
		handler.sendEmptyMessageDelayed(0, 3000);
	}

	/**
	 * Handles three message codes on the looper of the thread that built this object. 0 starts the
	 * login request, 1 advances the loading animation, and 2 carries the raw server reply.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				autoLogin();
			} else if (msg.what == 1) {
				// After the last suffix the counter goes back to 0 and no further message is
				// posted, so the animation stops after one pass.
				if (position < point.length) {
					autologin_loading_tv.setText("账号登录中" + point[position]);
					position++;
					sendEmptyMessageDelayed(1, 400);
				} else {
					position = 0;
				}
			} else if (msg.what == 2) {
				try {
					String result = (String) msg.obj;
					// The reply is decoded before parsing. A decode or JSON failure, or a missing
					// data, limit or gamenotice object, lands in the catch block below and is
					// reported as a failure.
					JSONObject json = new JSONObject(Encrypt.decode(result));
					String error = json.optString("error");
					if (!OtherUtils.isEmpty(error) && error.equals("0")) {

						// Restores the loading layout that onSuccess hid while the success state
						// was on screen.
						autologin_change_img.setVisibility(View.VISIBLE);
						autologin_success_img.setVisibility(View.INVISIBLE);
						autologin_success_tv.setVisibility(View.INVISIBLE);
						autologin_userid_tv.setVisibility(View.VISIBLE);
						autologin_loading_tv.setVisibility(View.VISIBLE);

						// Stores the current username and password through IDUtils once the server
						// has accepted them.
						IDUtils.setUserID(LoginManager.getInstance().getUserInfo().getUsername(), LoginManager
								.getInstance().getUserInfo().getPassword());

						JSONObject data = json.getJSONObject("data");
						String memberid = data.optString("memberid");
						String playerid = data.optString("playerid");
						String username = data.optString("username");
						String isbinding = data.optString("isbinding");
						String mobileregister = data.optString("mobileregister");
						String sign = data.optString("sign");
						String logintime = data.optString("logintime");
						String phonenumber = data.optString("phonenumber");
						String usercoin = data.optString("usercoin");

						// 微信支付宝支付类型分开设置
						JSONObject new_pay_type = data.optJSONObject("pay_type_50");
						// Each pay style is overwritten only when the server sends a non-empty
						// value; otherwise the previous VqsManager value stays.
						if (!OtherUtils.isEmpty(new_pay_type)) {
							String wx = new_pay_type.optString("wx");
							String zfb = new_pay_type.optString("zfb");
							if (!OtherUtils.isEmpty(wx)) {
								VqsManager.PAY_STYLE_WX = wx;
							}
							if (!OtherUtils.isEmpty(zfb)) {
								VqsManager.PAY_STYLE_ZFB = zfb;
							}
						}
						//限时
						JSONObject limit = data.getJSONObject("limit");
						LoginManager.getInstance().getUserInfo().getLimit()
								.setLimit_status(limit.optInt("limit_status"));
						LoginManager.getInstance().getUserInfo().getLimit().setLimit_type(limit.optInt("limit_type"));
						LoginManager.getInstance().getUserInfo().getLimit().setIdentify(limit.optInt("identify"));
						LoginManager.getInstance().getUserInfo().getLimit()
								.setDay_time_limit(limit.optInt("day_time_limit"));

						JSONObject gamenotice = data.getJSONObject("gamenotice");
						String url = gamenotice.optString("url");
						String rate = gamenotice.optString("rate");

						// 点开始游戏悬浮窗的初始化
						LoginFunc.setUserInfo(username, "", memberid, playerid, isbinding, mobileregister, url,
								phonenumber, usercoin);
						LoginFunc.showStartWindow(rate);
						// 监听器返回
						loginListener.LoginSuccess("success", playerid, username, logintime, sign);
						// 初始化优惠券
						CouponManager.Init();
						// 开始悬浮小圆圈
						LoginFunc.StartFloatWindow();

					} else if (!OtherUtils.isEmpty(error) && error.equals("2")) {
						JSONObject data = json.getJSONObject("data");
						String account = data.optString("account");
						// Code 2 means the account was migrated. The name in data.account replaces
						// the stored username, and the whole request runs again.
						LoginManager.getInstance().getUserInfo().setUsername(account);
						Log.e(LoginFunc.TAG, "账号迁移account:" + account);
						autoLogin();
					} else {
						// Any other code closes the dialog, reopens manual login and passes the
						// server's msg to both the listener and ErrorUtils.
						cancel();
						LoginManager.getInstance().getLoginView().show();
						String smsg = json.optString("msg");
						loginListener.LoginFailure(smsg);
						ErrorUtils.Error(activity, smsg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					LoginManager.getInstance().getLoginView().show();
					cancel();
					loginListener.LoginFailure("error");
					ErrorUtils.Error(activity, "");
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};

	private void autoLogin() {

		LoginFunc.AutoLogin(activity, LoginManager.getInstance().getUserInfo(), new HttpCallBackInterface() {

			@Override
			public void onSuccess(String result) {
				// Skipped once ischanged is set, so a reply that arrives after the user has
				// switched accounts changes nothing.
				if (!ischanged) {
					autologin_change_img.setVisibility(View.INVISIBLE);
					autologin_success_img.setVisibility(View.VISIBLE);
					autologin_success_tv.setVisibility(View.VISIBLE);
					autologin_userid_tv.setVisibility(View.INVISIBLE);
					autologin_loading_tv.setVisibility(View.INVISIBLE);
					Message msg = Message.obtain();
					msg.obj = result;
					msg.what = 2;
					// The success view stays on screen for one second before the reply is
					// processed as message 2.
					handler.sendMessageDelayed(msg, 1000);
				}
			}

			@Override
			public void onFailure(String errorID) {
				if (!ischanged) {
					cancel();
					LoginManager.getInstance().getLoginView().show();
					Toast.makeText(activity, "登录失败", Toast.LENGTH_SHORT).show();
					loginListener.LoginFailure("error");
				}
			}
		});
	}

	public void cancel() {
		autologindialog.cancel();

	}

	public void setUserID(String userid) {

		autologin_userid_tv.setText(userid);
	}

	/**
	 * 初始化自动登录view
	 */
	private void initAutologinView() {
		autologin_view = View.inflate(activity, ViewUtils.getIdByName(activity, "layout", "vqs_autologin_layout"), null);
		autologin_success_tv = (TextView) ViewUtils.find(autologin_view, "id", "vqs_autologin_succsee_tv");
		autologin_userid_tv = (TextView) ViewUtils.find(autologin_view, "id", "vqs_autologin_userid_tv");
		autologin_loading_tv = (TextView) ViewUtils.find(autologin_view, "id", "vqs_autologin_loading_tv");
		autologin_change_img = (ImageView) ViewUtils.find(autologin_view, "id", "vqs_autologin_cancel_img");
		autologin_success_img = (ImageView) ViewUtils.find(autologin_view, "id", "vqs_autologin_success_img");

		// Switching accounts closes this dialog, hides one-key play, opens the manual login view
		// and sets ischanged so pending callbacks are ignored.
		autologin_change_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				autologindialog.cancel();
				LoginManager.getInstance().getLoginView().dismissOnekeyplay();
				LoginManager.getInstance().getLoginView().show();
				ischanged = true;
			}
		});

		autologindialog = DialogUtils.build(activity, autologin_view, false);
	}

}
