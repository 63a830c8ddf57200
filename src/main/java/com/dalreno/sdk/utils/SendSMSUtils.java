/*
 * Wires a get-code button for SMS verification. A tap reads the phone number, either from an input
 * field or from a fixed bound number. It then passes the number, the button views and a countdown
 * handler to LoginFunc.sendMsg. The handler counts down once per second on the main thread and
 * restores the button when the count reaches zero.
 */
package com.dalreno.sdk.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalreno.sdk.login.LoginFunc;
import com.dalreno.sdk.login.LoginManager;

public class SendSMSUtils {

	// 手机号从输入框读取
	public static void init(Activity activity, final EditText phone_et, TextView code_time_tv,
			ImageView unclicked_img, ImageView clicked_img, String type) {
		init(activity, phone_et, null, code_time_tv, unclicked_img, clicked_img, type);
	}

	// 手机号固定（已绑定的手机）
	public static void init(Activity activity, String phonenumber, TextView code_time_tv,
			ImageView unclicked_img, ImageView clicked_img, String type) {
		init(activity, null, phonenumber, code_time_tv, unclicked_img, clicked_img, type);
	}

	private static void init(final Activity activity, final EditText phone_et, final String phonenumber,
			final TextView code_time_tv, final ImageView unclicked_img, final ImageView clicked_img,
			final String type) {
		// 倒计时
		final Handler handler = new Handler(Looper.getMainLooper()) {
			// Each init call creates its own handler, so each button keeps a separate counter
			// starting at LoginManager.Code_Time.
			int time = LoginManager.Code_Time;

			@Override
			public void handleMessage(Message msg) {
				// Each message shows the count, decrements it and schedules the next message a
				// second later. With a Code_Time of 60, the label runs from 60s down to 1s, and
				// the next message resets the counter, hides the label and shows the button again.
				if (time > 0) {
					code_time_tv.setText(time + "s");
					time--;
					sendEmptyMessageDelayed(0, 1000);
				} else {
					time = LoginManager.Code_Time;
					code_time_tv.setVisibility(View.INVISIBLE);
					unclicked_img.setVisibility(View.VISIBLE);
				}
			}
		};
		unclicked_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A typed number is trimmed, while the fixed number is used as given; an empty
				// number only shows a toast.
				String phone = phone_et != null ? phone_et.getText().toString().trim() : phonenumber;
				if (OtherUtils.isEmpty(phone)) {
					Toast.makeText(activity, "手机号不能为空", Toast.LENGTH_SHORT).show();
				} else {
					LoginFunc.sendMsg(activity, phone, type, handler, unclicked_img, clicked_img, code_time_tv);
				}
			}
		});
	}
}
