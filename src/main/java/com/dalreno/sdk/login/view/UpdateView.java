/*
 * Shows an update prompt whose title, version line and download URL are set on each show call. The
 * update button opens the URL with an ACTION_VIEW intent and closes the dialog; the cancel button
 * only closes it. The dialog and its listeners are built once in the constructor and reused.
 */
package com.dalreno.sdk.login.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.dalreno.sdk.utils.DialogUtils;
import com.dalreno.sdk.utils.ViewUtils;

/** 版本更新提示 */
public class UpdateView {
	private Activity activity;
	private Dialog updatedialog;
	private View update_view;
	private TextView vqs_update_title_tv, vqs_update_version_tv, vqs_update_update_tv, vqs_update_cancel_tv;
	/**
	 * show sets this field and a tap on the update button reads it, so each show replaces the URL
	 * that will be opened.
	 */
	private String url;

	public UpdateView(Activity activity) {
		this.activity = activity;
		initView();
	}

	public void show(String title, String version, String url) {
		this.url = url;
		vqs_update_title_tv.setText(title);
		// The version follows a 最新版本: prefix, so "1.2" becomes "最新版本:1.2".
		vqs_update_version_tv.setText("最新版本:" + version);
		updatedialog.show();
	}

	public void cancel() {
		updatedialog.cancel();
	}

	private void initView() {
		update_view = View.inflate(activity, ViewUtils.getIdByName(activity, "layout", "vqs_update_layout"), null);
		vqs_update_title_tv = (TextView) ViewUtils.find(update_view, "id", "vqs_update_title_tv");
		vqs_update_version_tv = (TextView) ViewUtils.find(update_view, "id", "vqs_update_version_tv");
		vqs_update_update_tv = (TextView) ViewUtils.find(update_view, "id", "vqs_update_update_tv");
		vqs_update_cancel_tv = (TextView) ViewUtils.find(update_view, "id", "vqs_update_cancel_tv");

		vqs_update_update_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The URL is parsed only when tapped, and cancel follows startActivity, so the
				// dialog closes after the view intent is launched.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				cancel();
			}
		});
		vqs_update_cancel_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		updatedialog = DialogUtils.build(activity, update_view, false);
	}
}
