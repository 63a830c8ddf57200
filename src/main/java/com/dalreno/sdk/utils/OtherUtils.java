/*
 * Small helpers: a null-or-empty test across strings, collections and JSON arrays, a view match
 * for click handling, preference-backed first-start and 24-hour checks, and dp-to-pixel
 * conversion.
 */
package com.dalreno.sdk.utils;

import android.content.Context;
import android.view.View;

import org.json.JSONArray;

import java.util.Collection;

public class OtherUtils {

	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof CharSequence) {
			return ((CharSequence) obj).length() == 0;
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof JSONArray) {
			return ((JSONArray) obj).length() == 0;
		}
		// Any other type, including a number such as 0, counts as not empty.
		return false;
	}

	public static boolean isclicked(View v, View target) {
		// Two views match when they are the same object or when they share an ID other than NO_ID.
		return v != null && target != null && (v == target || (v.getId() != View.NO_ID && v.getId() == target.getId()));
	}

	// 安装后第一次调用返回true
	public static boolean isAppFirstStart() {
		if (isEmpty(SharedPreferencesUtils.getStringDate("APP_FIRST_START"))) {
			SharedPreferencesUtils.setStringDate("APP_FIRST_START", "1");
			return true;
		}
		return false;
	}

	// key记录的时间未满24小时返回true，否则记录当前时间并返回false
	public static boolean isWithin24h(String key) {
		long now = System.currentTimeMillis();
		String last = SharedPreferencesUtils.getStringDate(key);
		if (!isEmpty(last)) {
			try {
				// A value stored 3 hours ago returns true and is left unchanged, so the window
				// counts from the last call that returned false. A value stored 25 hours ago, or
				// one that does not parse, records the current time and returns false.
				if (now - Long.parseLong(last) < 24L * 60 * 60 * 1000) {
					return true;
				}
			} catch (NumberFormatException e) {
			}
		}
		SharedPreferencesUtils.setStringDate(key, "" + now);
		return false;
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 10dp at density 2.75 is 27.5,
		// and adding 0.5 gives 28.
		return (int) (dpValue * scale + 0.5f);
	}
}
