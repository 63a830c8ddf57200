/*
 * Runs the payment flow for a game SDK and keeps track of the pending order. goToPay checks
 * connectivity, shows a blocking progress dialog and hands off to post. post sends the encoded,
 * compressed order to the server and, depending on the reply, either finishes a platform-coin
 * payment at once or opens a web or third-party payment screen. The static PayOrderId is shared
 * state: post sets it, QueryPayState polls it after a 2-second delay through handler, and checkPay
 * clears it. getCoin and IsXianE are separate balance and quota lookups.
 */
package com.dalreno.sdk.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.ipaynow.plugin.manager.route.impl.ReceivePayResult;
import com.dalreno.sdk.ErrorUtils;
import com.dalreno.sdk.UserInfo;
import com.dalreno.sdk.VqsManager;
import com.dalreno.sdk.activity.WxH5WebViewActivity;
import com.dalreno.sdk.coupon.CouponItem;
import com.dalreno.sdk.coupon.CouponManager;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpUrl;
import com.dalreno.sdk.hybrid.HybridHttp;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.DeviceUtils;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.JsonUtils;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ZipUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PayFunc {
	
	/**
	 * 查询是否支付成功
	 */
	public static String PayOrderId = "";
	
	/**
	 * 支付方式
	 */
	public static final int PAY_MODE_VQS = 666;
	public static final int PAY_MODE_WX = 13;
	public static final int PAY_MODE_ZFB = 12;
	/**
	 * These strings are compared against pay_platform in post. Only WEB_NEW, ZFB_YS_MODE, WX_WEB
	 * and ZFB_WEB have their own branch. Any other value, APP_NEW's "14" included, falls through
	 * to the third-party branch.
	 */
	public static final String PAY_STYLE_APP_NEW = "14";
	public static final String PAY_STYLE_WX_WEB = "31";
	public static final String PAY_STYLE_ZFB_WEB = "41";
	public static final String PAY_STYLE_WEB_NEW = "13";
	public static final String PAY_STYLE_ZFB_YS_MODE = "15";
	
	/**
	 * 获取用户金币
	 */
	public static void getCoin(){
		// The request body is built from the logged-in member id alone, so a user must be logged
		// in before this runs.
		byte[] entity = Encrypt.bytesWithABC(LoginManager.getInstance().getUserInfo().getMemberid());
		HttpUrl.Post("http://api.paysdk.example/usercoin",new HttpCallBackInterface() {
			
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(Encrypt.decode(result));
					String error = json.getString("error");
					if(error.equals("0")){
						JSONObject data = json.getJSONObject("data");
						String usercoin = data.getString("usercoin");
						// The stored balance is only overwritten when the reply has error "0" and
						// a non-empty usercoin. Any parse problem is swallowed, and the old value
						// stays.
						if(!OtherUtils.isEmpty(usercoin)){
							LoginManager.getInstance().getUserInfo().setUsercoin(usercoin);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(String errorID) {
				
			}
		}, entity);
	}
	/**
	 * 去支付
	 * @param activity
	 * @param receiveresult
	 * @param mhtOrderName
	 * @param mhtOrderAmt
	 * @param payChannelType
	 * @param paygameorder
	 * @param pay_style
	 * @param pay_platform
	 */
	public static void goToPay(Activity activity,ReceivePayResult receiveresult,String mhtOrderName,String mhtOrderAmt,String payChannelType,String paygameorder,String pay_style,String customparameter,String pay_platform){
        	// The connectivity check comes first, so that with no active connected network no
        	// dialog is shown and no request is sent; only a toast appears.
        	ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        	NetworkInfo info = connectivity.getActiveNetworkInfo();
        	if (info != null && info.isConnected()) {
        		ProgressDialog progressDialog = new ProgressDialog(activity);
        		progressDialog.setTitle("进度提示");
        		progressDialog.setMessage("支付安全环境扫描");
        		// The dialog cannot be dismissed by the user. It closes only through post's
        		// success, error or failure paths, which keeps the user from re-entering payment
        		// while a request is in flight.
        		progressDialog.setCancelable(false);
        		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        		progressDialog.show();
        		post(activity, receiveresult, progressDialog, payChannelType, mhtOrderAmt, mhtOrderName, paygameorder, pay_style,customparameter, pay_platform);
        	}else {
        		Toast.makeText(activity, "请检查网络配置", Toast.LENGTH_LONG).show();
        	}
	}
	/**
	 * 去支付
	 * @param activity
	 * @param receiveresult
	 * @param mhtOrderName
	 * @param mhtOrderAmt
	 * @param payChannelType
	 * @param paygameorder
	 * @param pay_style
	 * @param pay_platform
	 */
	public static void goToPay(Activity activity,ReceivePayResult receiveresult,String mhtOrderName,String mhtOrderAmt,String payChannelType,String paygameorder,String pay_style,String customparameter,String pay_platform,CouponItem coupon){
		// Same as the overload above, but it forwards a coupon. That post variant adds couponid
		// and consumes the coupon on a platform-coin success.
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			ProgressDialog progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle("进度提示");
			progressDialog.setMessage("支付安全环境扫描");
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
			post(activity, receiveresult, progressDialog, payChannelType, mhtOrderAmt, mhtOrderName, paygameorder, pay_style,customparameter, pay_platform,coupon);
		}else {
			Toast.makeText(activity, "请检查网络配置", Toast.LENGTH_LONG).show();
		}
	}
	
	private static void post(final Activity activity,final ReceivePayResult receiveresult,final ProgressDialog progressDialog,String payChannelType,String mhtOrderAmt,String mhtOrderName,String paygameorder,String pay_style,String customparameter,String pay_platform,CouponItem coupon) {
		String couponid;
		// With no coupon the server receives couponid "0"; otherwise it receives the coupon's own
		// id.
		if(OtherUtils.isEmpty(coupon)){
			couponid = "0";
		}else{
			couponid = coupon.getId();
		}
		UserInfo info = LoginManager.getInstance().getUserInfo();
		JSONObject jsonObject = JsonUtils.String2Json("game_id", DeviceUtils.gameid,
				"player_id", info.getPlayerid(),
				"member_id", info.getMemberid(),
				"channel_name", DeviceUtils.channel,
				"payChannelType",payChannelType,
				"mhtOrderAmt",mhtOrderAmt,
				"mhtOrderName",mhtOrderName,
				"paygameorder",paygameorder,
				"pay_style",pay_style,
				"customparameter",customparameter,
				"pay_platform",pay_platform,
				"game_package",activity.getPackageName(),
				"couponid",couponid);
		// The JSON is encoded first and then compressed, so the server must decompress before
		// decoding. Only the reply is decoded here, not decompressed.
		byte[] entity = ZipUtils.compress(Encrypt.encode(jsonObject.toString()).getBytes());
		HttpUrl.Post("http://api.paysdk.example/api/Payinfo/Paynew", new HttpCallBackInterface() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(Encrypt.decode(result));
					String error = json.getString("error");
					// Only error "1" is treated as a server-side refusal, and its msg is shown.
					// Any other error value goes on to read data, and if data is missing the catch
					// block reports PayFailure.
					if(error.equals("1")){
						String msg = json.getString("msg");
						ErrorUtils.Error(activity, msg);
						progressDialog.cancel();
					}else {
						JSONObject data = json.getJSONObject("data");
						// This branch is chosen by the pay_style in the server reply, not by the
						// pay_style argument sent. "2" means the server has already settled the
						// payment from the platform coin balance.
						if(data.getString("pay_style").equals("2")){//平台币支付
							Toast.makeText(activity, "支付成功", Toast.LENGTH_SHORT).show();
							VqsManager.getInstance().getPayListener().PaySuccess("平台币success");
							// The coupon is marked used right here only for platform-coin
							// payments. For web payments the coupon outcome is resolved later in
							// checkPay.
							CouponManager.UseCoupon(coupon);
							// Refreshes the cached coin balance after the deduction. The request
							// is asynchronous, so the value updates after finish.
							getCoin();
							activity.finish();
							progressDialog.cancel();
						}else{
							String datas = data.optString("data");
							if(pay_platform.equals(PAY_STYLE_WEB_NEW)){//h5支付
								// This takes the 16 characters after "mhtOrderNo=". For example,
								// in "a=1&mhtOrderNo=ABCDEFGH12345678&b=2" the marker sits at
								// index 4, so start is 15 and order is "ABCDEFGH12345678". If the
								// marker is absent, indexOf returns -1 and start becomes 10. Fewer
								// than 16 remaining characters makes substring throw, which lands
								// in the catch block as PayFailure.
								int start = datas.indexOf("mhtOrderNo=") + "mhtOrderNo=".length();
								String order = datas.substring(start, start + 16);
								PayFunc.PayOrderId = order;
								Intent intent = new Intent(activity, WxH5WebViewActivity.class);
							    // NEW_TASK lets the web payment activity start in its own task
							    // regardless of the caller's launch context.
							    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							    intent.putExtra("data", data.toString());
							    intent.putExtra("new_xzzf_h5", true);
							    // The WeChat flag depends on payChannelType here, while the WX_WEB
							    // branch always sets it.
							    if(payChannelType.equals("13")){
							    	intent.putExtra("iswx", true);
							    }
							    activity.startActivity(intent);
							}else if(pay_platform.equals(PAY_STYLE_ZFB_YS_MODE)){
								int start = datas.indexOf("mhtOrderNo=") + "mhtOrderNo=".length();
								String order = datas.substring(start, start + 16);
								PayFunc.PayOrderId = order;
								Intent intent = new Intent(activity, WxH5WebViewActivity.class);
							    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							    intent.putExtra("data", data.toString());
							    intent.putExtra("new_xzzf_h5", true);
							    intent.putExtra("zfbysmode", true);
							    activity.startActivity(intent);
							}else if(pay_platform.equals(PAY_STYLE_WX_WEB)){//h5微信支付
								// optString yields "" when order_num is missing. PayOrderId then
								// stays empty, and QueryPayState will not poll.
								PayOrderId = data.optString("order_num");
								Intent intent = new Intent(activity, WxH5WebViewActivity.class);
							    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							    intent.putExtra("data", data.toString());
							    intent.putExtra("iswx", true);
							    activity.startActivity(intent);
							}else if(pay_platform.equals(PAY_STYLE_ZFB_WEB)){//h5支付宝支付
								PayOrderId = data.optString("order_num");
								Intent intent = new Intent(activity, WxH5WebViewActivity.class);
							    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							    intent.putExtra("data", data.toString());
							    activity.startActivity(intent);
							}else{//第三方支付
								// Clearing the order keeps QueryPayState from polling. Result
								// reporting for this path is left to HybridHttp with the raw data
								// string.
								PayOrderId = "";
								HybridHttp.setCallback(activity, receiveresult, datas, pay_platform);
							}
							
							// The dialog is closed only after the next screen has been launched or
							// handed off, so the user never sees the game screen in between.
							progressDialog.dismiss();
						}
					}
				} catch (Exception e) {
					// Any exception during parsing or branching, including a JSONException or a
					// short mhtOrderNo substring, reports PayFailure with an empty reason and
					// closes the dialog.
					VqsManager.getInstance().getPayListener().PayFailure("");
					Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
					progressDialog.cancel();
				}
			}

			@Override
			public void onFailure(String errorID) {
				// A transport failure only closes the dialog and shows a toast. The pay listener
				// is not notified on this path.
				progressDialog.cancel();
				Toast.makeText(activity, "链接异常", Toast.LENGTH_SHORT).show();
			}
		}, entity);
	}
	
	/**
	 * Same request and reply handling as the coupon overload, except that no couponid is sent and
	 * nothing is consumed on a platform-coin success.
	 */
	private static void post(final Activity activity,final ReceivePayResult receiveresult,final ProgressDialog progressDialog,String payChannelType,String mhtOrderAmt,String mhtOrderName,String paygameorder,String pay_style,String customparameter,String pay_platform) {
		UserInfo info = LoginManager.getInstance().getUserInfo();
		JSONObject jsonObject = JsonUtils.String2Json("game_id", DeviceUtils.gameid,
				"player_id", info.getPlayerid(),
				"member_id", info.getMemberid(),
				"channel_name", DeviceUtils.channel,
				"payChannelType",payChannelType,
				"mhtOrderAmt",mhtOrderAmt,
				"mhtOrderName",mhtOrderName,
				"paygameorder",paygameorder,
				"pay_style",pay_style,
				"customparameter",customparameter,
				"pay_platform",pay_platform,
				"game_package",activity.getPackageName());
		byte[] entity = ZipUtils.compress(Encrypt.encode(jsonObject.toString()).getBytes());
		HttpUrl.Post("http://api.paysdk.example/api/Payinfo/Paynew", new HttpCallBackInterface() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(Encrypt.decode(result));
					String error = json.getString("error");
					if(error.equals("1")){
						String msg = json.getString("msg");
						ErrorUtils.Error(activity, msg);
						progressDialog.cancel();
					}else {
						JSONObject data = json.getJSONObject("data");
						if(data.getString("pay_style").equals("2")){//平台币支付
							Toast.makeText(activity, "支付成功", Toast.LENGTH_SHORT).show();
							VqsManager.getInstance().getPayListener().PaySuccess("平台币success");
							getCoin();
							activity.finish();
							progressDialog.cancel();
						}else{
							String datas = data.optString("data");
							if(pay_platform.equals(PAY_STYLE_WEB_NEW)){//h5支付
								int start = datas.indexOf("mhtOrderNo=") + "mhtOrderNo=".length();
								String order = datas.substring(start, start + 16);
								PayFunc.PayOrderId = order;
								Intent intent = new Intent(activity, WxH5WebViewActivity.class);
							    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							    intent.putExtra("data", data.toString());
							    intent.putExtra("new_xzzf_h5", true);
							    if(payChannelType.equals("13")){
							    	intent.putExtra("iswx", true);
							    }
							    activity.startActivity(intent);
							}else if(pay_platform.equals(PAY_STYLE_ZFB_YS_MODE)){
								int start = datas.indexOf("mhtOrderNo=") + "mhtOrderNo=".length();
								String order = datas.substring(start, start + 16);
								PayFunc.PayOrderId = order;
								Intent intent = new Intent(activity, WxH5WebViewActivity.class);
							    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							    intent.putExtra("data", data.toString());
							    intent.putExtra("new_xzzf_h5", true);
							    intent.putExtra("zfbysmode", true);
							    activity.startActivity(intent);
							}else if(pay_platform.equals(PAY_STYLE_WX_WEB)){//h5微信支付
								PayOrderId = data.optString("order_num");
								Intent intent = new Intent(activity, WxH5WebViewActivity.class);
							    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							    intent.putExtra("data", data.toString());
							    intent.putExtra("iswx", true);
							    activity.startActivity(intent);
							}else if(pay_platform.equals(PAY_STYLE_ZFB_WEB)){//h5支付宝支付
								PayOrderId = data.optString("order_num");
								Intent intent = new Intent(activity, WxH5WebViewActivity.class);
							    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							    intent.putExtra("data", data.toString());
							    activity.startActivity(intent);
							}else{//第三方支付
								PayOrderId = "";
								HybridHttp.setCallback(activity, receiveresult, datas, pay_platform);
							}
							
							progressDialog.dismiss();
						}
					}
				} catch (Exception e) {
					VqsManager.getInstance().getPayListener().PayFailure("");
					Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
					progressDialog.cancel();
				}
			}

			@Override
			public void onFailure(String errorID) {
				progressDialog.cancel();
				Toast.makeText(activity, "链接异常", Toast.LENGTH_SHORT).show();
			}
		}, entity);
	}
	
    @SuppressLint("HandlerLeak")
	static Handler handler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		Activity activity = (Activity) msg.obj;
    		byte[] entity = Encrypt.bytesWithABC(PayOrderId);
    		checkPay(entity, activity);
    	}
    };
	/**
	 * 查询支付结果
	 */
	public static void QueryPayState(Activity activity){
		// Polling is skipped when no order is pending. Each call with a pending order queues
		// another delayed check, so repeated calls cause repeated checkPay requests.
		if(!OtherUtils.isEmpty(PayOrderId)){
			Message msg = Message.obtain();
	        msg.what = 0;
	        msg.obj = activity;
	        handler.sendMessageDelayed(msg, 2000);
		}
	}
	
	public static void checkPay(byte[] entity,final Activity activity){
		// The server decides the outcome by have_pay: 0 reports a cancel and releases the coupon
		// tied to the order, and any other value reports success and closes the activity.
		HttpUrl.Post("http://api.paysdk.example/api/payinfo/checkpay", new HttpCallBackInterface() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(Encrypt.decode(result));
					if(json.optString("error").equals("0")){
						int have_pay = json.optJSONObject("data").optInt("have_pay");
						if(have_pay == 0){//未支付
							VqsManager.getInstance().getPayListener().PayCancel("");
							// CouponFailure receives PayOrderId before it is cleared below, so it
							// still holds the checked order at this point.
							CouponManager.CouponFailure(PayOrderId);
						}else{//已支付
							Toast.makeText(activity, "支付状态：成功", Toast.LENGTH_SHORT).show();
							VqsManager.getInstance().getPayListener().PaySuccess("success");
							// After a paid order the coupon list is reloaded instead of marking a
							// single coupon, because the server has already applied it.
							CouponManager.getCouponList();
							activity.finish();
						}
					}else {
						// A non-"0" error is reported as a cancel, not a failure, and the activity
						// stays open.
						VqsManager.getInstance().getPayListener().PayCancel("");
					}
					// Clearing happens only after a parsed reply. On a JSONException the order
					// stays set, so a later QueryPayState checks it again.
					PayOrderId = "";
				} catch (JSONException e) {
					VqsManager.getInstance().getPayListener().PayCancel("");
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(String errorID) {
				// On a transport failure the order is dropped, so the payment is not retried by
				// later polls.
				PayOrderId = "";
				VqsManager.getInstance().getPayListener().PayCancel("");
			}
		}, entity);
	}
	/**
	 * 查询会员额度
	 */
	public static void IsXianE(final HttpCallBackInterface callBackInterface){
		// The quota query is keyed by member id, game id and player id, all taken from the current
		// login and device state.
		byte[] entity = Encrypt.bytesWithABC(
				LoginManager.getInstance().getUserInfo().getMemberid(),
				DeviceUtils.gameid,
				LoginManager.getInstance().getUserInfo().getPlayerid());
		HttpUrl.Post("http://api.paysdk.example/api/user/memberMoney",new HttpCallBackInterface() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(Encrypt.decode(result));
					if (json.optString("error").equals("0")) {
						JSONObject data = json.optJSONObject("data");
						// On success the caller gets the data object as a JSON string. An error
						// other than "0", a parse failure or a network failure all reach the
						// caller as onFailure with an empty id.
						callBackInterface.onSuccess(data.toString());
					}else {
						callBackInterface.onFailure("");
					}
				} catch (Exception e) {
					callBackInterface.onFailure("");
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(String errorID) {
				callBackInterface.onFailure("");
			}
		},entity);
	}
}
