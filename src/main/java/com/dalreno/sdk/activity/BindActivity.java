/*
 * Lets a logged-in user attach a phone number to the account and set a new password; an account
 * for which IDUtils.isAutoUser is true must also pick a new username. onCreate finds the views,
 * hands the phone field and code controls to SendSMSUtils, and decides whether the username row is
 * needed. Typing in the username field is debounced through handler, and the reply from
 * LoginFunc.checkAccount sets username_userable. The bind button checks the inputs and that flag,
 * then bind posts everything to the server. On success, bind updates the shared UserInfo and the
 * saved ID entry so the rest of the SDK sees the new phone, password and username.
 */
package com.dalreno.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalreno.sdk.ErrorUtils;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpUrl;
import com.dalreno.sdk.login.LoginFunc;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.Md5Util;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.SendSMSUtils;
import com.dalreno.sdk.utils.SharedPreferencesUtils;
import com.dalreno.sdk.utils.ViewUtils;

import org.json.JSONObject;

public class BindActivity extends Activity{

	private TextView vqs_bind_activity_userid_tv;
	private EditText vqs_bind_activity_phonenumber_et;
	private EditText vqs_bind_activity_code_et;
	private ImageView vqs_bind_activity_getcode_unclicked_iv;
	private ImageView vqs_bind_activity_getcode_clicked_iv;
	private TextView vqs_bind_activity_code_time_tv;
	private TextView vqs_bind_activity_bind_tv;
	private TextView vqs_bind_activity_back_tv;
	private EditText vqs_bind_activity_password_et;
	private LinearLayout vqs_bind_activity_username_ll;
	private EditText vqs_bind_activity_username_et;
	private TextView vqs_bind_activity_username_userable_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewUtils.getIdByName(this, "layout", "vqs_bind_activity"));
		// initView must run before sendSMS and checkUser because both use the view fields it
		// fills.
		initView();
		sendSMS();
		checkUser();
	}

	/**
	 * Gate for the bind button: true means the username rule is met. checkUser and each
	 * availability result overwrite it.
	 */
	private boolean username_userable = true;

	private void checkUser() {
		// When IDUtils.isAutoUser is true, the row is shown and binding stays blocked until a
		// check marks a name available. Other accounts never see the row and skip this rule.
		if (IDUtils.isAutoUser()) {
			vqs_bind_activity_username_ll.setVisibility(View.VISIBLE);
			username_userable = false;
		}
		else {
			vqs_bind_activity_username_ll.setVisibility(View.GONE);
			username_userable = true;
		}
	}

	private void initView() {
		vqs_bind_activity_userid_tv = (TextView) ViewUtils.find(this, "id", "vqs_bind_activity_userid_tv");
		vqs_bind_activity_phonenumber_et = (EditText) ViewUtils.find(this, "id", "vqs_bind_activity_phonenumber_et");
		vqs_bind_activity_code_et = (EditText) ViewUtils.find(this, "id", "vqs_bind_activity_code_et");
		vqs_bind_activity_password_et = (EditText) ViewUtils.find(this, "id", "vqs_bind_activity_password_et");
		vqs_bind_activity_getcode_unclicked_iv = (ImageView) ViewUtils.find(this, "id", "vqs_bind_activity_getcode_unclicked_iv");
		vqs_bind_activity_getcode_clicked_iv = (ImageView) ViewUtils.find(this, "id", "vqs_bind_activity_getcode_clicked_iv");
		vqs_bind_activity_code_time_tv = (TextView) ViewUtils.find(this, "id", "vqs_bind_activity_code_time_tv");
		vqs_bind_activity_bind_tv = (TextView) ViewUtils.find(this, "id", "vqs_bind_activity_bind_tv");
		vqs_bind_activity_back_tv = (TextView) ViewUtils.find(this, "id", "vqs_bind_activity_back_tv");

		vqs_bind_activity_username_ll = (LinearLayout) ViewUtils.find(this, "id", "vqs_bind_activity_username_ll");
		vqs_bind_activity_username_et = (EditText) ViewUtils.find(this, "id", "vqs_bind_activity_username_et");
		vqs_bind_activity_username_userable_tv = (TextView) ViewUtils.find(this, "id", "vqs_bind_activity_username_userable_tv");

		vqs_bind_activity_userid_tv.setText("账号:" + LoginManager.getInstance().getUserInfo().getUsername());
		
		vqs_bind_activity_back_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		vqs_bind_activity_bind_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String phonenumber = vqs_bind_activity_phonenumber_et.getText().toString();
				String code = vqs_bind_activity_code_et.getText().toString();
				String new_pw = vqs_bind_activity_password_et.getText().toString();
				// Only the username is trimmed; phone, code and password go to the server as
				// typed.
				String newUsername = vqs_bind_activity_username_et.getText().toString().trim();
				if (OtherUtils.isEmpty(phonenumber)) {
					Toast.makeText(BindActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
				}else {
					if (OtherUtils.isEmpty(code)) {
						Toast.makeText(BindActivity.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
					}else {
						if (OtherUtils.isEmpty(new_pw)) {
							Toast.makeText(BindActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
						}else {
							// Six characters is the minimum: "12345" is refused and "123456"
							// passes.
							if (new_pw.length() < 6) {
								Toast.makeText(BindActivity.this, "密码不能少于6位", Toast.LENGTH_SHORT).show();
							}else {
								if (!username_userable) {
									Toast.makeText(BindActivity.this, "账号不可用,请更换账号", Toast.LENGTH_SHORT).show();
								}else {
									// Passes the password both MD5-hashed by Md5Util and as typed,
									// and bind sends both.
									bind(phonenumber,code,Md5Util.md5(new_pw),new_pw,newUsername);
								}
							}
						}
					}
				}
			}
		});

		vqs_bind_activity_username_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// debounce the availability check until typing pauses
				handler.removeMessages(0);
				Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = s.toString();
				// Each change replaces the pending message. If keystrokes come 300 ms apart, no
				// check runs until 800 ms after the last one.
				handler.sendMessageDelayed(msg, 800);
			}
		});
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			String obj = (String) msg.obj;
			// Blank input clears the label and blocks binding until a name is entered and
			// accepted.
			if (!OtherUtils.isEmpty(obj.trim())){
				// Length is measured before trimming: "abcd" is sent to LoginFunc.checkAccount,
				// while "abc" is marked unavailable with no request.
				if (obj.length()>=4){
					String username = obj.trim();
					// The server decides availability: onSuccess marks the name usable and
					// onFailure marks it taken.
					LoginFunc.checkAccount(username, new HttpCallBackInterface() {
						@Override
						public void onSuccess(String s) {
							vqs_bind_activity_username_userable_tv.setTextColor(Color.GREEN);
							vqs_bind_activity_username_userable_tv.setText("可用");
							username_userable = true;
						}

						@Override
						public void onFailure(String s) {
							vqs_bind_activity_username_userable_tv.setTextColor(Color.RED);
							vqs_bind_activity_username_userable_tv.setText("不可用");
							username_userable = false;
						}
					});
				}else {
					vqs_bind_activity_username_userable_tv.setTextColor(Color.RED);
					vqs_bind_activity_username_userable_tv.setText("不可用");
					username_userable = false;
				}
			}else {
				vqs_bind_activity_username_userable_tv.setText("");
				username_userable = false;
			}
		}
	};

	private void sendSMS() {
		// Passes the views SendSMSUtils needs to read the phone number and to show the countdown
		// and the two get-code icons.
		SendSMSUtils.init(this,
				vqs_bind_activity_phonenumber_et,
				vqs_bind_activity_code_time_tv,
				vqs_bind_activity_getcode_unclicked_iv,
				vqs_bind_activity_getcode_clicked_iv,
				"2");
	}

	private void bind(final String phonenumber, String code, final String new_pw_md5, String new_pw, final String newUsername) {
		// The message id is read from shared preferences under LoginFunc.MSGID_SP at the moment
		// bind runs. The current password stored in UserInfo is sent alongside it.
		String msgid = SharedPreferencesUtils.getStringDate(LoginFunc.MSGID_SP);
		byte[] entity;
		// With no new username the body has seven fields. Otherwise the username is appended as an
		// eighth, so the positions of the earlier fields stay the same.
		if (OtherUtils.isEmpty(newUsername)){
			entity = Encrypt.bytesWithABC(LoginManager.getInstance().getUserInfo().getMemberid(), phonenumber, code, LoginManager.getInstance().getUserInfo().getPassword(), msgid, new_pw_md5, new_pw);
		}else {
			entity = Encrypt.bytesWithABC(LoginManager.getInstance().getUserInfo().getMemberid(), phonenumber, code, LoginManager.getInstance().getUserInfo().getPassword(), msgid, new_pw_md5, new_pw, newUsername);
		}
		HttpUrl.Post("http://api.gamesdk.example/bindingmobile",
				new HttpCallBackInterface() {

					@Override
					public void onSuccess(String s) {
						try {

							JSONObject json = new JSONObject(Encrypt.decode(s));
							String error = json.getString("error");
							if (!OtherUtils.isEmpty(error) && error.equals("0")) {
								Toast.makeText(BindActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
								// finish only schedules the close, so the UserInfo updates below
								// still run.
								finish();
								LoginManager.getInstance().getUserInfo().setPhonenumber(phonenumber);
								LoginManager.getInstance().getUserInfo().setIsbind("1");
								// The MD5 form is kept as the password, which is what the next
								// bind sends as the current password.
								LoginManager.getInstance().getUserInfo().setPassword(new_pw_md5);
								if (!OtherUtils.isEmpty(newUsername)){
									// Deleting before setUsername removes the old name's entry. If
									// the order were reversed, the old entry would stay.
									IDUtils.deleteID(LoginManager.getInstance().getUserInfo().getUsername());
									LoginManager.getInstance().getUserInfo().setUsername(newUsername);
								}
								// Saves the current username with the MD5 password, whether or not
								// the name changed.
								IDUtils.setUserID(LoginManager.getInstance().getUserInfo().getUsername(), new_pw_md5);
							}else {
								// Server errors show the reply's msg. A parse error shows an empty
								// message, and a network failure passes "404".
								String msg = json.getString("msg");
								ErrorUtils.Error(BindActivity.this, msg);
							}
						} catch (Exception e) {
							e.printStackTrace();
							ErrorUtils.Error(BindActivity.this, "");
						}
					}

					@Override
					public void onFailure(String s) {
						ErrorUtils.Error(BindActivity.this, "404");
					}
				},
				entity);
	}
}
