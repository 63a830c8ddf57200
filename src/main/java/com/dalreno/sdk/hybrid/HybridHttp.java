/*
 * Sends login and order requests to fixed endpoints and reports the results to listeners. Each
 * request body is JSON from JsonUtils.String2JsonABC, encoded with Encrypt, turned into bytes,
 * compressed with ZipUtils and posted with HttpUrl.Post. Each reply is decoded and parsed, and
 * "error" equal to "0" means success. Login gives the server's user fields to the LoginListener,
 * and on failure also calls HybridLogin. OtherPay gives the server's order to HybridPay and sends
 * failures to VqsManager's PayListener. setCallback and payInit delegate to the IpaynowPlugin
 * singleton.
 */
package com.dalreno.sdk.hybrid;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.ipaynow.plugin.api.IpaynowPlugin;
import com.ipaynow.plugin.manager.route.impl.ReceivePayResult;
import com.dalreno.sdk.VqsManager;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpUrl;
import com.dalreno.sdk.http.LoginListener;
import com.dalreno.sdk.utils.DeviceUtils;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.JsonUtils;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ZipUtils;

import org.json.JSONObject;

public class HybridHttp {

	/**
	 * Public and mutable; its value at the time Login or OtherPay runs is sent in the request.
	 */
	public static String CHANNEL = "";

	public static String INTERFACE_LOGIN = "http://203.0.113.10:8800/index.php/channel/Test/login";
	public static String INTERFACE_PAY = "http://203.0.113.10:8800/index.php/channel/Test/pay";

	public static void Login(final Context context, String userid, String username,
			String sign, final LoginListener loginlistener) {
		
		String s = JsonUtils.String2JsonABC(userid, sign, CHANNEL,
				DeviceUtils.getDeviceInfo(context), DeviceUtils.gameid).toString();
		// The body is encoded, converted with the platform default charset, then compressed;
		// replies are only passed through Encrypt.decode, with no decompression here.
		byte[] entity = ZipUtils.compress(Encrypt.encode(s).getBytes());
		
		HttpUrl.Post(INTERFACE_LOGIN, new HttpCallBackInterface() {
			@Override
			public void onSuccess(String result) {
				try {
					// A decode failure or any missing key throws into the catch, which calls
					// HybridLogin, reports "error" and shows a toast.
					JSONObject json = new JSONObject(Encrypt.decode(result));
					String error = json.getString("error");
					String msg = json.getString("msg");
					if (error.equals("0")) {
						JSONObject data = json.getJSONObject("data");
						String closed = data.getString("closed");
						String vqs_userid = data.getString("userid");
						String vqs_sign = data.getString("sign");
						String vqs_logintime = data.getString("logintime");
						String vqs_username = data.getString("username");
						// Login succeeds only when closed is "0"; any other value reports
						// "closed", even though the server returned no error.
						if (closed.equals("0")) {
							loginlistener.LoginSuccess("success", vqs_userid,
									vqs_username, vqs_logintime, vqs_sign);
						} else {
							loginlistener.LoginFailure("closed");
						}
					} else {
						// On a server error, HybridLogin runs first, then the mapped toast, then
						// the listener gets the raw server msg.
						HybridLogin(context, loginlistener);// 失败时调用重新登录
						HybridError.Error(context, msg);
						loginlistener.LoginFailure(msg);
					}
				} catch (Exception e) {
					HybridLogin(context, loginlistener);// 失败时调用重新登录
					loginlistener.LoginFailure("error");
					Toast.makeText(context, "服务器验证失败1", Toast.LENGTH_SHORT)
							.show();
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(String errorID) {
				HybridLogin(context, loginlistener);// 失败时调用重新登录
				loginlistener.LoginFailure("error");
				// The toast text ends with the current gameid.
				Toast.makeText(context, "网络链接失败" + DeviceUtils.gameid,
						Toast.LENGTH_SHORT).show();
			}
		},entity);

	}

	public static void OtherPay(final Context context, String userid,
			final String money, final String productname, String orderid,
			String customparameter) {
		
		String s;
		
		// An empty customparameter is replaced by the literal "sss", so the request always carries
		// that field.
		if (OtherUtils.isEmpty(customparameter))
			s = JsonUtils.String2JsonABC(DeviceUtils.gameid, userid, money, productname,
					orderid, CHANNEL, "sss").toString();
		else
			s = JsonUtils.String2JsonABC(DeviceUtils.gameid, userid, money, productname,
					orderid, CHANNEL, customparameter).toString();
		
		byte[] entity = ZipUtils.compress(Encrypt.encode(s).getBytes());

		HttpUrl.Post(INTERFACE_PAY, new HttpCallBackInterface() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(Encrypt.decode(result));
					String error = json.getString("error");
					// data and its fields are read before error is checked, so a reply without
					// them ends in the catch with "充值失败2".
					JSONObject data = json.getJSONObject("data");
					String userid = data.getString("userid");
					String payorer = data.getString("payorer");
					if (error.equals("0")) {
						// The amount is divided by 100 as a float, e.g. "600" becomes "6.0";
						// non-numeric money throws into the catch. The userid passed on is the
						// server's, which shadows the parameter.
						float m = Float.valueOf(money);

						HybridPay(context, productname, userid, payorer, ""
								+ m / 100);
					} else {
						VqsManager.getInstance().getPayListener()
								.PayFailure("充值失败1");
						String msg = json.getString("msg");

						HybridError.Error(context, msg);
					}
				} catch (Exception e) {
					VqsManager.getInstance().getPayListener()
							.PayFailure("充值失败2");
				}

			}

			@Override
			public void onFailure(String errorID) {
				// The transport error id goes to the pay listener unchanged.
				VqsManager.getInstance().getPayListener().PayFailure(errorID);
			}
		},entity);
	}

	// 第三方登录
	public static void HybridLogin(Context context, LoginListener listener) {

	}

	// 第三方支付
	public static void HybridPay(Context context, String productname,
			String userid, String orderid, String money) {

	}

	// 第三方SDK初始化
	public static void HybridInit(Activity activity) {

	}

	// 第三方生命周期回调
	public static void onResume(Activity activity) {

	}

	public static void onPause(Activity activity) {

	}

	public static void onStop(Activity activity) {

	}

	public static void onDestroy(Activity activity) {

	}

	/**
	 * The receiver is set in the same call chain just before pay(payData) starts, so the result
	 * goes to it.
	 */
	public static void setCallback(Activity activity,
								   ReceivePayResult callbackReceiver, String payData, String payChannel) {
		IpaynowPlugin.getInstance().setCallResultReceiver(callbackReceiver)
				.pay(payData);
	}

	/**
	 * Initialises the shared IpaynowPlugin instance with the given activity.
	 */
	public static void payInit(Activity activity){
		IpaynowPlugin.getInstance().init(activity);
	}
}
