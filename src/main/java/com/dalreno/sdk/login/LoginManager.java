/*
 * A lazily created singleton that holds the current UserInfo, the login listener and one instance
 * of each login-related dialog, and chooses at startup how the player gets signed in. init must
 * run first: it stores the activity and listener and builds every view that login, autoLogin and
 * SDcardIDLogin then use. On first start login asks the server for an account tied to this device;
 * otherwise it reads cached preferences, and it falls back to IDUtils.getSDcardID. It ends by
 * showing either the auto-login view or the login view with one-key play.
 */
package com.dalreno.sdk.login;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.dalreno.sdk.UserInfo;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpUrl;
import com.dalreno.sdk.http.LoginListener;
import com.dalreno.sdk.login.view.AutoLoginView;
import com.dalreno.sdk.login.view.BindNoticeView;
import com.dalreno.sdk.login.view.BindView;
import com.dalreno.sdk.login.view.CertificationTimeView;
import com.dalreno.sdk.login.view.CertificationView;
import com.dalreno.sdk.login.view.LoadingView;
import com.dalreno.sdk.login.view.LoginView;
import com.dalreno.sdk.login.view.NoticeView;
import com.dalreno.sdk.login.view.RegisterView;
import com.dalreno.sdk.login.view.UpdateView;
import com.dalreno.sdk.utils.DeviceUtils;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.OtherUtils;

import org.json.JSONObject;

public class LoginManager {

	/**
	 * getInstance creates this on first call without any locking.
	 */
	public static LoginManager loginManager;

	public static String TAG = "456TAG";

	/**
	 * Created empty on demand by getUserInfo. login and SDcardIDLogin replace it wholesale with
	 * whatever IDUtils returns, discarding fields set earlier.
	 */
	private UserInfo userinfo;

	// ==========视图===========
	private AutoLoginView autologinView;
	private LoginView loginView; // 登录视图
	private RegisterView registerView; // 注册视图
	private LoadingView loadingView; // 加载框视图
	private BindNoticeView bindnoticeView; // 绑定通知视图
	private NoticeView noticeView; // 公告视图
	private BindView bindView; // 绑定视图
	private UpdateView updateView; // 更新视图
	private CertificationView certificationView; // 实名制认证
	private CertificationTimeView certificationTimeView; // 实名制认证计时
	// ========数据====

	private Activity activity;
	/**
	 * Handed to LoginView and AutoLoginView when they are built, so init sets it before initView
	 * runs.
	 */
	private LoginListener loginListener;

	public void setUserInfo(String username, String pw) {
		getUserInfo().setUsername(username);
		getUserInfo().setPassword(pw);
	}

	public UserInfo getUserInfo() {
		// A fresh UserInfo is made when the field is unset, so LoginFunc can write into it before
		// any login has run.
		if (OtherUtils.isEmpty(userinfo)) {
			userinfo = new UserInfo();
		}
		return userinfo;
	}

	// ===== 默认账号密碼=====
	public static final String DEFAULT_UNF = "v3_"; // 默认用户名
	public static final String DEFAULT_PW = "vqs123456";
	public static int Code_Time = 60; // 验证码

	public static LoginManager getInstance() {
		if (OtherUtils.isEmpty(loginManager)) {
			return loginManager = new LoginManager();
		} else {
			return loginManager;
		}
	}

	/**
	 * The activity and listener are stored before initView because the view constructors take
	 * them. autoLogin and SDcardIDLogin dereference the views, so init must come before login.
	 */
	public void init(Activity activity, LoginListener loginListener) {
		this.activity = activity;
		this.loginListener = loginListener;
		initView();
	}

	// 获取旧id
	private void getOldId() {
		// Posts device info and game id. On "0" the returned account and pwd are saved through
		// IDUtils and into UserInfo, then the auto-login view opens. Any other code, a parse
		// exception or a network failure falls back to SDcardIDLogin.
		byte[] entity = Encrypt.bytesWithABC(DeviceUtils.getDeviceInfo(activity), DeviceUtils.gameid);
		HttpUrl.Post("http://sdk-api.example/checkdevice", new HttpCallBackInterface() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(Encrypt.decode(result));
					if (json.getString("error").equals("0")) {
						JSONObject data = json.getJSONObject("data");
						String account = data.getString("account");
						String pwd = data.getString("pwd");
						IDUtils.setUserID(account, pwd); // 保存账号密碼
						setUserInfo(account, pwd);
						autoLogin(); // 自动登录
					} else {
						SDcardIDLogin();
					}
				} catch (Exception e) {
					SDcardIDLogin();
				}
			}

			@Override
			public void onFailure(String errorID) {
				SDcardIDLogin();
			}
		}, entity);
	}

	// 登录逻辑
	public void login() {
		if (OtherUtils.isAppFirstStart()) { // 第一次启动获取账号
			Log.e(TAG, "第一次启动");
			getOldId();
		} else {
			Log.e(TAG, "多次启动");
			// The cached account, when present, skips the server check and goes straight to the
			// auto-login view.
			getInstance().userinfo = IDUtils.getNativeID(); // 获取账号缓存信息
			if (OtherUtils.isEmpty(getInstance().userinfo)) { // 判断缓存是否为空
				Log.e(TAG, "无偏好信息");
				SDcardIDLogin(); // 本地登录
			} else {
				Log.e(TAG, "有偏好信息");
				autoLogin(); // 自动登录
			}
		}

	}

	private void SDcardIDLogin() {
		getInstance().userinfo = IDUtils.getSDcardID(); // 获取本地账号信息
		if (OtherUtils.isEmpty(getInstance().userinfo)) { // 判断本地是否有账号
			Log.e(TAG, "无账号 显示登录页面");
			// The one-key play option is enabled before the login view is shown, since no saved
			// account exists.
			loginView.showOnekeyplay(); // 一键游戏
			loginView.show(); // 登录
		} else {
			Log.e(TAG, "有账号 自动登录");
			autoLogin();
		}
	}

	public CertificationTimeView getCertificationTimeView() {
		return certificationTimeView;
	}

	public void setCertificationTimeView(CertificationTimeView certificationTimeView) {
		this.certificationTimeView = certificationTimeView;
	}

	public CertificationView getCertificationView() {
		return certificationView;
	}

	public void setCertificationView(CertificationView certificationView) {
		this.certificationView = certificationView;
	}

	public AutoLoginView getAutoLoginView() {
		return autologinView;
	}

	public NoticeView getNoticeView() {
		return noticeView;
	}

	public BindNoticeView getBindNoticeView() {
		return bindnoticeView;
	}

	public BindView getBindView() {
		return bindView;
	}

	public LoadingView getLoadingView() {
		return loadingView;
	}

	public RegisterView getRegisterView() {
		return registerView;
	}

	public UpdateView getUpdateView() {
		return updateView;
	}

	public LoginView getLoginView() {
		return loginView;
	}

	// ===自动登录====
	private void autoLogin() {
		// Needs a non-null userinfo. Each caller either checked it just before or filled it
		// through getUserInfo.
		autologinView.setUserID(getInstance().userinfo.getUsername());
		autologinView.show();
	}

	// 初始化view
	private void initView() {
		// Every view is built up front from the same activity, and each getter returns null until
		// this has run.
		initLoginView();
		initAutologinView();
		initLoadingView();
		initRegisterView();
		initBindView();
		initBindNoticeView();
		initNoticeView();
		initUpdateView();
		initCertificationView();
		initCertificationTimeView();
	}

	// ===初始化实名制认证计时界面
	private void initCertificationTimeView() {
		certificationTimeView = new CertificationTimeView(activity);
	}

	// ===初始化实名制认证界面
	private void initCertificationView() {
		certificationView = new CertificationView(activity);
	}

	// ===初始化更新界面
	private void initUpdateView() {
		updateView = new UpdateView(activity);
	}

	// ===初始化登录后直接显示的公告界面=====
	private void initNoticeView() {
		noticeView = new NoticeView(activity);
	}

	// 初始化加载框
	private void initLoadingView() {
		loadingView = new LoadingView(activity);
	}

	// 初始化注册界面
	private void initRegisterView() {
		// Clicks on the register view's own control returned by getRegister switch back to the
		// login view.
		registerView = new RegisterView(activity, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (OtherUtils.isclicked(v, registerView.getRegister())) {
					loginView.show();
					registerView.cancel();
				}
			}
		});
	}

	private void initAutologinView() {
		autologinView = new AutoLoginView(activity, loginListener);
	}

	private void initLoginView() {
		loginView = new LoginView(activity, loginListener);
	}

	private void initBindNoticeView() {
		bindnoticeView = new BindNoticeView(activity);
	}

	private void initBindView() {
		bindView = new BindView(activity);
	}
}
