/*
 * Lets a signed-in user change the account password. The screen shows the current username and
 * checks the three password fields when the change button is tapped. It then posts the member id,
 * the old and new password digests and the plain new password, packed by Encrypt.bytesWithABC. The
 * reply passes through Encrypt.decode and is parsed as JSON. An error field of "0" stores the new
 * digest in the shared user info and through IDUtils, then closes the screen; any other reply or
 * failure is reported through ErrorUtils.
 */
package com.dalreno.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalreno.sdk.ErrorUtils;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpUrl;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.Md5Util;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

import org.json.JSONObject;

public class ChangePWActivity extends Activity implements View.OnClickListener{
	private TextView vqs_changepw_activity_back_tv,vqs_changepw_activity_userid_tv,vqs_changepw_activity_change_tv;
	private EditText vqs_changepw_activity_oldpw_et,vqs_changepw_activity_pw1_et,vqs_changepw_activity_pw2_et;
	private RelativeLayout vqs_changepw_activity_loading_rl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout and every view are resolved by resource name strings through ViewUtils, so a
		// layout or id renamed in the resources is not caught at compile time.
		setContentView(ViewUtils.getIdByName(this, "layout", "vqs_change_pw_activity"));
		initView();
	}
	private void initView(){
		vqs_changepw_activity_back_tv=(TextView) ViewUtils.find(this,"id","vqs_changepw_activity_back_tv");
		vqs_changepw_activity_userid_tv=(TextView) ViewUtils.find(this,"id","vqs_changepw_activity_userid_tv");
		vqs_changepw_activity_oldpw_et=(EditText) ViewUtils.find(this,"id","vqs_changepw_activity_oldpw_et");
		vqs_changepw_activity_pw1_et=(EditText) ViewUtils.find(this,"id","vqs_changepw_activity_pw1_et");
		vqs_changepw_activity_pw2_et=(EditText) ViewUtils.find(this,"id","vqs_changepw_activity_pw2_et");
		vqs_changepw_activity_change_tv=(TextView) ViewUtils.find(this,"id","vqs_changepw_activity_change_tv");
		vqs_changepw_activity_loading_rl=(RelativeLayout) ViewUtils.find(this,"id","vqs_changepw_activity_loading_rl");
		vqs_changepw_activity_back_tv.setOnClickListener(this);
		vqs_changepw_activity_change_tv.setOnClickListener(this);
		// Runs only after the views are bound, because it writes into the userid text view.
		setUserid();
	}
	/** 设置用户名字 */
	private void setUserid() {
		String userid=LoginManager.getInstance().getUserInfo().getUsername();
		// With an empty username the label keeps whatever text the layout gives it.
		if(!OtherUtils.isEmpty(userid)){
			vqs_changepw_activity_userid_tv.setText("当前账户:"+userid);
		}
	}
	@Override
	public void onClick(View v) {
		if(OtherUtils.isclicked(v, vqs_changepw_activity_back_tv)){
			finish();
		}else if(OtherUtils.isclicked(v, vqs_changepw_activity_change_tv)){
			String oldpw=vqs_changepw_activity_oldpw_et.getText().toString();
			String newpw1=vqs_changepw_activity_pw1_et.getText().toString();
			String newpw2=vqs_changepw_activity_pw2_et.getText().toString();
			// The checks run in order and only the first failing one is shown: an empty field,
			// then a mismatch, then a new password under 6 characters. For example, "abc12" typed
			// twice passes the first two checks and is rejected by the length check.
			if(OtherUtils.isEmpty(oldpw)||OtherUtils.isEmpty(newpw1)||OtherUtils.isEmpty(newpw2)){
				Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			}else if(!newpw1.equals(newpw2)){
				Toast.makeText(this, "两次密码不一致", Toast.LENGTH_SHORT).show();
			}else if(newpw2.length()<6){
				Toast.makeText(this, "密码不能少于6位", Toast.LENGTH_SHORT).show();
			}else{
				// Both digests and the plain new password go to the server; newpw2 equals newpw1
				// at this point, so either could be passed.
				changePW(Md5Util.md5(oldpw),Md5Util.md5(newpw2),newpw2);
			}
		}
	}
	/** 修改密码 */
	private void changePW(String oldpw_md5, final String newpw_md5,final String newpw) {
		// The loading overlay stays visible until one of the two callbacks hides it.
		vqs_changepw_activity_loading_rl.setVisibility(View.VISIBLE);
		byte[] entity=Encrypt.bytesWithABC(LoginManager.getInstance().getUserInfo().getMemberid(),oldpw_md5,newpw_md5,newpw);
		HttpUrl.Post("http://v3.vendor.example/changepwd", new HttpCallBackInterface() {
			
			@Override
			public void onSuccess(String result) {
				try {
					vqs_changepw_activity_loading_rl.setVisibility(View.INVISIBLE);
					JSONObject json=new JSONObject(Encrypt.decode(result));
					String error=json.getString("error");
					// Only an error value of exactly "0" counts as success; a missing error key
					// throws JSONException, which ends in the catch below.
					if(!OtherUtils.isEmpty(error)&&error.equals("0")){
						//修改密码成功
						Toast.makeText(ChangePWActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
						//更新系统保存的用户名字和密码
						LoginManager.getInstance().getUserInfo().setPassword(newpw_md5);
						// The new digest is saved on the shared user info and, together with the
						// username, through IDUtils, so both stored copies match the changed
						// password.
						IDUtils.setUserID(LoginManager.getInstance().getUserInfo().getUsername(), newpw_md5);
						finish();
					}else{
						String msg=json.getString("msg");
						ErrorUtils.Error(ChangePWActivity.this, msg);
					}
				} catch (Exception e) {
					// Decode or parse failures are reported with an empty message, after the
					// overlay has already been hidden at the top of the try.
					ErrorUtils.Error(ChangePWActivity.this, "");
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(String errorID) {
				vqs_changepw_activity_loading_rl.setVisibility(View.INVISIBLE);
				// Network failures are reported as "404" whatever errorID holds.
				ErrorUtils.Error(ChangePWActivity.this, "404");
			}
		}, entity);
	}
}
