/*
 * Runs the user-centre screens against the in-memory SdkServerStub. Each test calls login first,
 * because item and the server hooks need the logged-in name. item then opens UserActivity, clicks
 * one entry and follows the intent that click started into the target activity. The tests wait for
 * the stub's fixed data to reach lists and text views, then drive filters, tabs and buttons. rows
 * and row read a ListView through its adapter, so they work without a layout pass.
 */
package com.dalreno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalreno.sdk.activity.ConsumeActivity;
import com.dalreno.sdk.activity.MyMsgActivity;
import com.dalreno.sdk.activity.MygiftActivity;
import com.dalreno.sdk.activity.OpenMsgActivity;
import com.dalreno.sdk.activity.UserActivity;
import com.dalreno.sdk.activity.UserServiceActivity;
import com.dalreno.sdk.coupon.CouponActivity;
import com.dalreno.sdk.coupon.CouponManager;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.pay.PayActivity;
import com.dalreno.sdk.utils.ViewUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import sdkserver.SdkServerStub;

public class UserCentreTest extends SdkTestBase {

	/**
	 * Username of the account that login created; the stub's hooks look accounts up by it.
	 */
	private String name;

	private void login() {
		// The stub's /version answers fail when the app version is not older: older("1.0", "1.0")
		// finds every part equal and returns false. So no newer version is offered unless the
		// app's versionName is below 1.0.
		SdkServerStub.newestVersion = "1.0";
		launch();
		shown("vqs_onekey_play").performClick();
		waitForGame();
		name = LoginManager.getInstance().getUserInfo().getUsername();
	}

	/**
	 * Opens a fresh UserActivity for every call, so the screen behind it never holds stale data.
	 */
	private <T extends Activity> T item(String id, Class<T> cls) {
		UserActivity u = open(UserActivity.class, new Intent(main, UserActivity.class));
		// Drains intents queued by earlier steps, so the nextStarted after the click gives the
		// intent that the click started.
		while (nextStarted() != null) {
		}
		find(u, id).performClick();
		Intent i = nextStarted();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return open(cls, i);
	}

	private static int rows(Activity a, String list) {
		return ((ListView) find(a, list)).getAdapter().getCount();
	}

	/**
	 * Asks the adapter for a new view (null convertView), so the row reflects the adapter's data
	 * even if the ListView never laid out its children.
	 */
	private static View row(Activity a, String list, int i) {
		ListView lv = (ListView) find(a, list);
		return lv.getAdapter().getView(i, null, lv);
	}

	@Test
	public void consumeRecordsFollowTypeAndTimeFilters() {
		login();
		String l = "vqs_consume_activity_listview";
		ConsumeActivity none = item("vqs_useractivity_consume_tv", ConsumeActivity.class);
		waitFor("no records", () -> find(none, "vqs_consume_activity_nonitem").getVisibility() == View.VISIBLE);
		assertEquals(0, rows(none, l));
		// Adds a 1000-fen recharge record, which the stub formats as yuan(1000) = "10.00".
		SdkServerStub.addCoins(name, 1000);
		// Drains the intents left by the consume screen before Pay starts PayActivity.
		while (nextStarted() != null) {
		}
		VqsManager.getInstance().Pay("300", "宝石", "G1", "c");
		PayActivity pay = open(PayActivity.class, nextStarted());
		find(pay, "vqs_vqspay_456_tv").performClick();
		find(pay, "vqs_pay_topay_tv").performClick();
		waitForToast("支付成功");
		ConsumeActivity c = item("vqs_useractivity_consume_tv", ConsumeActivity.class);
		// The stub walks records newest first, so row 0 is the 3.00 coin payment and row 1 is the
		// 10.00 recharge.
		waitFor("all records", () -> rows(c, l) == 2);
		assertEquals("最近一周的全部记录", text(c, "vqs_consume_activity_title_tv"));
		assertTrue(hasText(row(c, l, 0), "3.00") && hasText(row(c, l, 1), "10.00"));
		// The recharge type with the week range should keep only the 10.00 record.
		find(c, "vqs_consume_choose_type_pay_tv").performClick();
		find(c, "vqs_consume_choose_time_week_tv").performClick();
		waitFor("recharges", () -> rows(c, l) == 1);
		assertEquals("最近一周的充值记录", text(c, "vqs_consume_activity_title_tv"));
		assertTrue(hasText(row(c, l, 0), "10.00"));
		// The consume type with the month range should keep only the 3.00 record.
		find(c, "vqs_consume_choose_type_consume_tv").performClick();
		find(c, "vqs_consume_choose_time_month_tv").performClick();
		waitFor("consumption", () -> rows(c, l) == 1 && hasText(row(c, l, 0), "3.00"));
		assertEquals("近一个月的消费记录", text(c, "vqs_consume_activity_title_tv"));
		assertEquals(View.INVISIBLE, find(c, "vqs_consume_activity_nonitem").getVisibility());
	}

	@Test
	public void giftIsClaimedAndItsCodeCopied() {
		login();
		String l = "vqs_mygift_activity_listview";
		MygiftActivity g = item("vqs_useractivity_mygift_tv", MygiftActivity.class);
		waitFor("gifts", () -> rows(g, l) == 2);
		assertTrue(hasText(row(g, l, 0), "新手礼包") && hasText(row(g, l, 1), "VIP礼包"));
		// The VIP gift has a total of 1, so this claim takes the last code and its remaining count
		// drops to 1 - 1 = 0.
		ViewUtils.find(row(g, l, 1), "id", "vqs_gift_getgift").performClick();
		TextView code = (TextView) shown("vqs_gift_dialog_code_tv");
		// Runs the main looper one task at a time with a 30-second wall-clock limit. The list
		// check below then runs right after the code appears, before the reload has settled.
		long end = System.currentTimeMillis() + 30000;
		while (!code.getText().toString().startsWith("激活码 : GIFT2")) { // one message at a time: the list reloads next
			assertTrue("code", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		ListView lv = (ListView) find(g, l);
		// ListView keeps its own item count, updated only when the adapter reports a change. Equal
		// counts show the list was notified of the new data.
		assertEquals("the list is told while it reloads", lv.getAdapter().getCount(), lv.getCount());
		shown("vqs_gift_dialog_copy_tv").performClick();
		waitForToast("复制成功");
		ClipboardManager cm = (ClipboardManager) g.getSystemService(Context.CLIPBOARD_SERVICE);
		// substring(6) removes the prefix "激活码 : " (three characters, space, colon, space), which
		// leaves only the code.
		assertEquals(code.getText().toString().substring(6), cm.getPrimaryClip().getItemAt(0).getText().toString());
		// The claimed gift stays in the list, now showing the look button instead of the claim
		// button.
		waitFor("claimed, none left, still listed", () -> rows(g, l) == 2
				&& ViewUtils.find(row(g, l, 1), "id", "vqs_gift_lookgift").getVisibility() == View.VISIBLE);
		assertEquals("0", ((TextView) ViewUtils.find(row(g, l, 1), "id", "vqs_gift_item_count")).getText().toString());
	}

	@Test
	public void serverOpeningsTodayAndTomorrow() {
		login();
		String today = "vqs_openmsg_today_listview", tom = "vqs_openmsg_tom_listview";
		OpenMsgActivity o = item("vqs_useractivity_openmsg_tv", OpenMsgActivity.class);
		waitFor("openings", () -> rows(o, today) == 2 && rows(o, tom) == 1);
		assertTrue(hasText(row(o, today, 0), "烈焰  101区") && hasText(row(o, today, 0), SdkServerStub.GAME_NAME));
		// Passes row 0's view as convertView for position 1. The adapter must overwrite every text
		// of the reused view, not keep the first server's.
		View first = row(o, today, 0);
		row(o, today, 1);
		ListView lv = (ListView) find(o, today);
		assertTrue(hasText(lv.getAdapter().getView(1, first, lv), "寒冰  102区")); // a reused row shows its own server
		assertEquals(View.VISIBLE, find(o, today).getVisibility());
		find(o, "vqs_openmsg_tom_iv").performClick();
		assertEquals(View.VISIBLE, find(o, tom).getVisibility());
		assertEquals(View.INVISIBLE, find(o, today).getVisibility());
		assertTrue(hasText(row(o, tom, 0), "雷霆  103区"));
	}

	@Test
	public void serviceHotlineDialsAndQqWithoutAppToasts() {
		login();
		UserServiceActivity s = item("vqs_useractivity_userservice_tv", UserServiceActivity.class);
		waitFor("hotline", () -> text(s, "vqs_userserver_phone").equals("24小时热线 : 400-000-1234"));
		assertEquals("客服QQ1 : 800012345", text(s, "vqs_userserver_qq1"));
		assertEquals("客服QQ2 : 800012346", text(s, "vqs_userserver_qq2"));
		find(s, "vqs_userserver_phone").performClick();
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:400-000-1234", dial.getDataString());
		// From here on, Robolectric fails startActivity for any intent that no installed activity
		// handles. The QQ click therefore cannot launch and must fall back to the toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		find(s, "vqs_userserver_qq1").performClick();
		waitForToast("未安装QQ");
	}

	@Test
	public void myMessagesAreListed() {
		login();
		String l = "vqs_mymsg_activity_listview";
		MyMsgActivity m = item("vqs_useractivity_mymsg_tv", MyMsgActivity.class);
		waitFor("messages", () -> rows(m, l) == 2);
		assertTrue(hasText(row(m, l, 0), "欢迎来到" + SdkServerStub.GAME_NAME));
		assertTrue(hasText(row(m, l, 0), name + "，欢迎加入游戏！"));
		assertEquals(View.GONE, find(m, "vqs_mymsg_activity_nonitem").getVisibility());
	}

	@Test
	public void couponFetchedAfterLoginAndListed() {
		// CouponManager.list is static and outlives a test, so it is emptied here. The size of 1
		// below then reflects only this login's fetch.
		CouponManager.list.clear();
		login();
		// The stub gives each member one coupon, once, so exactly one arrives after login.
		waitFor("coupon", () -> CouponManager.list.size() == 1);
		assertEquals("新人抵用券", CouponManager.list.get(0).getName());
		String l = "vqs_coupon_activity_listview";
		CouponActivity c = item("vqs_useractivity_coupon_tv", CouponActivity.class);
		waitFor("list", () -> find(c, "vqs_coupon_activity_loading").getVisibility() == View.GONE);
		assertEquals(1, rows(c, l));
		// The stub stores the amount as "5"; the row is expected to render it as "5元".
		assertTrue(hasText(row(c, l, 0), "新人抵用券") && hasText(row(c, l, 0), "5元"));
		assertEquals(View.GONE, find(c, "vqs_coupon_activity_nonitem").getVisibility());
	}
}
