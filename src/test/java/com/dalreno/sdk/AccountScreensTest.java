/*
 * Drives the account screens against SdkServerStub. Each test registers an account on the stub and
 * saves it locally, then launches the app and waits for the game page. From there it opens the
 * user centre, change-password, bind and unbind screens, types into their fields and clicks their
 * buttons. After each step it waits for the resulting toast and checks state in LoginManager and
 * in the first entry of IDUtils' account file.
 */
package com.dalreno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.dalreno.sdk.activity.BindActivity;
import com.dalreno.sdk.activity.ChangePWActivity;
import com.dalreno.sdk.activity.UnbindActivity;
import com.dalreno.sdk.activity.UnbindActivity2;
import com.dalreno.sdk.activity.UserActivity;
import com.dalreno.sdk.floatwindow.ACTFloat;
import com.dalreno.sdk.login.LoginFunc;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.Md5Util;
import com.dalreno.sdk.utils.SharedPreferencesUtils;

import java.lang.reflect.Field;

import org.junit.Test;

import sdkserver.SdkServerStub;

public class AccountScreensTest extends SdkTestBase {

	/**
	 * Setting newestVersion to "1.0" keeps the update prompt from appearing, as
	 * noUpdatePromptForTheSameVersion in AfterLoginTest shows. The same password is registered on
	 * the stub and saved locally, so the launch reaches the game.
	 */
	private void login(String name, String phone) {
		SdkServerStub.newestVersion = "1.0";
		SdkServerStub.addAccount(name, "pw123456", phone);
		saveAccount(name, "pw123456");
		launch();
		waitForGame();
	}

	/**
	 * Waits until the bind label shows the expected state, which means the account details have
	 * loaded. It reads "解绑" when a phone is bound and "未绑定" when none is.
	 */
	private UserActivity userCentre(String bindState) {
		UserActivity u = open(UserActivity.class, new Intent(main, UserActivity.class));
		waitFor(bindState, () -> text(u, "vqs_useractivity_bind_tv").equals(bindState));
		return u;
	}

	/**
	 * Takes the next started intent and fails unless it targets cls, so each call uses up exactly
	 * one start.
	 */
	private static <T extends Activity> T started(Class<T> cls) {
		Intent i = nextStarted();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return open(cls, i);
	}

	/**
	 * p is the view ID prefix of the screen. A non-empty LoginFunc.MSGID_SP value means the send
	 * request has been answered, and the code then typed is the one the stub issued for that
	 * phone.
	 */
	private static void smsCode(Activity a, String p, String phone) {
		find(a, p + "getcode_unclicked_iv").performClick();
		waitFor("sms", () -> !SharedPreferencesUtils.getStringDate(LoginFunc.MSGID_SP).isEmpty());
		type(find(a, p + "code_et"), SdkServerStub.smsCode(phone));
	}

	/**
	 * A name is passed only for UnbindActivity2, which asks for a new username. A successful
	 * unbind must show its toast, finish the screen and set isbind to "0".
	 */
	private static void unbind(Activity a, String p, String phone, String name) {
		smsCode(a, p, phone);
		if (name != null) {
			type(find(a, p + "username_et"), name);
		}
		find(a, p + "unbind_tv").performClick();
		waitForToast("解绑成功");
		assertTrue(a.isFinishing());
		assertEquals("0", LoginManager.getInstance().getUserInfo().getIsbind());
	}

	/**
	 * Reaches the private floating ball by reflection. A move from raw 10 to 200 is treated as a
	 * drag and must open nothing, while a click opens the user centre. There the phone shows as
	 * 138****0012, keeping the first three and last four digits. Closing the float from the user
	 * centre hides the ball and finishes the activity.
	 */
	@Test
	public void floatingBallOpensUserCentreAndCloses() throws Exception {
		login("player12", "13800000012");
		SdkServerStub.addCoins("player12", 500);
		Field f = ACTFloat.class.getDeclaredField("mFloatLayout");
		f.setAccessible(true);
		View ball = (View) f.get(ACTFloat.getInstance());
		assertEquals(View.VISIBLE, ball.getVisibility());
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			float raw = action == MotionEvent.ACTION_DOWN ? 10 : 200;
			MotionEvent e = MotionEvent.obtain(0, 0, action, raw, raw + 300, 0);
			e.setLocation(5, 5); // the ball moves with the finger
			ball.dispatchTouchEvent(e);
		}
		settle();
		assertNull("a drag opens nothing", nextStarted());
		ball.performClick();
		UserActivity u = started(UserActivity.class);
		waitFor("coins", () -> text(u, "vqs_user_coin_tv").equals("500"));
		waitFor("未认证", () -> text(u, "vqs_useractivity_authentication_tv").equals("未认证"));
		assertEquals("账号 : player12", text(u, "vqs_user_userid_tv"));
		assertEquals("解绑", text(u, "vqs_useractivity_bind_tv"));
		assertEquals("138****0012", text(u, "vqs_useractivity_phonenumber"));
		find(u, "vqs_useractivity_closeFloat_tv").performClick();
		assertEquals(View.GONE, ball.getVisibility());
		assertTrue(u.isFinishing());
	}

	/**
	 * The old password must match the registered pw123456. On success, the first local account
	 * entry stores the MD5 of the new password.
	 */
	@Test
	public void changePasswordWithBoundPhone() {
		login("player13", "13800000013");
		find(userCentre("解绑"), "vqs_useractivity_changepw_tv").performClick();
		ChangePWActivity c = started(ChangePWActivity.class);
		type(find(c, "vqs_changepw_activity_oldpw_et"), "pw123456");
		type(find(c, "vqs_changepw_activity_pw1_et"), "newpw789");
		type(find(c, "vqs_changepw_activity_pw2_et"), "newpw789");
		find(c, "vqs_changepw_activity_change_tv").performClick();
		waitForToast("修改成功");
		assertTrue(c.isFinishing());
		assertEquals(Md5Util.md5("newpw789"), IDUtils.getSDcardID().getPassword());
	}

	/**
	 * With no bound phone, changing the password shows a toast and opens BindActivity, with the
	 * username row hidden because the account already has a name. The correct code is saved before
	 * the wrong code "1" is typed. The wrong code must keep the screen open, and retrying with the
	 * saved code binds and sets isbind to "1".
	 */
	@Test
	public void noPhoneBoundLeadsToBindWithSmsCodeAndWrongCodeIsShown() {
		login("player14", null);
		find(userCentre("未绑定"), "vqs_useractivity_changepw_tv").performClick();
		waitForToast("请先绑定手机才能修改密码");
		BindActivity b = started(BindActivity.class);
		assertEquals(View.GONE, find(b, "vqs_bind_activity_username_ll").getVisibility());
		type(find(b, "vqs_bind_activity_phonenumber_et"), "13800000014");
		smsCode(b, "vqs_bind_activity_", "13800000014");
		type(find(b, "vqs_bind_activity_password_et"), "newpw789");
		String code = text(b, "vqs_bind_activity_code_et");
		type(find(b, "vqs_bind_activity_code_et"), "1");
		find(b, "vqs_bind_activity_bind_tv").performClick();
		waitForToast("短信验证码错误");
		assertFalse(b.isFinishing());
		type(find(b, "vqs_bind_activity_code_et"), code);
		find(b, "vqs_bind_activity_bind_tv").performClick();
		waitForToast("绑定成功");
		assertTrue(b.isFinishing());
		assertEquals("1", LoginManager.getInstance().getUserInfo().getIsbind());
		assertEquals(Md5Util.md5("newpw789"), IDUtils.getSDcardID().getPassword());
	}

	/**
	 * Tapping the bind row of an account that has a phone opens UnbindActivity.
	 */
	@Test
	public void unbindPhoneFromUserCentre() {
		login("player15", "13800000015");
		find(userCentre("解绑"), "vqs_useractivity_bind_ll").performClick();
		unbind(started(UnbindActivity.class), "vqs_unbind_activity_", "13800000015", null);
	}

	/**
	 * This account is named after its phone number, so unbinding through UnbindActivity2 renames
	 * it. Both the in-memory user and the first local entry must then carry the new name.
	 */
	@Test
	public void unbindPhoneAccountByNewName() {
		login("13800000016", "13800000016");
		unbind(open(UnbindActivity2.class, new Intent(main, UnbindActivity2.class)), "vqs_unbind2_activity_",
				"13800000016", "player16");
		assertEquals("player16", LoginManager.getInstance().getUserInfo().getUsername());
		assertEquals("player16", IDUtils.getSDcardID().getUsername());
	}
}
