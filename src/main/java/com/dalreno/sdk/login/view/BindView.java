package com.dalreno.sdk.login.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.dalreno.sdk.utils.DialogUtils;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.Md5Util;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.SendSMSUtils;
import com.dalreno.sdk.utils.SharedPreferencesUtils;
import com.dalreno.sdk.utils.ViewUtils;

import org.json.JSONObject;

public class BindView {

	private View bind_view;
	private Dialog binddialog;
	private TextView vqs_bind_userid_tv;
	private EditText vqs_bind_phonenumber_et;
	private EditText vqs_bind_code_et;
	private EditText vqs_bind_pw_et;
	private TextView vqs_bind_code_time_tv;
	private TextView vqs_bind_bind_tv;
	private ImageView vqs_bind_getcode_unclicked_img;
	private ImageView vqs_bind_getcode_clicked_img;
	private ImageView vqs_bind_back_img;
	private LinearLayout vqs_bind_layout_username_ll;
	private TextView vqs_bind_layout_username_userable_tv;
	private EditText vqs_bind_layout_username_et;
	/**
	 * Gate read by the bind button. checkUser, both username-check callbacks and the handler all
	 * overwrite it, so it holds whatever ran last.
	 */
	private boolean username_userable = true;
	private Activity activity;

	public BindView(Activity activity) {
		this.activity = activity;
		initView();
	}

	/**
	 * Hands the phone field, the countdown label and both code-button images to SendSMSUtils,
	 * which drives the code request and its countdown. It is called on every show.
	 */
	private void sendSMS() {
		SendSMSUtils.init(activity, vqs_bind_phonenumber_et, vqs_bind_code_time_tv,
				vqs_bind_getcode_unclicked_img, vqs_bind_getcode_clicked_img, "2");
	}

	public void show() {
		binddialog.show();
		// Clearing the username field fires its watcher, which marks the name unavailable and
		// queues a handler message. checkUser runs afterwards, so the flag ends up set by user
		// type, and the queued message later sets the same value.
		setText();
		sendSMS();
		checkUser();
	}

	/**
	 * Auto users get the username row and stay blocked until a name checks as available. Other
	 * users never see the row and may bind at once.
	 */
	private void checkUser() {
		if (IDUtils.isAutoUser()) {
			vqs_bind_layout_username_ll.setVisibility(View.VISIBLE);
			username_userable = false;
		} else {
			vqs_bind_layout_username_ll.setVisibility(View.GONE);
			username_userable = true;
		}
	}

	public void cancel() {
		binddialog.cancel();
	}

	/**
	 * Empties all four inputs so that entries from an earlier opening do not carry over.
	 */
	public void setText() {
		vqs_bind_userid_tv.setText("账号:" + LoginManager.getInstance().getUserInfo().getUsername());
		vqs_bind_phonenumber_et.setText("");
		vqs_bind_code_et.setText("");
		vqs_bind_pw_et.setText("");
		vqs_bind_layout_username_et.setText("");
	}

	private void initView() {
		bind_view = View.inflate(activity,
				ViewUtils.getIdByName(activity, "layout", "vqs_bind_layout"), null);
		vqs_bind_userid_tv = (TextView) ViewUtils.find(bind_view, "id", "vqs_bind_userid_tv");

		vqs_bind_phonenumber_et = (EditText) ViewUtils.find(bind_view, "id",
				"vqs_bind_phonenumber_et");
		vqs_bind_code_et = (EditText) ViewUtils.find(bind_view, "id", "vqs_bind_code_et");
		vqs_bind_pw_et = (EditText) ViewUtils.find(bind_view, "id", "vqs_bind_pw_et");
		vqs_bind_bind_tv = (TextView) ViewUtils.find(bind_view, "id", "vqs_bind_bind_tv");
		vqs_bind_getcode_unclicked_img = (ImageView) ViewUtils.find(bind_view, "id",
				"vqs_bind_getcode_unclicked_img");
		vqs_bind_getcode_clicked_img = (ImageView) ViewUtils.find(bind_view, "id",
				"vqs_bind_getcode_clicked_img");
		vqs_bind_code_time_tv = (TextView) ViewUtils.find(bind_view, "id", "vqs_bind_code_time_tv");
		vqs_bind_back_img = (ImageView) ViewUtils.find(bind_view, "id", "vqs_bind_back_img");

		vqs_bind_layout_username_ll = (LinearLayout) ViewUtils.find(bind_view, "id",
				"vqs_bind_layout_username_ll");
		vqs_bind_layout_username_userable_tv = (TextView) ViewUtils.find(bind_view, "id",
				"vqs_bind_layout_username_userable_tv");
		vqs_bind_layout_username_et = (EditText) ViewUtils.find(bind_view, "id",
				"vqs_bind_layout_username_et");

		// Two checks share this field. onTextChanged queries the server at once for any non-blank
		// text, and afterTextChanged schedules the handler's length-aware check after 800 ms
		// without edits.
		vqs_bind_layout_username_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!OtherUtils.isEmpty(s.toString().trim())) {
					String username = s.toString().trim();
					LoginFunc.checkAccount(username, new HttpCallBackInterface() {

						@Override
						public void onSuccess(String result) {
							vqs_bind_layout_username_userable_tv.setTextColor(Color.GREEN);
							vqs_bind_layout_username_userable_tv.setText("可用");
							username_userable = true;
						}

						@Override
						public void onFailure(String errorID) {
							vqs_bind_layout_username_userable_tv.setTextColor(Color.RED);
							vqs_bind_layout_username_userable_tv.setText("不可用");
							username_userable = false;
						}
					});
				} else {
					vqs_bind_layout_username_userable_tv.setTextColor(Color.RED);
					vqs_bind_layout_username_userable_tv.setText("不可用");
					username_userable = false;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Removing pending what=0 messages debounces typing. If "abcd" is typed quickly,
				// only the message carrying "abcd" reaches the handler, 800 ms after the last key.
				handler.removeMessages(0);
				Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = s.toString();
				handler.sendMessageDelayed(msg, 800); // 发送message
			}
		});

		vqs_bind_bind_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String phonenumber = vqs_bind_phonenumber_et.getText().toString();
				String code = vqs_bind_code_et.getText().toString();
				final String new_pw = vqs_bind_pw_et.getText().toString();
				String newUsername = vqs_bind_layout_username_et.getText().toString().trim();
				// The checks stop at the first failure, in this order: phone, code, password
				// present, password of at least 6 characters ("12345" is refused), then username
				// availability. bind() receives the password both as MD5 and in plain form.
				if (OtherUtils.isEmpty(phonenumber)) {
					Toast.makeText(activity, "手机号不能为空", Toast.LENGTH_SHORT).show();
				} else if (OtherUtils.isEmpty(code)) {
					Toast.makeText(activity, "验证码不能为空", Toast.LENGTH_SHORT).show();
				} else if (OtherUtils.isEmpty(new_pw)) {
					Toast.makeText(activity, "密码不能为空", Toast.LENGTH_SHORT).show();
				} else if (new_pw.length() < 6) {
					Toast.makeText(activity, "密码不能少于6位", Toast.LENGTH_SHORT).show();
				} else if (!username_userable) {
					Toast.makeText(activity, "账号不可用,请更换账号", Toast.LENGTH_SHORT).show();
				} else {
					bind(phonenumber, code, Md5Util.md5(new_pw), new_pw, newUsername);
				}
			}
		});
		vqs_bind_back_img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		binddialog = DialogUtils.build(activity, bind_view, false);
	}

	/**
	 * newUsername arrives trimmed, and the extra field is added to the encrypted body only when it
	 * is non-blank. The body carries the current stored password alongside the new one, plus the
	 * msgid saved under LoginFunc.MSGID_SP.
	 */
	private void bind(final String phonenumber, String code, final String new_pw_md5,
			final String new_pw, final String newUsername) {
		String msgid = SharedPreferencesUtils.getStringDate(LoginFunc.MSGID_SP);
		byte[] entity = null;
		if (OtherUtils.isEmpty(newUsername)) {
			entity = Encrypt.bytesWithABC(LoginManager.getInstance().getUserInfo().getMemberid(),
					phonenumber, code, LoginManager.getInstance().getUserInfo().getPassword(), msgid,
					new_pw_md5, new_pw);
		} else {
			entity = Encrypt.bytesWithABC(LoginManager.getInstance().getUserInfo().getMemberid(),
					phonenumber, code, LoginManager.getInstance().getUserInfo().getPassword(), msgid,
					new_pw_md5, new_pw, newUsername);
		}
		HttpUrl.Post("http://v3.example/bindingmobile", new HttpCallBackInterface() {

			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(Encrypt.decode(result));
					String error = json.getString("error");
					// Only an "error" value of exactly "0" counts as success. Any other value
					// shows the server's "msg" text.
					if (!OtherUtils.isEmpty(error) && error.equals("0")) {
						Toast.makeText(activity, "绑定成功", Toast.LENGTH_SHORT).show();
						LoginManager.getInstance().getUserInfo().setPhonenumber(phonenumber);
						LoginManager.getInstance().getUserInfo().setIsbind("1");
						LoginManager.getInstance().getUserInfo().setPassword(new_pw_md5);
						// deleteID must run while getUsername() still returns the old name, so it
						// has to stay before setUsername.
						if (!OtherUtils.isEmpty(newUsername)) {
							IDUtils.deleteID(LoginManager.getInstance().getUserInfo().getUsername());
							LoginManager.getInstance().getUserInfo().setUsername(newUsername);
						}
						// Saves the ID under the current, possibly renamed, username with the new
						// MD5 password, matching what was just set in memory.
						IDUtils.setUserID(LoginManager.getInstance().getUserInfo().getUsername(),
								new_pw_md5);
						LoginManager.getInstance().getBindView().cancel();
					} else {
						String msg = json.getString("msg");
						ErrorUtils.Error(activity, msg);
					}
				} catch (Exception e) {
					// A decoding failure, a JSON parse failure or a missing key lands here and
					// reports an error with an empty message.
					e.printStackTrace();
					ErrorUtils.Error(activity, "");
				}
			}

			@Override
			public void onFailure(String errorID) {
				// A transport failure is reported with the fixed code "404", whatever errorID
				// holds.
				ErrorUtils.Error(activity, "404");
			}
		}, entity);
	}

	/**
	 * Built in a field initializer, so it exists before the constructor's initView attaches the
	 * watcher that posts to it. With no Looper argument, it delivers on the thread that
	 * constructed BindView.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String s = (String) msg.obj;
			// Length is measured before trimming, so "ab  " passes as 4 characters and is sent as
			// "ab". "abc" is marked unavailable without a request.
			if (!OtherUtils.isEmpty(s.trim())) {
				if (s.length() >= 4) {
					String username = s.trim();
					LoginFunc.checkAccount(username, new HttpCallBackInterface() {

						@Override
						public void onSuccess(String result) {
							vqs_bind_layout_username_userable_tv.setTextColor(Color.GREEN);
							vqs_bind_layout_username_userable_tv.setText("可用");
							username_userable = true;
						}

						@Override
						public void onFailure(String errorID) {
							vqs_bind_layout_username_userable_tv.setTextColor(Color.RED);
							vqs_bind_layout_username_userable_tv.setText("不可用");
							username_userable = false;
						}
					});
				} else {
					vqs_bind_layout_username_userable_tv.setTextColor(Color.RED);
					vqs_bind_layout_username_userable_tv.setText("不可用");
					username_userable = false;
				}
			} else {
				vqs_bind_layout_username_userable_tv.setText("");
				// With an empty name, auto users stay blocked, so they cannot bind until they
				// enter an available one.
				username_userable = !IDUtils.isAutoUser();
			}
		};
	};
}
