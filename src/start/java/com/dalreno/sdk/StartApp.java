package com.dalreno.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalreno.sdk.coupon.CouponManager;
import com.dalreno.sdk.pay.PayActivity;
import com.dalreno.sdk.pay.PayFunc;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServerStub;

/**
 * The start: Robolectric is the host phone. It starts the server stand-in, opens MainActivity with
 * its permissions granted, runs the main looper until the login screen or the game page appears,
 * and prints what is on screen. Then, as a user would, it taps one-key play and the game buys
 * twice through its JS bridge: once by coins with the coupon picked on the pay screen, once by
 * WeChat, which the server stand-in hands to the payment plugin (pay style 14). Run it with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		SdkServerStub.start();
		SdkServerStub.payStyleWx = PayFunc.PAY_STYLE_APP_NEW;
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

		View onekey = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(R.id.vqs_onekey_play) != null) {
				onekey = dialog.findViewById(R.id.vqs_onekey_play);
			}
		}
		onekey.performClick();
		run(() -> shadowOf(webView).getLastLoadedUrl() != null && !CouponManager.list.isEmpty());
		System.out.println("== 一键试玩 -> WebView: " + shadowOf(webView).getLastLoadedUrl());
		Object js = shadowOf(webView).getJavascriptInterface("android");
		PayActivity pay = buy(js);
		pay.findViewById(R.id.vqs_pay_coupon_tv).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		pay.findViewById(R.id.vqs_vqspay_456_tv).performClick();
		System.out.println("== 支付中心 (抵用券, 平台币):");
		print(pay.getWindow().getDecorView());
		pay.findViewById(R.id.vqs_pay_topay_tv).performClick();
		toast();
		pay = buy(js);
		pay.findViewById(R.id.vqs_vqspay_wechat_tv).performClick();
		System.out.println("== 支付中心 (微信):");
		pay.findViewById(R.id.vqs_pay_topay_tv).performClick();
		toast();
	}

	/** The game's JS bridge buys 5 yuan; returns the pay screen that it opens. */
	private static PayActivity buy(Object js) throws Exception {
		js.getClass().getMethod("pay", String.class, String.class, String.class, String.class, String.class,
				String.class, String.class).invoke(js, "钻石", "5", "G1", "r1", "勇者", "s1", "1");
		Intent[] started = new Intent[1];
		run(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& started[0].getComponent().getClassName().equals(PayActivity.class.getName()));
		return Robolectric.buildActivity(PayActivity.class, started[0]).setup().get();
	}

	private static void toast() throws Exception {
		int shown = ShadowToast.shownToastCount();
		run(() -> ShadowToast.shownToastCount() > shown);
		System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
	}

	private static void run(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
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
