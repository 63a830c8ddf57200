/*
 * Tests registration by phone with an SMS code and by account name, the forgotten-password reset,
 * and the register form's field checks, all against `SdkServerStub`. `sendCode` clicks the
 * get-code control, waits for the countdown view to show, and then types the code the stub issued
 * for that phone. A successful register closes its dialog and fills the login form, which the
 * tests then use to log in.
 */
package com.dalreno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalreno.sdk.activity.ForgetPWActivity;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.Md5Util;

import org.junit.Before;
import org.junit.Test;

import sdkserver.SdkServerStub;

public class RegisterFlowTest extends SdkTestBase {

	@Before
	public void noUpdate() {
		SdkServerStub.newestVersion = "1.0";
	}

	private String text(String id) {
		return ((TextView) shown(id)).getText().toString();
	}

	/**
	 * The stub has a code for the phone only after the request is answered, so it is read only
	 * after the countdown shows.
	 */
	private void sendCode(View getCode, View timer, View code, String phone) {
		getCode.performClick();
		waitFor("code sent", () -> timer.getVisibility() == View.VISIBLE);
		type(code, SdkServerStub.smsCode(phone));
	}

	@Test
	public void registersByPhoneAndByNameAndGoesBackToLogin() {
		launch();
		shown("vqs_login_register_tv").performClick();
		type(shown("vqs_register_phonenumber_et"), "13800000001");
		sendCode(shown("vqs_register_getcode_unclicked_img"), shown("vqs_register_code_time_tv"),
				shown("vqs_register_code_et"), "13800000001");
		type(shown("vqs_register_phone_pw_et"), "secret1");
		shown("vqs_register_register_tv").performClick();
		// The register dialog closes and the login form comes back holding the new phone number as
		// its user name.
		waitFor("login view", () -> dialogWith("vqs_register_register_tv") == null);
		assertEquals("13800000001", text("vqs_login_username_et"));
		shown("vqs_login_register_tv").performClick();
		shown("vqs_register_account_tab_tv").performClick();
		type(shown("vqs_register_username_et"), "frank1");
		type(shown("vqs_register_account_pw_et"), "secret2");
		shown("vqs_register_register_tv").performClick();
		waitFor("login view", () -> dialogWith("vqs_register_register_tv") == null);
		assertEquals("frank1", text("vqs_login_username_et"));
		// The account saved on the device keeps the password's MD5 hash, not the password itself.
		assertEquals(Md5Util.md5("secret2"), IDUtils.getSDcardID().getPassword());
		shown("vqs_login_register_tv").performClick();
		// Back from register shows the login dialog again and no register dialog. That form still
		// holds frank1 and logs in to the game.
		shown("vqs_register_back_tv").performClick();
		assertNotNull(dialogWith("vqs_login_login_tv"));
		assertNull(dialogWith("vqs_register_back_tv"));
		shown("vqs_login_login_tv").performClick();
		waitForGame();
	}

	@Test
	public void forgotPasswordResetsWithAnSmsCode() {
		SdkServerStub.addAccount("gina12", "oldpw1", "13900000002");
		launch();
		shown("vqs_login_forgetpw_tv").performClick();
		// The forgot-password link starts `ForgetPWActivity` instead of opening a dialog.
		Intent intent = nextStarted();
		assertEquals(ForgetPWActivity.class.getName(), intent.getComponent().getClassName());
		Activity f = open(ForgetPWActivity.class, intent);
		type(find(f, "vqs_forgetpw_activity_phonenumber_et"), "13900000002");
		sendCode(find(f, "vqs_forgetpw_activity_getcode_unclicked_iv"), find(f, "vqs_forgetpw_activity_code_time_tv"),
				find(f, "vqs_forgetpw_activity_code_et"), "13900000002");
		type(find(f, "vqs_forgetpw_activity_pw_et"), "newpw1");
		expect("修改成功", find(f, "vqs_forgetpw_activity_change_tv"));
		// A successful reset closes the activity and saves the new password's hash on the device;
		// the login with the new password then loads the game.
		assertTrue(f.isFinishing());
		assertEquals(Md5Util.md5("newpw1"), IDUtils.getSDcardID().getPassword());
		type(shown("vqs_login_username_et"), "gina12");
		type(shown("vqs_login_pw_et"), "newpw1");
		shown("vqs_login_login_tv").performClick();
		waitForGame();
	}

	@Test
	public void registerFormsCheckFieldsAndRefuseATakenName() {
		SdkServerStub.addAccount("henry1", "secret3", null);
		launch();
		shown("vqs_login_register_tv").performClick();
		View go = shown("vqs_register_register_tv");
		// The checks run in order, one per click: phone, code, password, then a password of fewer
		// than 6 characters. The account tab repeats this for name and password, and ends with the
		// server refusing the taken name henry1.
		expect("手机号不能为空!", go);
		type(shown("vqs_register_phonenumber_et"), "13800000003");
		expect("验证码不能为空!", go);
		type(shown("vqs_register_code_et"), "123456");
		expect("密码不能为空!", go);
		type(shown("vqs_register_phone_pw_et"), "12345");
		expect("密码不能少于6位", go);
		shown("vqs_register_account_tab_tv").performClick();
		expect("用户名不能为空!", go);
		type(shown("vqs_register_username_et"), "henry1");
		expect("密码不能为空!", go);
		type(shown("vqs_register_account_pw_et"), "12345");
		expect("密码不能少于6位", go);
		type(shown("vqs_register_account_pw_et"), "secret4");
		expect("账号已存在", go);
		// After the refused name, the register dialog stays and no login dialog shows.
		assertNull(dialogWith("vqs_login_login_tv"));
	}
}
