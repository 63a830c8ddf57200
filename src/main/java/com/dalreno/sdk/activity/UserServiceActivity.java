/*
 * Shows customer-service contacts for this app's channel: onCreate wires the views, then getQQ
 * posts the encoded channel id and fills in up to two QQ numbers and a hotline from the reply. The
 * fields qq1, qq2 and phone are shared between that callback and the click listeners. The
 * listeners launch QQ or the dialer through UserServiceUtils only when the matching field is
 * non-empty.
 */
package com.dalreno.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalreno.sdk.ErrorUtils;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpUrl;
import com.dalreno.sdk.utils.ChannelUtil;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.UserServiceUtils;
import com.dalreno.sdk.utils.ViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

//客服中心
public class UserServiceActivity extends Activity implements View.OnClickListener
{
	private TextView vqs_userserver_phone;//热线
	private TextView vqs_userservice_activity_back_tv;//返回
	private TextView vqs_userserver_qq1;//qq1
	private TextView vqs_userserver_qq2;//qq2

	/**
	 * These stay null until getQQ's reply supplies them, so taps made before then, or on entries
	 * the server left out, do nothing.
	 */
	private String qq1;
	private String qq2;
	private String phone;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(ViewUtils.getIdByName(this, "layout","vqs_userservice_activity"));
		initView();
		getQQ();
	}

	private void initView() {
		vqs_userservice_activity_back_tv = (TextView) ViewUtils.find(this, "id","vqs_userservice_activity_back_tv");
		vqs_userserver_qq1 = (TextView) ViewUtils.find(this, "id","vqs_userserver_qq1");
		vqs_userserver_qq2 = (TextView)ViewUtils.find(this, "id","vqs_userserver_qq2");
		vqs_userserver_phone = (TextView)ViewUtils.find(this, "id","vqs_userserver_phone");

		vqs_userservice_activity_back_tv.setOnClickListener(this);
		vqs_userserver_phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!OtherUtils.isEmpty(phone)){
					UserServiceUtils.startPhone(UserServiceActivity.this, phone);
				}
			}
		});
		vqs_userserver_qq1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!OtherUtils.isEmpty(qq1)){
					UserServiceUtils.startQQ(UserServiceActivity.this, qq1);
				}
			}
		});
		vqs_userserver_qq2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!OtherUtils.isEmpty(qq2)){
					UserServiceUtils.startQQ(UserServiceActivity.this, qq2);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if(OtherUtils.isclicked(v, vqs_userservice_activity_back_tv)){
			this.finish();
		}
	}
	
	private void getQQ(){//获取客服中心的qq
		// The value of ChannelUtil.getChannelId(this, "vqs"), encoded with Encrypt.bytesWithABC,
		// is the request body.
		byte[] entity = Encrypt.bytesWithABC(ChannelUtil.getChannelId(this, "vqs") );
		HttpUrl.Post("http://v3.sdk-api.example/qqserver", new HttpCallBackInterface() {
			
			@Override
			public void onSuccess(String result){
				try {
					JSONObject json=new JSONObject(Encrypt.decode(result));
					String error=json.getString("error");
					if(!OtherUtils.isEmpty(error) && error.equals("0")){
						JSONObject data = json.getJSONObject("data");
						JSONArray qq = data.getJSONArray("qq");
						if(!OtherUtils.isEmpty(qq)){
							// Only the first two array entries are used; with one entry the second
							// label keeps its layout text, and further entries are ignored.
							if(qq.length()>0){
								qq1 = qq.getJSONObject(0).getString("qq");
								vqs_userserver_qq1.setText("客服QQ1 : "+qq1);
								if(qq.length()>1){
									qq2 = qq.getJSONObject(1).getString("qq");
									vqs_userserver_qq2.setText("客服QQ2 : "+qq2);
								}
							}
						}
						// getString throws if hotline is missing; the catch then ends processing
						// after the QQ labels have already been updated.
						phone = data.getString("hotline");
						if(!OtherUtils.isEmpty(phone)){
							vqs_userserver_phone.setText("24小时热线 : "+phone);
						}
					}else{
						// On a non-zero error the server's msg, if any, is shown through
						// ErrorUtils; a failed request is ignored without any message.
						String msg=json.getString("msg");
						if(!OtherUtils.isEmpty(msg)){
							ErrorUtils.Error(UserServiceActivity.this,msg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(String errorID) {
			
			}
		},entity);
	}

}
