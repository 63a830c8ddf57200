/*
 * Checks the prompts and screens that follow login or launch against SdkServerStub: the notice web
 * page, the bind prompt and its username check, the once-a-day limit on the bind prompt, real-name
 * certification with the play-time limit, and the update prompt. The flag set on the stub before
 * each launch decides which dialog or activity appears.
 */
package com.dalreno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalreno.sdk.activity.CertificationActivity;
import com.dalreno.sdk.activity.UserActivity;
import com.dalreno.sdk.activity.WebViewActivity;
import com.dalreno.sdk.activity.WebViewActivity2;
import com.dalreno.sdk.login.LoginFunc;
import com.dalreno.sdk.utils.SharedPreferencesUtils;
import com.dalreno.sdk.utils.ViewUtils;

import org.junit.Test;

import sdkserver.SdkServerStub;

public class AfterLoginTest extends SdkTestBase {

	/**
	 * Registers the account with no phone, so a bind prompt can follow the login.
	 */
	private void login(String name) {
		SdkServerStub.addAccount(name, "pw123456", null);
		saveAccount(name, "pw123456");
		relaunch();
	}

	private void relaunch() {
		launch();
		waitForGame();
	}

	/**
	 * Finds a view by resource name inside a view tree, for dialogs that are not part of an
	 * activity's layout.
	 */
	private static View v(View root, String id) {
		return ViewUtils.find(root, "id", id);
	}

	/**
	 * Fills in the certification form and waits for the success toast.
	 */
	private static void certify(View form) {
		type(v(form, "vqs_certification_name_et"), "张三");
		type(v(form, "vqs_certification_idcard_et"), "11010119900101123X");
		v(form, "vqs_certification_submit_tv").performClick();
		waitForToast("认证成功");
	}

	/**
	 * Each typed name triggers an availability check, and the test waits until the answer label
	 * shows the expected text.
	 */
	private static void expectUsable(TextView name, String typed, String expected) {
		type(name, typed);
		TextView answer = (TextView) shown("vqs_bind_layout_username_userable_tv");
		waitFor(typed + " " + expected, () -> answer.getText().toString().equals(expected));
	}

	/**
	 * With a notice URL on the stub, login opens WebViewActivity on that URL instead of showing
	 * the bind prompt.
	 */
	@Test
	public void noticeAfterLoginOpensWebView() {
		SdkServerStub.noticeUrl = "http://notice.example/today";
		login("player8");
		Intent i = nextStarted();
		assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
		WebViewActivity w = open(WebViewActivity.class, i);
		assertEquals(SdkServerStub.noticeUrl,
				shadowOf((WebView) find(w, "vqs_webview_activity_wv")).getLastLoadedUrl());
		assertNull(dialogWith("vqs_bindnotice_bind_tv"));
	}

	/**
	 * The expected results alternate, so the label must switch back to "可用" after each "不可用". This
	 * proves the label is updated for every input, both for a name already registered and for the
	 * two-letter name.
	 */
	@Test
	public void bindPromptOpensBindViewWithUsernameCheck() {
		SdkServerStub.addAccount("takenname", "pw123456", null);
		login("v3_abc123");
		shown("vqs_bindnotice_bind_tv").performClick();
		assertTrue(shown("vqs_bind_layout_username_ll").getVisibility() == View.VISIBLE);
		TextView name = (TextView) shown("vqs_bind_layout_username_et");
		expectUsable(name, "freename1", "可用");
		expectUsable(name, "takenname", "不可用");
		expectUsable(name, "freename2", "可用");
		expectUsable(name, "ab", "不可用");
	}

	/**
	 * Binds a phone from the bind prompt using the SMS code the stub issued for that number.
	 */
	@Test
	public void bindPromptBindsAPhoneToANamedAccount() {
		login("player10");
		shown("vqs_bindnotice_bind_tv").performClick();
		type(shown("vqs_bind_phonenumber_et"), "13800000010");
		shown("vqs_bind_getcode_unclicked_img").performClick();
		waitFor("sms", () -> SdkServerStub.smsCode("13800000010") != null);
		settle();
		type(shown("vqs_bind_code_et"), SdkServerStub.smsCode("13800000010"));
		type(shown("vqs_bind_pw_et"), "newpw789");
		expect("绑定成功", shown("vqs_bind_bind_tv"));
	}

	/**
	 * After the prompt is dismissed, it must not appear again, even after a relaunch. Moving
	 * BIND_NOTICE back 25 hours puts it outside a one-day window, so showBind displays the prompt
	 * again.
	 */
	@Test
	public void bindPromptAtMostOnceADay() {
		login("player8");
		shown("vqs_bindnotice_back_tv").performClick();
		assertNull(dialogWith("vqs_bindnotice_bind_tv"));
		relaunch();
		assertNull(dialogWith("vqs_bindnotice_bind_tv"));
		SharedPreferencesUtils.setStringDate("BIND_NOTICE", "" + (System.currentTimeMillis() - 25 * 3600 * 1000L));
		LoginFunc.showBind();
		shown("vqs_bindnotice_bind_tv");
	}

	/**
	 * With the stub's limit flags set, login shows the certification dialog, and submitting it
	 * closes the dialog and starts the play timer. A second startTime must not show the time-limit
	 * dialog while the timer runs, but setCertificationTime does show it.
	 */
	@Test
	public void certificationAtLoginThenPlayTimeLimit() {
		SdkServerStub.limitStatus = 1;
		SdkServerStub.limitType = 2;
		SdkServerStub.dayTimeLimit = 300;
		login("player9");
		View submit = shown("vqs_certification_submit_tv");
		Dialog d = dialogWith("vqs_certification_submit_tv");
		certify(submit.getRootView());
		assertFalse(d.isShowing());
		assertTrue(VqsManager.getInstance().certificationTimeRunning);
		LoginFunc.startTime(); // 再次登录时计时已在进行
		assertNull(dialogWith("vqs_certification_time_ok_tv"));
		VqsManager.setCertificationTime();
		shown("vqs_certification_time_ok_tv");
	}

	/**
	 * Without limit flags, no certification dialog appears at login, so certification starts from
	 * the user centre. The agreement link opens WebViewActivity2 with
	 * Constants.CERTIFICATION_AGREEMENT.
	 */
	@Test
	public void certificationFromUserCentre() {
		login("player9");
		assertNull(dialogWith("vqs_certification_submit_tv"));
		UserActivity u = open(UserActivity.class, new Intent(main, UserActivity.class));
		TextView state = (TextView) find(u, "vqs_useractivity_authentication_tv");
		waitFor("未认证", () -> state.getText().toString().equals("未认证"));
		find(u, "vqs_useractivity_authentication_rl").performClick();
		CertificationActivity c = open(CertificationActivity.class, nextStarted());
		find(c, "vqs_certification_agreement_tv").performClick();
		Intent i = nextStarted();
		assertEquals(WebViewActivity2.class.getName(), i.getComponent().getClassName());
		assertEquals(Constants.CERTIFICATION_AGREEMENT, i.getStringExtra("url"));
		certify(c.getWindow().getDecorView());
		assertTrue(c.isFinishing());
	}

	/**
	 * With the stub's default newest version of 1.1, launch shows the update prompt. Tapping
	 * update must send a VIEW intent for the download URL and dismiss the dialog.
	 */
	@Test
	public void updatePromptAtInit() {
		launch();
		View update = shown("vqs_update_update_tv");
		Dialog d = dialogWith("vqs_update_update_tv");
		assertTrue(hasText(update.getRootView(), "发现新版本 1.1"));
		assertTrue(hasText(update.getRootView(), "最新版本:1.1"));
		update.performClick();
		Intent i = nextStarted();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://download.sdk.example/game-1.1.apk", i.getDataString());
		assertFalse(d.isShowing());
	}

	/**
	 * When the version matches, the login screen appears, and settle lets any late dialog show
	 * before the check runs.
	 */
	@Test
	public void noUpdatePromptForTheSameVersion() {
		SdkServerStub.newestVersion = "1.0";
		launch();
		shown("vqs_onekey_play");
		settle();
		assertNull(dialogWith("vqs_update_update_tv"));
	}
}
