/*
 * Checks the account paths of `MainActivity`'s login dialogs against `SdkServerStub`: form login
 * and logout, auto-login from the app's preferences or the device's saved list, following a
 * renamed account, field checks, the password toggle, and the drop-down of saved accounts.
 * `relaunch` mimics a new start: it waits for pending answers, clears the SDK singletons and
 * deletes the shared ID file, and optionally also clears the preferences. `saveAccount` in the
 * base class lets a test fill the saved list before launch.
 */
package com.dalreno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalreno.sdk.floatwindow.ACTFloat;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.SharedPreferencesUtils;
import com.dalreno.sdk.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import sdkserver.SdkServerStub;

public class LoginFlowTest extends SdkTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void noUpdate() {
		SdkServerStub.newestVersion = "1.0";
	}

	/**
	 * The URL last loaded into the game WebView, or null while no game page has loaded.
	 */
	private String url() {
		return shadowOf((WebView) main.findViewById(R.id.root_web_view)).getLastLoadedUrl();
	}

	/**
	 * The game URL puts a fixed 9 before the member id: for member id 5, it ends in `?user_id=95`.
	 */
	private void assertGame(String memberid) {
		assertEquals(main.getString(R.string.zy_app_url) + "?user_id=9" + memberid, waitForGame());
	}

	private void form(String name, String pw) {
		type(shown("vqs_login_username_et"), name);
		type(shown("vqs_login_pw_et"), pw);
		shown("vqs_login_login_tv").performClick();
	}

	private String autoName() {
		return ((TextView) shown("vqs_autologin_userid_tv")).getText().toString();
	}

	/**
	 * `settle` comes first, so answers still in flight reach the old SDK objects and not the new
	 * ones.
	 */
	private void relaunch(boolean wipePrefs) {
		settle();
		VqsManager.vqsManager = null;
		LoginManager.loginManager = null;
		ACTFloat.actFloat = null;
		// `File.delete` fails on a directory that is not empty, so the directory placed at this
		// path in `firstStartLogsInTheDevicesLastAccount` stays there.
		new File(Constants.SDCARD_PATH + IDUtils.ID_FILE).delete();
		if (wipePrefs) {
			app.getSharedPreferences(SharedPreferencesUtils.NAME, 0).edit().clear().commit();
		}
		launch();
	}

	/**
	 * Opens the saved-accounts popup and returns its list.
	 */
	private ListView dropDown() {
		shown("vqs_login_moreid_iv").performClick();
		return (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
	}

	/**
	 * Builds row i from the adapter with no view to reuse, then finds the child view whose id has
	 * the given name.
	 */
	private View row(ListView lv, int i, String id) {
		return ViewUtils.find(lv.getAdapter().getView(i, null, lv), "id", id);
	}

	/**
	 * Usernames in the shared saved list, in the order it stores them; the assertions below expect
	 * the newest first.
	 */
	private List<String> saved() {
		List<String> names = new ArrayList<>();
		IDUtils.getSDcardIDs().forEach(u -> names.add(u.getUsername()));
		return names;
	}

	@Test
	public void startLogsInLoadsTheGameAndLogsOut() {
		String id = SdkServerStub.addAccount("alice1", "secret1", null);
		launch();
		View loading = main.findViewById(R.id.qk_img_loading);
		assertEquals(View.VISIBLE, loading.getVisibility());
		form("alice1", "secret1");
		assertGame(id);
		assertEquals(View.GONE, loading.getVisibility());
		List<String> out = new ArrayList<>();
		VqsManager.getInstance().setLogOutListerner(out::add);
		// Picks the logout control by its position: third child next to the loading image. A
		// change in layout order breaks this lookup.
		TextView logout = (TextView) ((ViewGroup) loading.getParent()).getChildAt(2);
		assertEquals("注销", logout.getText().toString());
		logout.performClick();
		assertEquals(Arrays.asList("success"), out);
	}

	@Test
	public void firstStartLogsInTheDevicesLastAccount() {
		// Gives the device a fixed id before the account is first used.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "t1-device");
		String id = SdkServerStub.addAccount("bob123", "secret2", null);
		launch();
		assertEquals(View.VISIBLE, shown("vqs_onekey_play").getVisibility());
		form("bob123", "secret2");
		assertGame(id);
		File list = new File(Constants.SDCARD_PATH + IDUtils.ID_FILE);
		// Puts a directory where the list file should be, which blocks writing to it.
		list.delete();
		new File(list, "x").mkdirs(); // 共享账号列表写不进去(如无存储权限)
		// Even with preferences wiped and the list unwritable, the next start is expected to
		// auto-login as bob123 into the same member id.
		relaunch(true);
		assertEquals("bob123", autoName());
		assertGame(id);
	}

	@Test
	public void loginViewChecksFieldsShowsServerErrorAndTogglesPassword() {
		SdkServerStub.addAccount("carol1", "secret3", null);
		launch();
		View go = shown("vqs_login_login_tv");
		// Each click shows one check's toast, in order: empty name, then empty password, then the
		// server's wrong-password error. No game loads.
		expect("用户名不能为空!", go);
		type(shown("vqs_login_username_et"), "carol1");
		expect("密码不能为空!", go);
		type(shown("vqs_login_pw_et"), "wrong12");
		expect("账号或密码不正确", go);
		assertNull(url());
		TextView pw = (TextView) shown("vqs_login_pw_et");
		// The toggle switches the password field between visible and hidden input types, one type
		// per click.
		shown("vqs_pw_visible").performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pw.getInputType());
		shown("vqs_pw_visible").performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pw.getInputType());
	}

	@Test
	public void autoLoginFollowsAMovedAccount() {
		String id = SdkServerStub.addAccount("dave12", "secret4", null);
		SdkServerStub.moveAccount("dave12", "dave34");
		saveAccount("dave12", "secret4");
		launch();
		assertEquals("dave12", autoName());
		assertGame(id);
		assertEquals("dave34", IDUtils.getSDcardID().getUsername());
	}

	@Test
	public void laterStartUsesTheAppsOwnLastAccount() {
		SdkServerStub.addAccount("erin12", "secret5", null);
		launch();
		form("erin12", "secret5");
		waitForGame();
		// After `reset`, the stub issues a new id for erin12. The game URL must carry that id, so
		// the remembered account is checked against the server again rather than reused.
		SdkServerStub.reset();
		String id = SdkServerStub.addAccount("erin12", "secret5", null);
		// Keeps the preferences but deletes the shared list, so the auto-login name must come from
		// the app's preferences.
		relaunch(false);
		assertEquals("erin12", autoName());
		assertGame(id);
	}

	@Test
	public void switchAccountThenDropDownDeletesPicksAndKeepsNewestFirst() {
		String ann = SdkServerStub.addAccount("ann111", "secret6", null);
		for (String n : new String[] { "ben222", "cat333" }) {
			SdkServerStub.addAccount(n, "secret6", null);
		}
		for (String n : new String[] { "ann111", "ben222", "cat333" }) {
			saveAccount(n, "secret6");
		}
		launch();
		assertEquals("cat333", autoName());
		// Cancelling auto-login hides the one-key button, and after two settles still no game page
		// has loaded.
		shown("vqs_autologin_cancel_img").performClick();
		assertEquals(View.INVISIBLE, shown("vqs_onekey_play").getVisibility());
		settle();
		settle();
		assertNull(url());
		ListView lv = dropDown();
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals("cat333", ((TextView) row(lv, 0, "vqs_pop_item_content_tv")).getText().toString());
		// Deleting the top row drops cat333 from the saved list and fills the name field with the
		// next newest account, ben222.
		row(lv, 0, "vqs_pop_item_delete_iv").performClick();
		assertEquals(Arrays.asList("ben222", "ann111"), saved());
		assertEquals("ben222", ((TextView) shown("vqs_login_username_et")).getText().toString());
		lv = dropDown();
		row(lv, 1, "vqs_pop_item_content_tv").performClick();
		assertEquals("ann111", ((TextView) shown("vqs_login_username_et")).getText().toString());
		// Logging in as ann111 moves it to the front of the saved list, ahead of ben222.
		shown("vqs_login_login_tv").performClick();
		assertGame(ann);
		assertEquals(Arrays.asList("ann111", "ben222"), saved());
	}
}
