/*
 * Resets a password using a phone verification code. onCreate binds the views and passes the phone
 * field, the countdown text and the two code-button images to SendSMSUtils, which handles
 * requesting the code. The change button checks the input in onClick, hashes the password with MD5
 * and calls resetPW. resetPW posts the encrypted fields and, on success, stores the returned
 * username and the hash through IDUtils before closing.
 */
package com.dalreno.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalreno.sdk.Constants;
import com.dalreno.sdk.ErrorUtils;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpUrl;
import com.dalreno.sdk.login.LoginFunc;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.Md5Util;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.SendSMSUtils;
import com.dalreno.sdk.utils.SharedPreferencesUtils;
import com.dalreno.sdk.utils.ViewUtils;

import org.json.JSONObject;

/** 忘记密码: 手机验证码重置密码 */
public class ForgetPWActivity extends Activity implements View.OnClickListener {
	private TextView vqs_forgetpw_activity_back_tv;
	private EditText vqs_forgetpw_activity_phonenumber_et;
	private EditText vqs_forgetpw_activity_code_et;
	private EditText vqs_forgetpw_activity_pw_et;
	private ImageView vqs_forgetpw_activity_getcode_unclicked_iv;
	private ImageView vqs_forgetpw_activity_getcode_clicked_iv;
	private TextView vqs_forgetpw_activity_code_time_tv;
	private TextView vqs_forgetpw_activity_change_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewUtils.getIdByName(this, "layout", "vqs_forgetpw_activity"));
		initView();
		// This must run after initView, because it receives the views found there. The final "3"
		// is passed through unchanged; RegisterView passes "1" in the same position.
		SendSMSUtils.init(this, vqs_forgetpw_activity_phonenumber_et, vqs_forgetpw_activity_code_time_tv,
				vqs_forgetpw_activity_getcode_unclicked_iv, vqs_forgetpw_activity_getcode_clicked_iv, "3");
	}

	private void initView() {
		vqs_forgetpw_activity_back_tv = (TextView) ViewUtils.find(this, "id", "vqs_forgetpw_activity_back_tv");
		vqs_forgetpw_activity_phonenumber_et = (EditText) ViewUtils.find(this, "id", "vqs_forgetpw_activity_phonenumber_et");
		vqs_forgetpw_activity_code_et = (EditText) ViewUtils.find(this, "id", "vqs_forgetpw_activity_code_et");
		vqs_forgetpw_activity_pw_et = (EditText) ViewUtils.find(this, "id", "vqs_forgetpw_activity_pw_et");
		vqs_forgetpw_activity_getcode_unclicked_iv = (ImageView) ViewUtils.find(this, "id", "vqs_forgetpw_activity_getcode_unclicked_iv");
		vqs_forgetpw_activity_getcode_clicked_iv = (ImageView) ViewUtils.find(this, "id", "vqs_forgetpw_activity_getcode_clicked_iv");
		vqs_forgetpw_activity_code_time_tv = (TextView) ViewUtils.find(this, "id", "vqs_forgetpw_activity_code_time_tv");
		vqs_forgetpw_activity_change_tv = (TextView) ViewUtils.find(this, "id", "vqs_forgetpw_activity_change_tv");
		vqs_forgetpw_activity_back_tv.setOnClickListener(this);
		vqs_forgetpw_activity_change_tv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (OtherUtils.isclicked(v, vqs_forgetpw_activity_back_tv)) {
			finish();
		} else if (OtherUtils.isclicked(v, vqs_forgetpw_activity_change_tv)) {
			String phonenumber = vqs_forgetpw_activity_phonenumber_et.getText().toString();
			String code = vqs_forgetpw_activity_code_et.getText().toString();
			String pw = vqs_forgetpw_activity_pw_et.getText().toString();
			// Checks stop at the first failure, so only one toast shows. For example, an empty
			// phone with a 3-character password reports only the phone. The length check counts
			// the typed text before hashing, so 5 characters fail and 6 pass.
			if (OtherUtils.isEmpty(phonenumber)) {
				Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
			} else if (OtherUtils.isEmpty(code)) {
				Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
			} else if (OtherUtils.isEmpty(pw)) {
				Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			} else if (pw.length() < 6) {
				Toast.makeText(this, "密码不能少于6位", Toast.LENGTH_SHORT).show();
			} else {
				// resetPW receives the MD5 hash, not the typed password.
				resetPW(phonenumber, code, Md5Util.md5(pw));
			}
		}
	}

	/** 重置密码 */
	private void resetPW(String phonenumber, String code, final String pw_md5) {
		// The msgid stored under LoginFunc.MSGID_SP is sent with the other fields in the order
		// phone, code, hash, msgid.
		String msgid = SharedPreferencesUtils.getStringDate(LoginFunc.MSGID_SP);
		byte[] entity = Encrypt.bytesWithABC(phonenumber, code, pw_md5, msgid);
		HttpUrl.Post(Constants.FORGET_PWD, new HttpCallBackInterface() {

			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(Encrypt.decode(result));
					String error = json.getString("error");
					// Success requires the decoded JSON's error field to equal "0"; any other
					// value shows the server's msg.
					if (!OtherUtils.isEmpty(error) && error.equals("0")) {
						Toast.makeText(ForgetPWActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
						// pw_md5 is final so this callback can save it. The username comes from
						// the response, not from the phone field.
						IDUtils.setUserID(json.getJSONObject("data").getString("username"), pw_md5);
						finish();
					} else {
						ErrorUtils.Error(ForgetPWActivity.this, json.getString("msg"));
					}
				} catch (Exception e) {
					// A failed decode, a non-JSON body or a missing key ends up here and reports
					// an error with an empty message.
					e.printStackTrace();
					ErrorUtils.Error(ForgetPWActivity.this, "");
				}
			}

			@Override
			public void onFailure(String errorID) {
				// A transport failure ignores errorID and reports "404".
				ErrorUtils.Error(ForgetPWActivity.this, "404");
			}
		}, entity);
	}
}
