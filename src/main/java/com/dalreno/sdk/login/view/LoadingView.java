/*
 * Wraps the vqs_loading_layout layout in a dialog built once at construction. show() and cancel()
 * only toggle that same dialog, so one instance serves every wait.
 */
package com.dalreno.sdk.login.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.dalreno.sdk.utils.DialogUtils;
import com.dalreno.sdk.utils.ViewUtils;

public class LoadingView {
	private Dialog loadingdialog;
	private View loading_view;
	private Activity activity;

	public LoadingView(Activity activity) {
		this.activity = activity;
		initLoadingView();
	}

	public void show() {
		loadingdialog.show();
	}

	public void cancel() {
		loadingdialog.cancel();
	}

	private void initLoadingView() {
		loading_view = View.inflate(activity,
				ViewUtils.getIdByName(activity, "layout", "vqs_loading_layout"), null);
		loadingdialog = DialogUtils.build(activity, loading_view, false);
	}
}
