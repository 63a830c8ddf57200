/*
 * Opens WebViewActivity with the title 公告 on the notice URL stored in the logged-in user's info.
 * It keeps only the launching activity, and each show() starts a new activity.
 */
package com.dalreno.sdk.login.view;

import android.app.Activity;
import android.content.Intent;

import com.dalreno.sdk.activity.WebViewActivity;
import com.dalreno.sdk.login.LoginManager;

/** 登录后的游戏公告 */
public class NoticeView {
	private Activity activity;

	public NoticeView(Activity activity) {
		this.activity = activity;
	}

	public void show() {
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra("url", LoginManager.getInstance().getUserInfo().getNotice());
		intent.putExtra("title", "公告");
		activity.startActivity(intent);
	}
}
