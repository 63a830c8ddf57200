/*
 * Wraps a single private preferences file that the SDK uses for all its string values.
 */
package com.dalreno.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {

	public static final String NAME = "vqs_sdk_sp";

	private static SharedPreferences sp;

	/**
	 * Must run before any get or set; until it does, sp is null and both calls fail.
	 */
	public static void initSharedPreferences(Context context) {
		sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static void setStringDate(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public static String getStringDate(String key) {
		// A missing key reads as "", which is why callers test the result with isEmpty rather than
		// against null.
		return sp.getString(key, "");
	}
}
