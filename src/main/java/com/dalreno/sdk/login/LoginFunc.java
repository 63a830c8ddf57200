/*
 * Static helpers that run account checks, SMS code requests, login, three registration flows and
 * the screens shown after a successful login. Each request posts a body built by
 * Encrypt.bytesWithABC, then decodes the reply with Encrypt.decode and branches on its "error"
 * field. Most of the state they touch lives in the LoginManager singleton: its UserInfo, including
 * the anti-addiction limit values, and its dialog views, which these methods show and cancel. A
 * successful Login stores the user data, opens the float window and then calls showStartWindow,
 * whose notice, bind and certification steps read the values Login has just written.
 */
package com.dalreno.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalreno.sdk.ErrorUtils;
import com.dalreno.sdk.UserInfo;
import com.dalreno.sdk.VqsManager;
import com.dalreno.sdk.coupon.CouponManager;
import com.dalreno.sdk.floatwindow.ACTFloat;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpUrl;
import com.dalreno.sdk.http.LoginListener;
import com.dalreno.sdk.utils.DeviceUtils;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.Md5Util;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.SharedPreferencesUtils;

import java.sql.Date;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFunc {

	public static String TAG = "456TAG";

	/**
	 * SharedPreferences key under which sendMsg stores the message id returned by a successful
	 * code request.
	 */
	public static final String MSGID_SP = "msgid_sp";

	public static String PW_NOW = "";

	public static final String PW_YET = "shadow123";

	// 验证账号是否被注册掉
	public static void checkAccount(String username, final HttpCallBackInterface callback) {
		// The caller only learns pass or fail, always with an empty string. Success needs a
		// decodable reply whose "error" is "0". A parse exception, a missing key, any other code
		// or a network failure all end in onFailure.
		byte[] entity = Encrypt.bytesWithABC(username);
		HttpUrl.Post("http://sdk-api.example/api/Account/check_account", new HttpCallBackInterface() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(Encrypt.decode(result));
					String error = json.getString("error");
					if (!OtherUtils.isEmpty(error) && error.equals("0")) {
						callback.onSuccess("");
					} else {
						callback.onFailure("");
					}
				} catch (Exception e) {
					callback.onFailure("");
				}
			}

			@Override
			public void onFailure(String errorID) {
				callback.onFailure("");
			}
		}, entity);
	}

	// 验证码
	public static void sendMsg(final Activity activity, String phonenumber, String type, final Handler handler,
			final ImageView unclicked_img, final ImageView click_img, final TextView code_time_tv) {
		byte[] entity = Encrypt.bytesWithABC(phonenumber, type);
		// The pressed image replaces the clickable one while the request is pending. The
		// error-code, parse-error and network-failure paths below swap them back.
		unclicked_img.setVisibility(View.INVISIBLE);
		click_img.setVisibility(View.VISIBLE);
		HttpUrl.Post("http://sdk-api.example/sendmsg", new HttpCallBackInterface() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(Encrypt.decode(result));
					String error = json.getString("error");
					if (!OtherUtils.isEmpty(error) && error.equals("0")) {
						String msgid = json.getJSONObject("data").getString("msgid");
						if (!OtherUtils.isEmpty(msgid)) {
							// The msgid is kept under MSGID_SP; PhoneRegister sends a msgid along
							// with the code. Message 0 then goes to the caller's handler, and the
							// countdown text view replaces both images.
							SharedPreferencesUtils.setStringDate(MSGID_SP, msgid);
							Log.e(TAG, "发送成功");
							handler.sendEmptyMessage(0);
							unclicked_img.setVisibility(View.INVISIBLE);
							code_time_tv.setVisibility(View.VISIBLE);
							click_img.setVisibility(View.INVISIBLE);
						}
					} else {
						unclicked_img.setVisibility(View.VISIBLE);
						click_img.setVisibility(View.INVISIBLE);
						String msg = json.getString("msg");
						ErrorUtils.Error(activity, msg);
					}
				} catch (JSONException e) {
					unclicked_img.setVisibility(View.VISIBLE);
					click_img.setVisibility(View.INVISIBLE);
					ErrorUtils.Error(activity, "");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String errorID) {
				unclicked_img.setVisibility(View.VISIBLE);
				click_img.setVisibility(View.INVISIBLE);
				// Network failures are always reported to ErrorUtils as "404", whatever errorID
				// the HTTP layer passed.
				ErrorUtils.Error(activity, "404");
			}
		}, entity);
	}

	// 登录
	public static void Login(final Activity activity, final String username, final String pw_md5,
			final LoginListener loginlistener) {
		// The loading view opened here is cancelled at the start of both callbacks. AutoLogin
		// posts the same field order (game id, username, password hash, channel, device info) to
		// the same endpoint.
		LoginManager.getInstance().getLoadingView().show(); // 加载框
		byte[] entity = Encrypt.bytesWithABC(DeviceUtils.gameid, username, pw_md5, DeviceUtils.channel,
				DeviceUtils.getDeviceInfo(activity));
		HttpUrl.Post("http://sdk-api.example/login", new HttpCallBackInterface() {
			@Override
			public void onSuccess(String result) {
				try {
					// Cancelling before parsing means the loading view closes even when the reply
					// is malformed and the catch below runs.
					LoginManager.getInstance().getLoadingView().cancel(); // 关闭加载框
					JSONObject json = new JSONObject(Encrypt.decode(result));
					String error = json.getString("error");
					// There are three outcomes: "0" is a login, "2" is a migrated account that is
					// logged in again, and anything else is a failure carrying the server's msg.
					if (!OtherUtils.isEmpty(error) && error.equals("0")) { // 登陆成功
						JSONObject data = json.getJSONObject("data");
						// getString throws when a key is missing, so a success reply without any
						// of these fields lands in the catch block and reports "error".
						String memberid = data.getString("memberid"); // =====用户信息内容======
						String playerid = data.getString("playerid");
						String isbinding = data.getString("isbinding");
						String username2 = data.getString("username");
						String mobileregister = data.getString("mobileregister");
						String sign = data.getString("sign");
						String logintime = data.getString("logintime");
						String phonenumber = data.getString("phonenumber");
						String usercoin = data.getString("usercoin");
						
						
						// ======新支付字段=====
						JSONObject new_pay_type = data.optJSONObject("pay_type_50");
						if (!OtherUtils.isEmpty(new_pay_type)){
							String wx = new_pay_type.optString("wx");
							String zfb = new_pay_type.optString("zfb");
							if (!OtherUtils.isEmpty(wx)){
								VqsManager.PAY_STYLE_WX = wx;
							}
							if (!OtherUtils.isEmpty(zfb)){
								VqsManager.PAY_STYLE_ZFB = zfb;
							}
							Log.e("shadowTest", "wx:"+wx+" zfb:"+zfb);
						}
						
						
						
						// =====防沉迷字段=====
						JSONObject limit = data.getJSONObject("limit");
						LoginManager.getInstance().getUserInfo().getLimit().setLimit_status(limit.optInt("limit_status"));
						LoginManager.getInstance().getUserInfo().getLimit().setLimit_type(limit.optInt("limit_type"));
						LoginManager.getInstance().getUserInfo().getLimit().setIdentify(limit.optInt("identify"));
						LoginManager.getInstance().getUserInfo().getLimit()
								.setDay_time_limit(limit.optInt("day_time_limit"));
						
						JSONObject gamenotice = data.getJSONObject("gamenotice"); // 游戏公告
						String url = gamenotice.getString("url");
						String rate = gamenotice.getString("rate");
						// This must run before showStartWindow, which reads the notice url and the
						// bind flag back from UserInfo.
						setUserInfo(username2, pw_md5, memberid, playerid, isbinding, mobileregister, url, phonenumber,
								usercoin);
						LoginManager.getInstance().getLoginView().cancel();
						Log.e(TAG, "登录成功");
						IDUtils.setUserID(username, pw_md5);
						StartFloatWindow();
						showStartWindow(rate);
						loginlistener.LoginSuccess("success", playerid, username2, logintime, sign);
						CouponManager.Init(); // 抵用卷初始化
					} else if (!OtherUtils.isEmpty(error) && error.equals("2")) { // 账号迁移
						JSONObject data = json.getJSONObject("data");
						String account = data.getString("account");
						Log.e(TAG, "账号迁移account:" + account);
						Login(activity, account, pw_md5, loginlistener);
					} else {
						// msg is shown only when non-empty, but the listener receives it either
						// way. A reply without "msg" throws and goes to the catch.
						String msg = json.getString("msg");
						if (!OtherUtils.isEmpty(msg)) {
							ErrorUtils.Error(activity, msg);
						}
						loginlistener.LoginFailure(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					loginlistener.LoginFailure("error");
					ErrorUtils.Error(activity, "");
				}
			}

			@Override
			public void onFailure(String errorID) {
				LoginManager.getInstance().getLoadingView().cancel(); // 关闭加载框
				ErrorUtils.Error(activity, "404");
				loginlistener.LoginFailure("error");
				Log.e(TAG, "登录失败");
			}
		}, entity);
	}

	// 手机注册
	public static void PhoneRegister(final Activity activity, final String phonenumber, final String code,
			final String pw, String msgid) {
		// Unlike Login, this method shows no loading view itself, yet both callbacks cancel it.
		// The body carries the password both as given and hashed with Md5Util, plus the msgid from
		// the code request.
		byte[] entity = Encrypt.bytesWithABC(DeviceUtils.gameid, phonenumber, code, Md5Util.md5(pw), msgid,
				DeviceUtils.channel, DeviceUtils.getPhoneNumber(activity), pw);
		HttpUrl.Post("http://sdk-api.example/register", new HttpCallBackInterface() {
			@Override
			public void onSuccess(String result) {
				try {
					LoginManager.getInstance().getLoadingView().cancel(); // 关闭加载框
					JSONObject json = new JSONObject(Encrypt.decode(result));
					String error = json.getString("error");
					if (!OtherUtils.isEmpty(error) && error.equals("0")) {
						Log.e(TAG, "注册成功");
						// On success the phone number and hashed password are saved through
						// IDUtils. The registration view closes and the login view reopens with
						// the one-key play option hidden.
						IDUtils.setUserID(phonenumber, Md5Util.md5(pw));
						LoginManager.getInstance().getRegisterView().cancel();
						LoginManager.getInstance().getLoginView().show();
						LoginManager.getInstance().getLoginView().dismissOnekeyplay();
					} else {
						String msg = json.getString("msg");
						if (!OtherUtils.isEmpty(msg)) {
							ErrorUtils.Error(activity, msg);
						}
					}
				} catch (JSONException e) {
					ErrorUtils.Error(activity, "");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String errorID) {
				LoginManager.getInstance().getLoadingView().cancel(); // 关闭加载框
				ErrorUtils.Error(activity, "404");
			}
		}, entity);
	}

	// ID注册
	public static void IDRegister(final Activity activity, final String userid, final String pw) {
		// The body and endpoint are identical to OneKeyRegister. The two differ only in what
		// happens after the reply.
		LoginManager.getInstance().getLoadingView().show(); // 加载框
		byte[] entity = Encrypt.bytesWithABC(DeviceUtils.gameid, userid, Md5Util.md5(pw), DeviceUtils.channel,
				DeviceUtils.getPhoneNumber(activity), pw);
		HttpUrl.Post("http://sdk-api.example/registernts", new HttpCallBackInterface() {
			@Override
			public void onSuccess(String result) {
				LoginManager.getInstance().getLoadingView().cancel();
				try {
					JSONObject json = new JSONObject(Encrypt.decode(result));
					String error = json.getString("error");
					if (!OtherUtils.isEmpty(error) && error.equals("0")) {
						Log.e(TAG, "注册成功");
						IDUtils.setUserID(userid, Md5Util.md5(pw));
						LoginManager.getInstance().getRegisterView().cancel();
						LoginManager.getInstance().getLoginView().show();
						LoginManager.getInstance().getLoginView().dismissOnekeyplay();
					} else {
						String msg = json.getString("msg");
						// Unlike PhoneRegister, msg is passed to ErrorUtils even when it is empty.
						ErrorUtils.Error(activity, msg);
					}
				} catch (JSONException e) {
					ErrorUtils.Error(activity, "");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String errorID) {
				LoginManager.getInstance().getLoadingView().cancel();
				ErrorUtils.Error(activity, "404");
			}
		}, entity);
	}

	// 一键注册
	public static void OneKeyRegister(final Activity activity, final String userid, final String pw,
			final HttpCallBackInterface onekeycallback) {
		// On success the account is also written into LoginManager's UserInfo, and control passes
		// to onekeycallback. The views are left for the caller to switch.
		LoginManager.getInstance().getLoadingView().show(); // 加载框
		byte[] entity = Encrypt.bytesWithABC(DeviceUtils.gameid, userid, Md5Util.md5(pw), DeviceUtils.channel,
				DeviceUtils.getPhoneNumber(activity), pw);
		HttpUrl.Post("http://sdk-api.example/registernts", new HttpCallBackInterface() {
			@Override
			public void onSuccess(String result) {
				LoginManager.getInstance().getLoadingView().cancel();
				try {
					JSONObject json = new JSONObject(Encrypt.decode(result));
					String error = json.getString("error");
					if (!OtherUtils.isEmpty(error) && error.equals("0")) {
						Log.e(TAG, "注册成功");
						IDUtils.setUserID(userid, Md5Util.md5(pw));
						LoginManager.getInstance().setUserInfo(userid, Md5Util.md5(pw));
						onekeycallback.onSuccess("");
					} else {
						onekeycallback.onFailure("");
						String msg = json.getString("msg");
						ErrorUtils.Error(activity, msg);
					}
				} catch (JSONException e) {
					onekeycallback.onFailure("");
					ErrorUtils.Error(activity, "");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String errorID) {
				// On network failure the caller is notified before the loading view is cancelled.
				onekeycallback.onFailure("");
				LoginManager.getInstance().getLoadingView().cancel();
				ErrorUtils.Error(activity, "404");
			}
		}, entity);
	}

	// 自动登录
	public static void AutoLogin(Activity activity, UserInfo userinfo, final HttpCallBackInterface callback) {
		// The caller's callback gets the raw encoded reply, so decoding and branching on "error"
		// are left to it. The password sent is whatever value UserInfo currently holds.
		byte[] entity = Encrypt.bytesWithABC(DeviceUtils.gameid, userinfo.getUsername(), userinfo.getPassword(),
				DeviceUtils.channel, DeviceUtils.getDeviceInfo(activity));
		HttpUrl.Post("http://sdk-api.example/login", callback, entity);
	}

	// 开启浮窗
	public static void StartFloatWindow() {
		ACTFloat.getInstance().show();
	}

	// ============存储敏感信息=========
	public static void setUserInfo(String username, String pw, String Memberid, String Playerid, String isbind,
			String isphoneuser, String gamenotice, String phonenumber, String usercoin) {
		// Username, password and notice are updated only when non-empty, while the other fields
		// are always overwritten. For example, a login whose reply has an empty notice url keeps
		// the previous url held by the singleton.
		if (!OtherUtils.isEmpty(username)) {
			LoginManager.getInstance().getUserInfo().setUsername(username);
		}
		if (!OtherUtils.isEmpty(pw)) {
			LoginManager.getInstance().getUserInfo().setPassword(pw);
		}
		if (!OtherUtils.isEmpty(gamenotice)) {
			LoginManager.getInstance().getUserInfo().setNotice(gamenotice);
		}
		LoginManager.getInstance().getUserInfo().setMemberid(Memberid);
		LoginManager.getInstance().getUserInfo().setPlayerid(Playerid);
		LoginManager.getInstance().getUserInfo().setIsbind(isbind);
		LoginManager.getInstance().getUserInfo().setIsphoneuser(isphoneuser);
		LoginManager.getInstance().getUserInfo().setPhonenumber(phonenumber);
		LoginManager.getInstance().getUserInfo().setUsercoin(usercoin);
	}

	// ======显示游戏公告，若无公告，显示绑定===========
	public static void showStartWindow(String rate) {
		// The notice or bind prompt comes first, and then the certification check, which may open
		// another dialog or start the play timer.
		showNotice(rate);
		showCertification();
	}

	/**
	 * Returns true only when limit_status and identify are both 1, after opening the certification
	 * view. With status 1 and identify 0, the timer starts and false is returned. Any other status
	 * does nothing.
	 */
	public static boolean showCertification() {
		int status = LoginManager.getInstance().getUserInfo().getLimit().getLimit_status();
		int identify = LoginManager.getInstance().getUserInfo().getLimit().getIdentify();
		if (status == 1) {
			if (identify == 1) { // 开启防沉迷，无认证，弹出认证
				LoginManager.getInstance().getCertificationView().show();
				return true;
			}
			startTime(); // 启动计时
		}
		return false;
	}

	public static void startTime() {
		int status = LoginManager.getInstance().getUserInfo().getLimit().getLimit_status();
		int type = LoginManager.getInstance().getUserInfo().getLimit().getLimit_type();
		int time = LoginManager.getInstance().getUserInfo().getLimit().getDay_time_limit();

		// Timing applies only to limit types 2 and 3, so status 1 with type 1 does nothing. A
		// day_time_limit of 0 means no time is left and goes to VqsManager.setCertificationTime;
		// any other value starts the countdown.
		if (status == 1 && (type == 2 || type == 3)) { // 若开启防沉迷
			if (time == 0) { // 达到了时间限制
				VqsManager.setCertificationTime();
			} else {
				VqsManager.getInstance().startCertificationTime(); // 启动防沉迷
			}
		}
	}

	// 显示登录后公告界面
	public static void showNotice(String rate) {
		String notice_url = LoginManager.getInstance().getUserInfo().getNotice();
		if (!OtherUtils.isEmpty(notice_url)) {
			// With rate "1" the notice shows at most once per calendar day. If NOTICE_DATE holds
			// an earlier yyyyMMdd string, the notice shows and the key is rewritten; a second
			// login the same day skips it.
			if (!OtherUtils.isEmpty(rate) && rate.equals("1")) { // 一日一次
				// SimpleDateFormat uses the default time zone, so the day boundary follows the
				// device clock's zone. java.sql.Date is a java.util.Date subclass, so format
				// accepts it.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
				Date curDate = new Date(System.currentTimeMillis());
				String str = formatter.format(curDate);
				if (!SharedPreferencesUtils.getStringDate("NOTICE_DATE").equals(str)) {
					SharedPreferencesUtils.setStringDate("NOTICE_DATE", str);
					LoginManager.getInstance().getNoticeView().show(); // 显示公告
				}
				LoginManager.getInstance().getAutoLoginView().cancel(); // 干掉自动登录界面
			} else {
				LoginManager.getInstance().getNoticeView().show(); // 显示公告
				LoginManager.getInstance().getAutoLoginView().cancel(); // 干掉自动登录界面
			}

		} else { // 都不弹，赶紧绑定去吧。。。
			LoginManager.getInstance().getAutoLoginView().cancel(); // 干掉自动登录界面
			showBind();
		}
	}

	// 显示绑定
	public static void showBind() {
		// The prompt appears only for accounts whose isbind is not "1" and when
		// isWithin24h("BIND_NOTICE") is false.
		if (!LoginManager.getInstance().getUserInfo().getIsbind().equals("1")
				&& !OtherUtils.isWithin24h("BIND_NOTICE")) { // 未绑定时，按 BIND_NOTICE 记录的时间判断是否显示绑定界面
			LoginManager.getInstance().getBindNoticeView().show();
			LoginManager.getInstance().getAutoLoginView().cancel(); // 干掉自动登录界面
		}
	}

}
