/*
 * Opens the phone dialer or a QQ chat for a support contact, and shows a toast when no installed
 * app can handle the intent.
 */
package com.dalreno.sdk.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class UserServiceUtils {

	public static void startPhone(Activity activity, String phone) {
		try {
			// ACTION_DIAL only fills in the number in the dialer, and the user still places the
			// call, so no call permission is needed.
			activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "无法拨打电话", Toast.LENGTH_SHORT).show();
		}
	}

	public static void startQQ(Activity activity, String qq) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + qq)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "未安装QQ", Toast.LENGTH_SHORT).show();
		}
	}
}
