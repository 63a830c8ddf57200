/*
 * Drives the SDK's game-facing API after a one-key login and checks what comes back through
 * listeners, toasts, started intents and dialogs. The `role` and `failure` fields are filled by
 * the `cb` callback, and `role()` polls `getGameInfo` until that callback answers. `call` runs a
 * method of the WebView's JavaScript object on a thread of its own and then idles the main looper,
 * so each assertion after it sees what the call posted. The hybrid test replaces the static
 * `HybridHttp.INTERFACE_LOGIN` for one call and puts it back in a `finally` block.
 */
package com.dalreno.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.dalreno.sdk.http.LoginListener;
import com.dalreno.sdk.http.PayListener;
import com.dalreno.sdk.http.PlayerCallBackInterface;
import com.dalreno.sdk.hybrid.HybridHttp;
import com.dalreno.sdk.pay.PayActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServerStub;

public class GameApiTest extends SdkTestBase {

	/**
	 * The nine strings of the last `onSuccess`, in argument order; `role()` sets it to null first
	 * so that a new answer can be told from an old one.
	 */
	private String[] role;
	/**
	 * Error id from the last `onFailure`; stays null until a `getGameInfo` request has failed.
	 */
	private String failure;
	private final PlayerCallBackInterface cb = new PlayerCallBackInterface() {
		@Override
		public void onSuccess(String a, String b, String c, String d, String e, String f, String g, String h, String i) {
			role = new String[] { a, b, c, d, e, f, g, h, i };
		}

		@Override
		public void onFailure(String errorID) {
			failure = errorID;
		}
	};

	/**
	 * Runs one-key play on a freshly launched `MainActivity` and waits until the game page loads,
	 * so every test that uses it starts from a logged-in player.
	 */
	private WebView login() {
		SdkServerStub.newestVersion = "1.0";
		launch();
		shown("vqs_onekey_play").performClick();
		waitForGame();
		return main.findViewById(R.id.root_web_view);
	}

	/**
	 * Returns the role the SDK reports now, asking again until an answer arrives.
	 */
	private String[] role() {
		role = null;
		// Each poll pass that still has no answer sends another request, so the result comes from
		// a request made after any upload that came before.
		waitFor("role", () -> {
			if (role == null)
				VqsManager.getInstance().getGameInfo(cb);
			return role != null;
		});
		return role;
	}

	/** Calls a bridge method as the WebView does, on a thread of its own; then runs what it posted. */
	private static void call(Object js, String name, String... args) throws Exception {
		// One-slot array, because the lambda cannot assign a local; it carries the bridge thread's
		// exception back to the caller.
		Exception[] thrown = new Exception[1];
		Thread bridge = new Thread(() -> {
			try {
				// Every public method with that name is invoked, inherited ones included; if none
				// matches, nothing happens and nothing is thrown. An argument count that does not
				// fit makes `invoke` throw, and that exception is rethrown after `join`.
				for (Method m : js.getClass().getMethods())
					if (m.getName().equals(name)) {
						m.setAccessible(true);
						// The cast spreads the strings as separate arguments instead of passing
						// one array argument.
						m.invoke(js, (Object[]) args);
					}
			} catch (Exception e) {
				thrown[0] = e;
			}
		});
		bridge.start();
		// `join` comes before the check of `thrown`, so the write made on the bridge thread is
		// visible here.
		bridge.join();
		if (thrown[0] != null)
			throw thrown[0];
		// Runs what the bridge posted to the main looper, so toasts, dialogs and started intents
		// can be asserted right after `call` returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void uploadedRoleIsReturned() {
		login();
		VqsManager.getInstance().getGameInfo(cb);
		waitFor("no role uploaded yet", () -> failure != null);
		String[] r = { "r7", "勇者", "战士", "30", "公会", "500", "2", "不思议地下城", "一区" };
		VqsManager.getInstance().setGameInfo(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8]);
		assertArrayEquals(r, role());
	}

	@Test
	public void jsBridgePaysUploadsAndAsksToLogOut() throws Exception {
		// The object the SDK registered on the game WebView under the name `android`.
		Object js = shadowOf(login()).getJavascriptInterface("android");
		// Empties the queue of started activities, so the next `nextStarted` returns the intent
		// that `pay` starts.
		while (nextStarted() != null) {
		}
		// The second argument, 6, reaches `PayActivity` as money 600: a factor of 100. The third
		// argument, G9, becomes the game order extra.
		call(js, "pay", "宝石", "6", "G9", "r7", "勇者", "s1", "30");
		Intent pay = nextStarted();
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("600", pay.getStringExtra("money"));
		assertEquals("G9", pay.getStringExtra("paygameorder"));
		// With an empty game order, `pay` shows the order-error toast instead.
		call(js, "pay", "宝石", "6", "", "r7", "勇者", "s1", "30");
		assertEquals("订单异常,请重试", ShadowToast.getTextOfLatestToast());
		// `upload` passes five values, but `role()` returns nine. The fields the bridge does not
		// receive come back as fixed words and 0, and the eighth field as 不思议地下城.
		call(js, "upload", "1", "30", "r7", "勇者", "一区");
		assertArrayEquals(new String[] { "r7", "勇者", "profession", "30", "gang", "diamonds", "0", "不思议地下城", "一区" },
				role());
		// `logout` from the page does not log out at once; it shows a dialog whose message is
		// checked below.
		call(js, "logout");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("您的账号在其他设备上登录,点击确定退出游戏", shadowOf(d).getMessage().toString());
	}

	@Test
	public void hybridLoginAndPayAgainstTheirInterfaces() {
		SdkServerStub.newestVersion = "1.0";
		List<String[]> logins = new ArrayList<>();
		List<String> fails = new ArrayList<>();
		List<String> loginFails = new ArrayList<>();
		LoginListener l = new LoginListener() {
			@Override
			public void LoginSuccess(String result, String uid, String username, String logintime, String sign) {
				logins.add(new String[] { uid, username, sign });
			}

			@Override
			public void LoginFailure(String errorID) {
				loginFails.add(errorID);
			}
		};
		PayListener p = new PayListener() {
			@Override
			public void PaySuccess(String result) {
			}

			@Override
			public void PayFailure(String errorID) {
				fails.add(errorID);
			}

			@Override
			public void PayCancel(String errorID) {
			}
		};
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		VqsManager.getInstance().init(game, l, p);
		VqsManager.getInstance().login();
		shown("vqs_onekey_play").performClick();
		waitFor("login", () -> logins.size() == 1);
		String[] s = logins.get(0);
		// Logging in again with the uid, name and sign from the first login must succeed and
		// report the same three values.
		HybridHttp.Login(game, s[0], s[1], s[2], l);
		waitFor("hybrid login", () -> logins.size() == 2);
		assertArrayEquals(s, logins.get(1));
		// A wrong sign gives a toast and the failure id 10010, which is the first entry in
		// `loginFails` on the assertion below.
		HybridHttp.Login(game, s[0], s[1], "bad", l);
		waitForToast("验签未通过");
		// Once the stub closes the account, even the right sign fails, with the id `closed`.
		SdkServerStub.closeAccount(s[1]);
		HybridHttp.Login(game, s[0], s[1], s[2], l);
		waitFor("closed account", () -> loginFails.size() == 2);
		// A reply that is a page rather than the interface's answer fails with the id `error`. The
		// static field is restored in `finally`, because it would otherwise stay changed for later
		// tests.
		String interfaceLogin = HybridHttp.INTERFACE_LOGIN;
		HybridHttp.INTERFACE_LOGIN = "http://pay.h5.example/h5page"; // answers a page, not the interface's reply
		try {
			HybridHttp.Login(game, s[0], s[1], s[2], l);
			waitFor("login failures", () -> loginFails.size() == 3);
		} finally {
			HybridHttp.INTERFACE_LOGIN = interfaceLogin;
		}
		assertEquals("[10010, closed, error]", loginFails.toString());
		// None of the three failing logins reached `LoginSuccess`.
		assertEquals(2, logins.size());
		// With game order G9 no `PayFailure` arrives; with an empty order, `PayFailure` gets 充值失败1
		// and a toast follows.
		HybridHttp.OtherPay(game, s[0], "600", "宝石", "G9", "");
		settle();
		assertTrue(fails.isEmpty());
		HybridHttp.OtherPay(game, s[0], "600", "宝石", "", "");
		waitFor("pay failure", () -> fails.size() == 1);
		assertEquals("充值失败1", fails.get(0));
		waitForToast("未上传商家订单号");
	}
}
