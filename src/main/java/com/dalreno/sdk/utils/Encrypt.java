/*
 * Converts strings to and from UTF-8 Base64 and builds gzip-compressed request bodies from
 * positional values.
 */
package com.dalreno.sdk.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Encrypt {

	public static String encode(String s) {
		return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static String decode(String s) {
		// DEFAULT decoding also accepts line-wrapped input, while encode always produces a single
		// unwrapped line.
		return new String(Base64.decode(s, Base64.DEFAULT), StandardCharsets.UTF_8);
	}

	// 请求体：gzip(Base64({"a":..,"b":..}))
	public static byte[] bytesWithABC(String... values) {
		// The steps run in this order: values become JSON keys a, b, c…, that JSON text is
		// Base64-encoded, and the result is gzipped.
		return ZipUtils.compress(encode(JsonUtils.String2JsonABC(values).toString()).getBytes());
	}
}
