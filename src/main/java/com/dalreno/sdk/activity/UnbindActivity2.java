/*
 * Unbinds the phone number from an account using an SMS code plus a username the user types.
 * onCreate builds the views, masks the cached phone number for display, and starts the
 * code-sending helper for that number. The unbind button requires the cached number, the code and
 * the username, then posts them with the member id and a stored message id. On success the cached
 * user info drops the phone binding and takes the typed username, and the saved ID records are
 * updated through IDUtils; other replies are reported through ErrorUtils.
 */
package com.dalreno.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalreno.sdk.ErrorUtils;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpUrl;
import com.dalreno.sdk.login.LoginFunc;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.SendSMSUtils;
import com.dalreno.sdk.utils.SharedPreferencesUtils;
import com.dalreno.sdk.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** 使用用户名解绑手机号*/
public class UnbindActivity2 extends Activity implements View.OnClickListener{
	private TextView vqs_unbind2_activity_back_tv;
	private TextView vqs_unbind2_activity_code_time_tv;
	private TextView vqs_unbind2_activity_phonenumber_tv;
	private EditText vqs_unbind2_activity_code_et;
	private EditText vqs_unbind2_activity_username_et;
	private ImageView vqs_unbind2_activity_getcode_unclicked_iv;
	private ImageView vqs_unbind2_activity_getcode_clicked_iv;
	private TextView vqs_unbind2_activity_unbind_tv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(ViewUtils.getIdByName(this,"layout","vqs_unbind2_activity"));
		initView();
		// Called after initView because it needs the countdown text view and the two code images
		// that initView assigns.
		sendSMS();
	}
	private void initView() {
		vqs_unbind2_activity_back_tv = (TextView) ViewUtils.find(this, "id", "vqs_unbind2_activity_back_tv");
		vqs_unbind2_activity_phonenumber_tv = (TextView) ViewUtils.find(this, "id", "vqs_unbind2_activity_phonenumber_tv");
		vqs_unbind2_activity_code_et = (EditText) ViewUtils.find(this, "id", "vqs_unbind2_activity_code_et");
		vqs_unbind2_activity_username_et = (EditText) ViewUtils.find(this, "id", "vqs_unbind2_activity_username_et");
		vqs_unbind2_activity_unbind_tv = (TextView) ViewUtils.find(this, "id", "vqs_unbind2_activity_unbind_tv");
		vqs_unbind2_activity_code_time_tv = (TextView) ViewUtils.find(this, "id", "vqs_unbind2_activity_code_time_tv");
		vqs_unbind2_activity_getcode_unclicked_iv = (ImageView) ViewUtils.find(this, "id", "vqs_unbind2_activity_getcode_unclicked_iv");
		vqs_unbind2_activity_getcode_clicked_iv = (ImageView) ViewUtils.find(this, "id", "vqs_unbind2_activity_getcode_clicked_iv");
		
		
		vqs_unbind2_activity_back_tv.setOnClickListener(this);
		vqs_unbind2_activity_unbind_tv.setOnClickListener(this);
		
		String phonenumber=LoginManager.getInstance().getUserInfo().getPhonenumber();
		try {
			// Masks the middle digits, e.g. 13812345678 becomes 138****5678; a short or null
			// number throws, is caught, and leaves the layout text unchanged.
			vqs_unbind2_activity_phonenumber_tv.setText(phonenumber.substring(0, 3)+"****"+phonenumber.substring(7, 11));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 发送验证码
	 */
	private void sendSMS(){
		// The number sent to the code helper is the cached one, the same value later posted by
		// unbind.
		SendSMSUtils.init(UnbindActivity2.this, LoginManager.getInstance().getUserInfo().getPhonenumber(), vqs_unbind2_activity_code_time_tv, vqs_unbind2_activity_getcode_unclicked_iv, vqs_unbind2_activity_getcode_clicked_iv, "0");
	}

	@Override
	public void onClick(View v) {
		//返回
		if (OtherUtils.isclicked(v, vqs_unbind2_activity_back_tv)) {
			this.finish();
		}
		//解绑
		else if (OtherUtils.isclicked(v, vqs_unbind2_activity_unbind_tv)) {
			String phonenumber =LoginManager.getInstance().getUserInfo().getPhonenumber();
			String code=vqs_unbind2_activity_code_et.getText().toString();
			String username=vqs_unbind2_activity_username_et.getText().toString();
			// Checks stop at the first empty field in the order phone, code, username, so only one
			// toast shows per click.
			if (OtherUtils.isEmpty(phonenumber)) {
				Toast.makeText(UnbindActivity2.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
			}else if (OtherUtils.isEmpty(code)) {
				Toast.makeText(UnbindActivity2.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
			}else if (OtherUtils.isEmpty(username)) {
				Toast.makeText(UnbindActivity2.this, "用户名不能为空", Toast.LENGTH_SHORT).show();
			}else {
				unbind(phonenumber, code,username);
			}
		}		
	}
	/**
	 * @param phonenumber
	 * @param code
	 * 解绑
	 */
	private void unbind(final String phonenumber, String code,final String username){
		// The message id stored under LoginFunc.MSGID_SP is sent with the code in the request
		// body.
		String msgid=SharedPreferencesUtils.getStringDate(LoginFunc.MSGID_SP);
		//memberid,phonenumber,code,'msgid',username
		byte[] content=Encrypt.bytesWithABC(LoginManager.getInstance().getUserInfo().getMemberid(),phonenumber,code,msgid,username);
		HttpUrl.Post("http://v3.sdk.example/unbindingmobilebyaccount", new HttpCallBackInterface() {			
			@Override
			public void onSuccess(String result) {	
				try {
					JSONObject json=new JSONObject(Encrypt.decode(result));	
					String error=json.getString("error");					
					// Only an error value of exactly "0" is treated as success.
					if (!OtherUtils.isEmpty(error)&&error.equals("0")) {
						LoginManager.getInstance().getUserInfo().unbind();
						Toast.makeText(UnbindActivity2.this, "解绑成功", Toast.LENGTH_SHORT).show();
						// The cache is cleared of the phone binding and the typed username becomes
						// the account's username, so later reads from LoginManager reflect the
						// unbound account.
						LoginManager.getInstance().getUserInfo().setPhonenumber("");//更新缓存数据
						LoginManager.getInstance().getUserInfo().setIsbind("0");
						LoginManager.getInstance().getUserInfo().setUsername(username);
						
						// The typed username is saved with the cached password, and the saved
						// entry keyed by the old phone number is removed.
						IDUtils.setUserID(username,LoginManager.getInstance().getUserInfo().getPassword());
						IDUtils.deleteID(phonenumber);
						UnbindActivity2.this.finish();
						
					}else{
						// A missing msg key throws JSONException and is handled by the catch
						// below.
						String msg=json.getString("msg");
						if (!OtherUtils.isEmpty(msg)) {
							ErrorUtils.Error(UnbindActivity2.this, msg);
						}
					}
								
				} catch (JSONException e) {
					// Parse failures are reported with an empty message.
					ErrorUtils.Error(UnbindActivity2.this, "");
					e.printStackTrace();
				}

			}
			@Override
			public void onFailure(String errorID) {
				// Every network failure is reported as "404", regardless of the errorID received.
				ErrorUtils.Error(UnbindActivity2.this, "404");
			}
		},content);
	}
}
