/*
 * Acts as the SDK's single entry point for the host game. init stores the host activity and pay
 * listener, sets up preferences, login, device ids, the floating window and the hybrid payment
 * module, then asks the server for a newer version and prepares the play-time reporting thread.
 * Later calls read the activity and the logged-in UserInfo held by init and LoginManager, so init
 * must run first. Every server call posts a body built by Encrypt.bytesWithABC to a fixed URL, and
 * replies that are read go through Encrypt.decode before JSON parsing.
 */
package com.dalreno.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.dalreno.sdk.floatwindow.ACTFloat;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpUrl;
import com.dalreno.sdk.http.LogOutListener;
import com.dalreno.sdk.http.LoginListener;
import com.dalreno.sdk.http.PayListener;
import com.dalreno.sdk.http.PlayerCallBackInterface;
import com.dalreno.sdk.hybrid.HybridHttp;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.pay.PayActivity;
import com.dalreno.sdk.pay.PayFunc;
import com.dalreno.sdk.utils.DeviceUtils;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.SharedPreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VqsManager {

	public static VqsManager vqsManager;
	public static String PAY_STYLE_WX = PayFunc.PAY_STYLE_WX_WEB;
	public static String PAY_STYLE_ZFB = PayFunc.PAY_STYLE_ZFB_WEB;
	private Activity activity;
	private LogOutListener logoutListener;
	public void setLogOutListerner(LogOutListener logoutListener) {
		this.logoutListener = logoutListener;
	}
	/**
	 * Does nothing, not even closing the floating window, unless a listener was set with
	 * setLogOutListerner. Otherwise it reports "success" to the listener and then cancels the
	 * window.
	 */
	public void LogOut() {
		if (!OtherUtils.isEmpty(logoutListener)) {
			logoutListener.LogOut("success");
			ACTFloat.getInstance().cancel();
		}
	}
	/**
	 * Creates the instance on the first call and keeps it in the static field, so the reporting
	 * thread's flag checks and all other callers share that one object.
	 */
	public static VqsManager getInstance() {
		if (OtherUtils.isEmpty(vqsManager)) {
			vqsManager = new VqsManager();
		}
		return vqsManager;
	}

	public Activity getActivity() {
		return activity;
	}

	public PayListener getPayListener() {
		return payListener;
	}
	private PayListener payListener;
	
	public LogOutListener getLogOutListener() {
		return logoutListener;
	}

	public void init(Activity activity,
					 LoginListener loginListener,
					 PayListener payListener) {
		this.activity = activity;
		this.payListener = payListener;
		// 初始化共享参数存储文件
		SharedPreferencesUtils.initSharedPreferences(activity);
		// 初始化登录模块
		LoginManager.getInstance().init(activity, loginListener);
		// 初始化game_id
		DeviceUtils.getGameAndAppId(activity);
		// 初始化悬浮窗
		ACTFloat.getInstance().init(activity);
		// 初始化兑换平台
		HybridHttp.payInit(activity);

		// Sent after the init steps above because the request body uses DeviceUtils.gameid, which
		// the game_id step prepares.
		Update();
		// Only builds the reporting thread. It does not start until startCertificationTime is
		// called, so that method has nothing to start before init.
		initThread();
	}

	private Thread certificationTimeThread;
	/**
	 * The reporting thread reads this before each sleep and again after it. Setting it to false
	 * therefore skips the pending report and ends the loop.
	 */
	public boolean certificationTimeRunning = false;

	private void initThread(){

		// reports play time to the server every five minutes while running
		certificationTimeThread = new Thread(){
			@Override
			public void run() {
				super.run();
				try {
					while (VqsManager.getInstance().certificationTimeRunning){

						// 1000 * 60 * 5 = 300000 ms. The first report comes only after this first
						// wait, not at start.
						sleep(1000 * 60 * 5);

						if (VqsManager.getInstance().certificationTimeRunning){
							setCertificationTime();
						}
					}
				} catch (Exception e) {
					// Any exception, including an interrupt during sleep, ends the loop, and it is
					// not resumed.
					e.printStackTrace();
				}
			}
		};

	}

	private void Update() {

		String channel;

		if (!OtherUtils.isEmpty(HybridHttp.CHANNEL)) {
			channel = HybridHttp.CHANNEL;
		}else {
			channel = DeviceUtils.channel;
		}

		byte[] entity = Encrypt.bytesWithABC(DeviceUtils.gameid, channel, DeviceUtils.getAppVersionName(activity));
		Log.e("UpdateUpdateUpdate", "gameid:"+DeviceUtils.gameid+"  channel:"+channel+"  VersionName:"+DeviceUtils.getAppVersionName(activity));
		HttpUrl.Post("http://api.gamesdk.example/version", new HttpCallBackInterface() {
			@Override
			public void onSuccess(String json) {

				try {
					String decode = Encrypt.decode(json);
					JSONObject obj = new JSONObject(decode);
					String error = obj.getString("error");
					Log.e("UpdateUpdateUpdate", "json:"+obj.toString());
					if (!OtherUtils.isEmpty(error)) {
						JSONObject data = obj.getJSONObject("data");
						String version = data.getString("version");
						String title = data.getString("title");
						String url = data.getString("url");
						// The prompt is shown only when version, title and url are all non-empty.
						// A missing key throws in getString and is caught below, so no prompt
						// appears.
						if (!OtherUtils.isEmpty(version) && !OtherUtils.isEmpty(title) && !OtherUtils.isEmpty(url)) {
							LoginManager.getInstance().getUpdateView().show(title, version, url);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};

			// A failed version request is ignored and no prompt is shown.
			@Override
			public void onFailure(String failure) {

			}
		}, entity);
	}

	public void login() {

		LoginManager.getInstance().login();

	}

	/**
	 * Checks for a member id (login) first, then the game's order id, showing a toast and stopping
	 * at the first failure. Otherwise it opens PayActivity with money, order id and custom
	 * parameter as extras.
	 */
	public void Pay(String money, String productname, String paygameorder,String customparameter) {

		UserInfo userInfo = LoginManager.getInstance().getUserInfo();
		if (OtherUtils.isEmpty(userInfo.getMemberid())) {
			Toast.makeText(activity, "请先登录才能支付", Toast.LENGTH_SHORT).show();
		}else {
			if (OtherUtils.isEmpty(paygameorder)) {
				Toast.makeText(activity, "订单异常,请重试", Toast.LENGTH_SHORT).show();
			}else {
				Intent intent = new Intent(activity,PayActivity.class);
				intent.putExtra("money", money);
				intent.putExtra("paygameorder", paygameorder);
				intent.putExtra("customparameter", customparameter);
				activity.startActivity(intent);
			}
		}

	}

	/**
	 * cb gets onSuccess only when the decoded reply has error "0". A different error, a network
	 * failure, or any exception, such as a missing data object, ends in cb.onFailure with an empty
	 * message.
	 */
	public void getGameInfo(final PlayerCallBackInterface cb) {
		UserInfo userInfo = LoginManager.getInstance().getUserInfo();

		byte[] bytesWithABC = Encrypt.bytesWithABC(userInfo.getPlayerid());
		HttpUrl.Post("http://api.gamesdk.example/api/account/player_game_info",
				new HttpCallBackInterface() {
					@Override
					public void onSuccess(String json) {
						String decodeJson;
						try {
							decodeJson = Encrypt.decode(json);
							JSONObject obj = new JSONObject(decodeJson);
							String error = obj.optString("error");
							if (error.equals("0")) {
								JSONObject data = obj.optJSONObject("data");

								String game = data.optString("game");
								String game_player = data.optString("game_player");
								String game_player_faction = data.optString("game_player_faction");
								String game_player_gold = data.optString("game_player_gold");
								String game_player_grade = data.optString("game_player_grade");
								String game_player_name = data.optString("game_player_name");
								String game_player_vip = data.optString("game_player_vip");
								String player_id = data.optString("player_id");
								String service = data.optString("service");
								cb.onSuccess(player_id, game_player_name, game_player, game_player_grade, game_player_faction, game_player_gold, game_player_vip, game, service);
							} else {
								cb.onFailure("");
							}
						} catch (Exception e) {
							cb.onFailure("");
						}

					};

					@Override
					public void onFailure(String str) {
						cb.onFailure("");
					}
				}, bytesWithABC);
	}

	/**
	 * Sends the logged-in player id first, followed by the nine given values in parameter order.
	 * The reply and any failure are ignored.
	 */
	public void setGameInfo(String playerid, String nickname, String profession, String lvl, String gang,
			String diamonds, String viplvl, String gamename, String servicename) {

		byte[] bts = Encrypt.bytesWithABC(LoginManager.getInstance().getUserInfo().getPlayerid(), playerid, nickname,
				profession, lvl, gang, diamonds, viplvl, gamename, servicename);
		HttpUrl.Post("http://api.gamesdk.example/game_gather", new HttpCallBackInterface() {

			@Override
			public void onSuccess(String str) {

			}

			@Override
			public void onFailure(String str) {

			}
		}, bts);
	}

	/**
	 * These lifecycle forwards pass the activity stored by init to HybridHttp.
	 */
	public void onResume(){
		HybridHttp.onResume(activity);
	}

	public void onPause(){
		HybridHttp.onPause(activity);
	}

	public void onStop(){
		HybridHttp.onStop(activity);
	}

	public void onDestroy(){
		HybridHttp.onDestroy(activity);
		ACTFloat.getInstance().remove();
	}

	public void startCertificationTime(){

		certificationTimeRunning = true;

		// Starts the thread only while it is still in state NEW, so repeated calls start it once.
		// After the loop has ended, a call only sets the flag.
		if (!OtherUtils.isEmpty(certificationTimeThread) && certificationTimeThread.getState() == Thread.State.NEW){
			certificationTimeThread.start();
		}
	}

	/**
	 * Static so the reporting thread can call it. It reads the member id from LoginManager's
	 * UserInfo at each call, so every report carries the member id held at that moment.
	 */
	public static void setCertificationTime(){

		Log.e("VqsManager", "setCertificationTime");
		byte[] entity = Encrypt.bytesWithABC(LoginManager.getInstance().getUserInfo().getMemberid(), DeviceUtils.gameid, "300");
		HttpUrl.Post("http://api.gamesdk.example/api/user/membertime", new HttpCallBackInterface() {
			@Override
			public void onSuccess(String s) {

				try {
					JSONObject decode = new JSONObject(Encrypt.decode(s));
					String error = decode.optString("error");
					if (error.equals("0")){
						JSONObject data = decode.optJSONObject("data");
						// have_chaoshi defaults to -1 when absent, so only an explicit 1 opens the
						// certification-time view. Replies with any other error are dropped.
						int have_chaoshi = data.optInt("have_chaoshi", -1);
						if (have_chaoshi == 1){
							LoginManager.getInstance().getCertificationTimeView().show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String s) {
				Log.e("VqsManager", "MEMBERTIME onfailure");
			}
		}, entity);

	}

}
