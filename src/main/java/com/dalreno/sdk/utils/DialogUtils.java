/*
 * Builds a dialog that shows only the given view, with no title bar and a transparent window
 * background so the view's own shape shows through.
 */
package com.dalreno.sdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

public class DialogUtils {

	// 无标题、透明背景的对话框
	public static Dialog build(Activity activity, View view, boolean cancelable) {
		Dialog dialog = new Dialog(activity);
		// The title feature has to be requested before setContentView; once content is added,
		// Android rejects feature requests.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(cancelable);
		return dialog;
	}
}
