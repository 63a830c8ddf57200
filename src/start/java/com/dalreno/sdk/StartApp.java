package com.dalreno.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServerStub;

/**
 * The start: Robolectric is the host phone. It starts the server stand-in, opens MainActivity with
 * its permissions granted, runs the main looper until the login screen or the game page appears,
 * and prints what is on screen. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		SdkServerStub.start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE",
				"android.permission.READ_SMS", "android.permission.READ_PHONE_NUMBERS");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.root_web_view);
		for (int i = 0; i < 200 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && i > 50) {
				break;
			}
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("== 对话框:");
				print(dialog.getWindow().getDecorView());
			}
		}
		System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("== WebView: " + shadowOf(webView).getLastLoadedUrl());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
