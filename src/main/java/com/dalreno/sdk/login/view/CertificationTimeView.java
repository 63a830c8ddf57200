/*
 * Builds a dialog saying that today's play time is used up. Its only button finishes the activity
 * and then ends the process with System.exit(0). The dialog is built once in the constructor and
 * displayed by show().
 */
package com.dalreno.sdk.login.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.dalreno.sdk.utils.DialogUtils;
import com.dalreno.sdk.utils.ViewUtils;

/** 防沉迷: 今日游戏时间已用完, 确定后退出游戏 */
public class CertificationTimeView {
	private Activity activity;
	private Dialog certificationtimedialog;
	private View certificationtime_view;
	private TextView vqs_certification_time_ok_tv;

	public CertificationTimeView(Activity activity) {
		this.activity = activity;
		initView();
	}

	public void show() {
		certificationtimedialog.show();
	}

	private void initView() {
		certificationtime_view = View.inflate(activity,
				ViewUtils.getIdByName(activity, "layout", "vqs_certification_time_layout"), null);
		vqs_certification_time_ok_tv = (TextView) ViewUtils.find(certificationtime_view, "id",
				"vqs_certification_time_ok_tv");
		vqs_certification_time_ok_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//退出
				activity.finish();
				// finish alone closes only the activity; System.exit(0) then ends the whole
				// process.
				System.exit(0);
			}
		});
		certificationtimedialog = DialogUtils.build(activity, certificationtime_view, false);
	}
}
