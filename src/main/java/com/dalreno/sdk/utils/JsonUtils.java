/*
 * Builds flat JSON objects from string arguments and stores null values as empty strings.
 */
package com.dalreno.sdk.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	// {"a":v1,"b":v2,...}，null 记为 ""
	public static JSONObject String2JsonABC(String... values) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < values.length; i++) {
				// Keys follow argument position: ("x", null, "z") gives {"a":"x","b":"","c":"z"}.
				json.put(String.valueOf((char) ('a' + i)), values[i] == null ? "" : values[i]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	// String2Json(k1, v1, k2, v2, ...)
	public static JSONObject String2Json(String... keyValues) {
		JSONObject json = new JSONObject();
		try {
			// The i + 1 < length bound drops a trailing key that has no value: ("k1","v1","k2")
			// gives {"k1":"v1"}.
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				json.put(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
