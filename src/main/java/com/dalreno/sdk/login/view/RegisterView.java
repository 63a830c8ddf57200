/*
 * Builds the registration dialog with two tabs, phone plus SMS code or username plus password,
 * which share one register button. switchTab changes which form is visible and records the choice
 * in isphone. The register button reads isphone to choose phoneRegister or idRegister. Each path
 * checks its fields and hands them to LoginFunc. The back link uses the caller's listener, and the
 * caller can also reach that link through getRegister.
 */
package com.dalreno.sdk.login.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalreno.sdk.login.LoginFunc;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.DialogUtils;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.SendSMSUtils;
import com.dalreno.sdk.utils.SharedPreferencesUtils;
import com.dalreno.sdk.utils.ViewUtils;

public class RegisterView {

	private Activity activity;
	/**
	 * Supplied by the caller and attached only to the back link, so the caller decides what going
	 * back does.
	 */
	private OnClickListener listener;
	private View register_view;
	private Dialog registerdialog;
	private TextView vqs_register_back_tv, vqs_register_phone_tab_tv, vqs_register_account_tab_tv;
	private LinearLayout vqs_register_phone_ll, vqs_register_account_ll;
	private EditText vqs_register_phonenumber_et, vqs_register_code_et, vqs_register_phone_pw_et;
	private EditText vqs_register_username_et, vqs_register_account_pw_et;
	private ImageView vqs_register_getcode_unclicked_img, vqs_register_getcode_clicked_img;
	private TextView vqs_register_code_time_tv, vqs_register_register_tv;
	/**
	 * Starts true, so the register button takes the phone path until the account tab is tapped;
	 * only switchTab changes it.
	 */
	private boolean isphone = true; // 手机注册 / 账号注册

	public RegisterView(Activity activity, OnClickListener listener) {
		this.activity = activity;
		this.listener = listener;
		initView();
	}

	public void show() {
		registerdialog.show();
		// SendSMSUtils is set up again on every show, not once in initView. The "1" is passed
		// through in the same position where ForgetPWActivity passes "3".
		SendSMSUtils.init(activity, vqs_register_phonenumber_et, vqs_register_code_time_tv,
				vqs_register_getcode_unclicked_img, vqs_register_getcode_clicked_img, "1");
	}

	public void cancel() {
		registerdialog.cancel();
	}

	/** 返回登录 */
	public View getRegister() {
		// Returns the back link, the view that carries the caller's listener, so the caller can
		// compare against it in that listener's onClick.
		return vqs_register_back_tv;
	}

	private void switchTab(boolean phone) {
		isphone = phone;
		// Exactly one of the two forms is visible after each call.
		vqs_register_phone_ll.setVisibility(phone ? View.VISIBLE : View.GONE);
		vqs_register_account_ll.setVisibility(phone ? View.GONE : View.VISIBLE);
	}

	private void initView() {
		register_view = View.inflate(activity,
				ViewUtils.getIdByName(activity, "layout", "vqs_register_layout"), null);
		vqs_register_back_tv = (TextView) ViewUtils.find(register_view, "id", "vqs_register_back_tv");
		vqs_register_phone_tab_tv = (TextView) ViewUtils.find(register_view, "id", "vqs_register_phone_tab_tv");
		vqs_register_account_tab_tv = (TextView) ViewUtils.find(register_view, "id", "vqs_register_account_tab_tv");
		vqs_register_phone_ll = (LinearLayout) ViewUtils.find(register_view, "id", "vqs_register_phone_ll");
		vqs_register_account_ll = (LinearLayout) ViewUtils.find(register_view, "id", "vqs_register_account_ll");
		vqs_register_phonenumber_et = (EditText) ViewUtils.find(register_view, "id", "vqs_register_phonenumber_et");
		vqs_register_code_et = (EditText) ViewUtils.find(register_view, "id", "vqs_register_code_et");
		vqs_register_phone_pw_et = (EditText) ViewUtils.find(register_view, "id", "vqs_register_phone_pw_et");
		vqs_register_username_et = (EditText) ViewUtils.find(register_view, "id", "vqs_register_username_et");
		vqs_register_account_pw_et = (EditText) ViewUtils.find(register_view, "id", "vqs_register_account_pw_et");
		vqs_register_getcode_unclicked_img = (ImageView) ViewUtils.find(register_view, "id",
				"vqs_register_getcode_unclicked_img");
		vqs_register_getcode_clicked_img = (ImageView) ViewUtils.find(register_view, "id",
				"vqs_register_getcode_clicked_img");
		vqs_register_code_time_tv = (TextView) ViewUtils.find(register_view, "id", "vqs_register_code_time_tv");
		vqs_register_register_tv = (TextView) ViewUtils.find(register_view, "id", "vqs_register_register_tv");

		vqs_register_back_tv.setOnClickListener(listener);
		vqs_register_phone_tab_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switchTab(true);
			}
		});
		vqs_register_account_tab_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switchTab(false);
			}
		});
		// isphone is read at click time, so the tab selected last decides the path.
		vqs_register_register_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isphone) {
					phoneRegister();
				} else {
					idRegister();
				}
			}
		});
		registerdialog = DialogUtils.build(activity, register_view, false);
	}

	private void phoneRegister() {
		String phonenumber = vqs_register_phonenumber_et.getText().toString();
		String code = vqs_register_code_et.getText().toString();
		String pw = vqs_register_phone_pw_et.getText().toString();
		// Checks stop at the first failure. The length check counts the raw text, so 5 characters
		// fail and 6 pass.
		if (OtherUtils.isEmpty(phonenumber)) {
			Toast.makeText(activity, "手机号不能为空!", Toast.LENGTH_SHORT).show();
		} else if (OtherUtils.isEmpty(code)) {
			Toast.makeText(activity, "验证码不能为空!", Toast.LENGTH_SHORT).show();
		} else if (OtherUtils.isEmpty(pw)) {
			Toast.makeText(activity, "密码不能为空!", Toast.LENGTH_SHORT).show();
		} else if (pw.length() < 6) {
			Toast.makeText(activity, "密码不能少于6位", Toast.LENGTH_SHORT).show();
		} else {
			// Only the phone path shows the shared loading view; idRegister calls
			// LoginFunc.IDRegister without it.
			LoginManager.getInstance().getLoadingView().show(); // 加载框
			// The typed password goes to LoginFunc unhashed, together with the msgid stored under
			// LoginFunc.MSGID_SP.
			LoginFunc.PhoneRegister(activity, phonenumber, code, pw,
					SharedPreferencesUtils.getStringDate(LoginFunc.MSGID_SP));
		}
	}

	private void idRegister() {
		String userid = vqs_register_username_et.getText().toString();
		String pw = vqs_register_account_pw_et.getText().toString();
		// The same ordered checks as phoneRegister without the code field, including the
		// 6-character minimum.
		if (OtherUtils.isEmpty(userid)) {
			Toast.makeText(activity, "用户名不能为空!", Toast.LENGTH_SHORT).show();
		} else if (OtherUtils.isEmpty(pw)) {
			Toast.makeText(activity, "密码不能为空!", Toast.LENGTH_SHORT).show();
		} else if (pw.length() < 6) {
			Toast.makeText(activity, "密码不能少于6位", Toast.LENGTH_SHORT).show();
		} else {
			LoginFunc.IDRegister(activity, userid, pw);
		}
	}
}
