package com.dalreno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.dalreno.sdk.utils.IDUtils;

import org.junit.Test;

public class OneKeyPlayTest extends SdkTestBase {

	@Test
	public void oneKeyPlayRegistersLogsInAndLoadsTheGame() {
		launch();
		shown("vqs_onekey_play").performClick();
		waitForToast("您的默认密码为:vqs123456,请及时修改");
		WebView web = main.findViewById(R.id.root_web_view);
		waitFor("game page", () -> shadowOf(web).getLastLoadedUrl() != null);
		String name = IDUtils.getSDcardID().getUsername();
		assertTrue(name.startsWith("v3_"));
		assertEquals(main.getString(R.string.zy_app_url) + "?user_id="
				+ com.dalreno.sdk.login.LoginManager.getInstance().getUserInfo().getPlayerid(),
				shadowOf(web).getLastLoadedUrl());
	}
}
