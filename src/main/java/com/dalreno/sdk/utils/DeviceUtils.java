/*
 * Collects per-install identifiers. The game ID and channel are read from manifest meta-data into
 * shared static fields. The device ID comes from ANDROID_ID, or from a random UUID persisted in
 * preferences. The phone number and version name come back as "" when they cannot be read.
 */
package com.dalreno.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class DeviceUtils {

	/**
	 * Stays empty until getGameAndAppId finds a game_id entry, and a missing entry keeps whatever
	 * value was set before.
	 */
	public static String gameid = "";
	public static String channel = "";

	// 读取manifest中的game_id和渠道号
	public static void getGameAndAppId(Activity activity) {
		String id = ChannelUtil.getMetaData(activity, "game_id");
		if (!OtherUtils.isEmpty(id)) {
			gameid = id;
		}
		channel = ChannelUtil.getChannelId(activity, "vqs");
	}

	// 设备码
	public static String getDeviceInfo(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The stored UUID is used only when ANDROID_ID is empty. It is created once and then
		// reused, which requires SharedPreferencesUtils to be initialised first.
		if (OtherUtils.isEmpty(id)) {
			id = SharedPreferencesUtils.getStringDate("DEVICE_ID");
			if (OtherUtils.isEmpty(id)) {
				id = UUID.randomUUID().toString();
				SharedPreferencesUtils.setStringDate("DEVICE_ID", id);
			}
		}
		return id;
	}

	public static String getPhoneNumber(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm.getLine1Number();
			return number == null ? "" : number;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}
}
