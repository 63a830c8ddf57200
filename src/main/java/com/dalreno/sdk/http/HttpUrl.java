/*
 * Sends a body by HTTP POST on a new background thread and delivers the outcome on the main
 * thread. A 200 reply is read fully as UTF-8 and passed to onSuccess. Any other status reaches
 * onFailure as its number in text, and any exception as its toString. Exactly one callback method
 * runs per call.
 */
package com.dalreno.sdk.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUrl {

	public static void Post(String url, HttpCallBackInterface callback) {
		// This form posts an empty body.
		Post(url, callback, new byte[0]);
	}

	// POST 在子线程执行，回调回到主线程
	public static void Post(final String url, final HttpCallBackInterface callback, final byte[] bytes) {
		// The handler is bound to the main looper whatever thread calls Post, so callbacks run on
		// the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				String result = null;
				String error = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("POST");
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setDoOutput(true);
					OutputStream os = conn.getOutputStream();
					// A null body is sent as zero bytes.
					os.write(bytes == null ? new byte[0] : bytes);
					os.close();
					int code = conn.getResponseCode();
					if (code == 200) {
						InputStream is = conn.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						int len;
						while ((len = is.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
						is.close();
						result = out.toString("UTF-8");
					} else {
						error = "" + code;
					}
					conn.disconnect();
				} catch (Exception e) {
					error = e.toString();
				}
				final String r = result;
				final String err = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A null error marks success; r can be an empty string when a 200 reply
						// has no body.
						if (err == null) {
							callback.onSuccess(r);
						} else {
							callback.onFailure(err);
						}
					}
				});
			}
		}.start();
	}
}
