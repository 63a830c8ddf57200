package com.dalreno.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalreno.sdk.coupon.CouponManager;
import com.dalreno.sdk.floatwindow.ACTFloat;
import com.dalreno.sdk.login.LoginFunc;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.login.view.AutoLoginView;
import com.dalreno.sdk.pay.PayFunc;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.Md5Util;
import com.dalreno.sdk.utils.SharedPreferencesUtils;
import com.dalreno.sdk.utils.ViewUtils;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServerStub;

/** Starts the server stand-in fresh and the SDK's singletons anew for each test; waits on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

	protected MainActivity main;

	@Before
	public void freshSdk() {
		SdkServerStub.start();
		SdkServerStub.reset();
		VqsManager.vqsManager = null;
		LoginManager.loginManager = null;
		ACTFloat.actFloat = null;
		PayFunc.PayOrderId = "";
		LoginFunc.PW_NOW = "";
		AutoLoginView.ischanged = false;
		CouponManager.list.clear();
		deleteAll(new File(Constants.SDCARD_PATH));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE",
				"android.permission.READ_SMS", "android.permission.READ_PHONE_NUMBERS");
	}

	/** Answers still on their way would reach the next test's SDK. */
	@After
	public void drain() {
		settle();
	}

	private static void deleteAll(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteAll(c);
				c.delete();
			}
		}
	}

	/** Opens the host app as a phone would. */
	protected MainActivity launch() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return main;
	}

	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Runs the main looper until the condition holds: its clock moves on for 40 s at most (delayed
	 * messages), the wait for answers from other threads lasts 30 s at most.
	 */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out waiting for: " + what, System.currentTimeMillis() < deadline);
			if (i < 400) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			} else {
				shadowOf(Looper.getMainLooper()).idle();
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static void waitForToast(String text) {
		waitFor("toast " + text, () -> ShadowToast.showedToast(text));
	}

	/** Lets pending requests and delayed messages finish. */
	protected static void settle() {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The dialog showing now whose view holds the id, or null. */
	protected static Dialog dialogWith(String id) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && find(d, id) != null) {
				return d;
			}
		}
		return null;
	}

	protected static View find(Dialog d, String id) {
		return d.getWindow().getDecorView()
				.findViewById(ViewUtils.getIdByName(RuntimeEnvironment.getApplication(), "id", id));
	}

	protected static View find(Activity a, String id) {
		return ViewUtils.find(a, "id", id);
	}

	/** Waits for the dialog holding the id to show, then returns that view. */
	protected static View shown(String id) {
		waitFor("dialog with " + id, () -> dialogWith(id) != null);
		return find(dialogWith(id), id);
	}

	protected static void type(View editText, String text) {
		((TextView) editText).setText(text);
	}

	protected static boolean hasText(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
			return true;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				if (hasText(((ViewGroup) root).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	protected static String text(Activity a, String id) {
		return ((TextView) find(a, id)).getText().toString();
	}

	/** Clicks the view and waits for the toast it gives. */
	protected static void expect(String toast, View v) {
		v.performClick();
		waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits until MainActivity's WebView loads the game page; returns its URL. */
	protected String waitForGame() {
		WebView web = main.findViewById(R.id.root_web_view);
		waitFor("game page", () -> shadowOf(web).getLastLoadedUrl() != null);
		return shadowOf(web).getLastLoadedUrl();
	}

	/** Saves an account on this device as a login does. */
	protected static void saveAccount(String name, String pw) {
		SharedPreferencesUtils.initSharedPreferences(RuntimeEnvironment.getApplication());
		IDUtils.setUserID(name, Md5Util.md5(pw));
	}

	protected static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
