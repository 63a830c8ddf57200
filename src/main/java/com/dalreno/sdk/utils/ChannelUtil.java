/*
 * Reads a value from the application's manifest meta-data and turns a "channel" entry into a
 * channel ID, using a caller-supplied default when the entry is absent or empty.
 */
package com.dalreno.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ChannelUtil {

	// 从manifest的meta-data "channel" 读取渠道号
	public static String getChannelId(Context context, String defaultChannel) {
		String value = getMetaData(context, "channel");
		return OtherUtils.isEmpty(value) ? defaultChannel : value;
	}

	/**
	 * Returns null when there is no meta-data bundle, when the key is missing, or when the package
	 * lookup fails.
	 */
	static String getMetaData(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get(key) != null) {
				// String.valueOf turns non-string entries into text, so an integer entry 123 comes
				// back as "123".
				return String.valueOf(info.metaData.get(key));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
}
