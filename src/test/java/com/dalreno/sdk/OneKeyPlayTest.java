/*
 * A fresh start with one-key play registers a generated account whose name begins `v3_`. It shows
 * the default-password toast and loads the game with the player id in the URL.
 */
package com.dalreno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.IDUtils;

import org.junit.Test;

public class OneKeyPlayTest extends SdkTestBase {

	@Test
	public void oneKeyPlayRegistersLogsInAndLoadsTheGame() {
		launch();
		shown("vqs_onekey_play").performClick();
		waitForToast("您的默认密码为:vqs123456,请及时修改");
		String url = waitForGame();
		assertTrue(IDUtils.getSDcardID().getUsername().startsWith("v3_"));
		assertEquals(main.getString(R.string.zy_app_url) + "?user_id="
				+ LoginManager.getInstance().getUserInfo().getPlayerid(), url);
	}
}
