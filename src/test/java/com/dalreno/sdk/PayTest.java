/*
 * Tests the pay screens: top-up from the user centre and the game's pay through `PayActivity` by
 * coins, H5 page or plugin, with coupons, pay limits, too few coins, the unpaid-order check on
 * resume, and the plugin's result codes. `login(coins)` logs in by one-key play, credits coins in
 * `SdkServerStub`, then re-initialises `VqsManager` with a pay listener that appends each callback
 * name to `calls`. Tests compare `calls` and the stub's coin and coupon counts. `started` takes
 * intents from the started-activity queue until one names the wanted class. `loaded` opens the H5
 * activity and returns the URL its WebView loaded.
 */
package com.dalreno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import com.dalreno.sdk.activity.UserActivity;
import com.dalreno.sdk.activity.WxH5WebViewActivity;
import com.dalreno.sdk.coupon.CouponItem;
import com.dalreno.sdk.coupon.CouponManager;
import com.dalreno.sdk.http.LoginListener;
import com.dalreno.sdk.http.PayListener;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.pay.PayActivity;
import com.dalreno.sdk.pay.PayFunc;
import com.dalreno.sdk.pay.PayVqsActivity;
import com.dalreno.sdk.utils.IDUtils;
import com.ipaynow.plugin.manager.route.dto.ResponseParams;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServerStub;

public class PayTest extends SdkTestBase {

	/**
	 * The H5 activity loads this prefix followed by the current order id, `PayFunc.PayOrderId`.
	 */
	private static final String PAGE = "http://pay.h5.example/h5page?mhtOrderNo=";
	private final List<String> calls = new ArrayList<>();
	/**
	 * The logged-in account's name, used to read coins and coupons from the stub.
	 */
	private String name;

	@Test
	public void topUpFromUserCentrePicksAmountAndPaysByWechatOrAlipay() {
		login(0);
		UserActivity user = open(UserActivity.class, new Intent(main, UserActivity.class));
		find(user, "vqs_user_topay").performClick();
		PayVqsActivity top = open(PayVqsActivity.class, started(PayVqsActivity.class));
		GridView grid = (GridView) find(top, "pay_kinds_gridview");
		// Grid item 3 sets a total of 100.0. A typed amount of 210 shows 2.1, one hundredth, while
		// the stub's order records 210.
		grid.getAdapter().getView(3, null, grid).performClick();
		assertEquals("100.0", text(top, "vqs_pay_total_price_tv"));
		type(find(top, "vqs_vqspay_set_et"), "210");
		assertEquals("2.1", text(top, "vqs_pay_total_price_tv"));
		find(top, "vqs_vqspay_wechat_tv").performClick();
		find(top, "vqs_pay_topay_tv").performClick();
		Intent wx = started(WxH5WebViewActivity.class);
		assertTrue(wx.getBooleanExtra("iswx", false));
		assertEquals(PAGE + PayFunc.PayOrderId, loaded(wx));
		assertEquals(210, SdkServerStub.orderAmount(PayFunc.PayOrderId));
		// Choosing the other channel opens a new order: the H5 intent now has `iswx` false and
		// carries the new order id.
		find(top, "vqs_vqspay_ali_tv").performClick();
		find(top, "vqs_pay_topay_tv").performClick();
		Intent ali = started(WxH5WebViewActivity.class);
		assertFalse(ali.getBooleanExtra("iswx", false));
		assertEquals(PAGE + PayFunc.PayOrderId, loaded(ali));
	}

	@Test
	public void gamePayChecksLoginAndOrderThenPaysByCoinH5OrPlugin() {
		SdkServerStub.payStyleWx = PayFunc.PAY_STYLE_APP_NEW;
		launch();
		// Paying before login gives only the login-first toast.
		VqsManager.getInstance().Pay("1000", "钻石", "G1", "cp");
		waitForToast("请先登录才能支付");
		login(5000);
		// An empty game order gives the order-error toast.
		VqsManager.getInstance().Pay("1000", "钻石", "", "cp");
		waitForToast("订单异常,请重试");
		PayActivity pay = open(PayActivity.class, payIntent("1000"));
		// An amount of 1000 shows as 10.0: one hundredth.
		assertEquals("10.0", text(pay, "vqs_vqspay_price_tv"));
		find(pay, "vqs_pay_topay_tv").performClick();
		Intent h5 = started(WxH5WebViewActivity.class);
		assertEquals(PAGE + PayFunc.PayOrderId, loaded(h5));
		// An intent whose `data` JSON holds an empty `data` field loads no page.
		assertNull(loaded(new Intent(main, WxH5WebViewActivity.class).putExtra("data", "{\"data\":\"\"}")));
		// With `payStyleWx` set to the app style, this channel goes through the plugin. Its
		// failure PE007 is shown in the plugin's result format and reported as `PayFailure`.
		find(pay, "vqs_vqspay_wechat_tv").performClick();
		find(pay, "vqs_pay_topay_tv").performClick();
		waitForToast("交易状态:失败\n错误码:PE007原因:未完成支付");
		assertEquals("[PayFailure]", calls.toString());
		// Back finishes the screen and reports `PayCancel`, which is the second entry in `calls`.
		find(pay, "vqs_vqspay_activity_back_tv").performClick();
		assertTrue(pay.isFinishing());
		pay = open(PayActivity.class, payIntent("1000"));
		// The coin option shows a total of 1000.0 for amount 1000. Paying it takes 1000 coins:
		// 5000 − 1000 = 4000. The user info shows the new balance only after its refresh.
		find(pay, "vqs_vqspay_456_tv").performClick();
		assertEquals("1000.0", text(pay, "vqs_pay_total_price_tv"));
		find(pay, "vqs_pay_topay_tv").performClick();
		waitForToast("支付成功");
		assertTrue(pay.isFinishing());
		assertEquals("[PayFailure, PayCancel, PaySuccess]", calls.toString());
		assertEquals(4000, SdkServerStub.coins(name));
		waitFor("coins shown", () -> "4000".equals(LoginManager.getInstance().getUserInfo().getUsercoin()));
	}

	@Test
	public void couponPickedOnThePayScreenIsSentAndUsedAfterCoinPay() {
		login(1000);
		PayActivity pay = open(PayActivity.class, payIntent("1000"));
		// `login` waited until this list filled, so the coupon is the first one the server gave.
		CouponItem coupon = CouponManager.list.get(0);
		assertEquals("抵用券 : 不使用", text(pay, "vqs_pay_coupon_tv"));
		pickCoupon(pay);
		// A 5-yuan coupon takes 500 coins off the 1000, so 1000 − 500 leaves 500. The coupon is
		// removed from the local list and from the stub.
		assertEquals("抵用券 : 新人抵用券 5元", text(pay, "vqs_pay_coupon_tv"));
		coinPay(pay);
		waitForToast("支付成功");
		assertEquals(500, SdkServerStub.coins(name));
		assertFalse(CouponManager.list.contains(coupon));
		waitFor("coupon used", () -> SdkServerStub.coupons(name) == 0);
	}

	@Test
	public void payLimitsStopPaysOverTheSingleOrTheDayLimit() {
		// With a single-pay limit of 100 and a day limit of 150, 12000 (120) is refused at once.
		// 10000 (100) is paid, leaving 50000 − 10000 = 40000. Then 6000 (60) is over the 50 left
		// for the day, so it is refused and the coins stay at 40000.
		SdkServerStub.limitStatus = 1;
		SdkServerStub.limitType = 1;
		SdkServerStub.payDayLimit = 150;
		login(50000);
		PayActivity pay = limited("12000", "150");
		assertEquals("100", text(pay, "times_xe_tv"));
		coinPay(pay);
		assertEquals("您的支付超出限额", ShadowToast.getTextOfLatestToast());
		coinPay(limited("10000", "150"));
		waitForToast("支付成功");
		assertEquals(40000, SdkServerStub.coins(name));
		coinPay(limited("6000", "50"));
		assertEquals("您的支付超出限额", ShadowToast.getTextOfLatestToast());
		settle();
		assertEquals(40000, SdkServerStub.coins(name));
	}

	@Test
	public void coinPayWithTooFewCoinsShowsTheServerError() {
		login(500);
		PayActivity pay = open(PayActivity.class, payIntent("1000"));
		coinPay(pay);
		waitForToast("平台币不足");
		assertFalse(pay.isFinishing());
		assertEquals(500, SdkServerStub.coins(name));
		assertTrue(calls.isEmpty());
	}

	@Test
	public void unpaidOrderCheckedOnResumeReportsCancelAndGivesTheCouponBack() {
		// With the web style, this channel opens the H5 activity. It must end on the gateway's
		// page, whose link has `payChannelType=13` after the order id.
		SdkServerStub.payStyleWx = PayFunc.PAY_STYLE_WEB_NEW;
		login(0);
		ActivityController<PayActivity> c = Robolectric.buildActivity(PayActivity.class, payIntent("1000")).setup();
		pickCoupon(c.get());
		find(c.get(), "vqs_vqspay_wechat_tv").performClick();
		find(c.get(), "vqs_pay_topay_tv").performClick();
		WxH5WebViewActivity w = open(WxH5WebViewActivity.class, started(WxH5WebViewActivity.class));
		WebView web = (WebView) find(w, "vqs_webview_activity_wv");
		String tn = PAGE + PayFunc.PayOrderId + "&payChannelType=13"; // the gateway's link names it last
		waitFor("pay page from the gateway", () -> tn.equals(shadowOf(web).getLastLoadedUrl()));
		// While the unpaid order holds the coupon, the refreshed list is empty.
		waitFor("coupon held by the order", () -> refreshed(true));
		// Pausing and resuming makes the screen check the order. Unpaid, it reports `PayCancel`,
		// clears the order id, keeps the screen open and gives the coupon back.
		c.pause().resume();
		waitFor("pay check", () -> !calls.isEmpty());
		assertEquals("[PayCancel]", calls.toString());
		assertEquals("", PayFunc.PayOrderId);
		assertFalse(c.get().isFinishing());
		waitFor("coupon given back", () -> refreshed(false));
	}

	@Test
	public void pluginResultCodesAreShownAndReported() {
		login(0);
		PayActivity pay = open(PayActivity.class, payIntent("1000"));
		pay.onIpaynowTransResult(result("02", "", ""));
		assertEquals("交易状态:取消", ShadowToast.getTextOfLatestToast());
		pay.onIpaynowTransResult(result("01", "E1", "余额不足"));
		assertEquals("交易状态:失败\n错误码:E1原因:余额不足", ShadowToast.getTextOfLatestToast());
		pay.onIpaynowTransResult(result("03", "E3", "超时"));
		assertEquals("交易状态:未知\n错误码:E3原因:超时", ShadowToast.getTextOfLatestToast());
		assertFalse(pay.isFinishing());
		pay.onIpaynowTransResult(result("00", "", ""));
		assertEquals("交易状态:成功", ShadowToast.getTextOfLatestToast());
		assertTrue(pay.isFinishing());
		assertEquals("[PayCancel, PayFailure, PayFailure, PaySuccess]", calls.toString());
	}

	// One-key login; then the game's pay listener is set anew (MainActivity's is private and empty).
	private void login(long coins) {
		SdkServerStub.newestVersion = "1.0";
		// Clearing the list first makes the wait below end only on the list fetched after this
		// login.
		CouponManager.list.clear();
		// Launches only when the test has not already done so, as
		// `gamePayChecksLoginAndOrderThenPaysByCoinH5OrPlugin` has.
		if (main == null) {
			launch();
		}
		shown("vqs_onekey_play").performClick();
		waitFor("coupon list", () -> !CouponManager.list.isEmpty());
		name = IDUtils.getSDcardID().getUsername();
		// The coins are credited after the account exists, since its name is known only once
		// one-key play has saved it.
		SdkServerStub.addCoins(name, coins);
		VqsManager.getInstance().init(main, new LoginListener() {
			public void LoginSuccess(String s, String u, String n, String t, String g) {
			}

			public void LoginFailure(String e) {
			}
		}, new PayListener() {
			public void PaySuccess(String r) {
				calls.add("PaySuccess");
			}

			public void PayFailure(String e) {
				calls.add("PayFailure");
			}

			public void PayCancel(String e) {
				calls.add("PayCancel");
			}
		});
	}

	/**
	 * `Pay` takes the amount as given, such as 1000 for a shown 10.0, and only queues the start of
	 * `PayActivity`; the caller builds that activity from the returned intent.
	 */
	private Intent payIntent(String fen) {
		VqsManager.getInstance().Pay(fen, "钻石", "G1", "cp");
		return started(PayActivity.class);
	}

	/**
	 * The limit row appears only after the limits have loaded, so the day remainder is read only
	 * after waiting for it.
	 */
	private PayActivity limited(String fen, String dayRemain) {
		PayActivity pay = open(PayActivity.class, payIntent(fen));
		waitFor("limits", () -> find(pay, "xiane_ll").getVisibility() == View.VISIBLE);
		assertEquals(dayRemain, text(pay, "month_xe_tv"));
		return pay;
	}

	/**
	 * Chooses the coin option, then pays.
	 */
	private static void coinPay(PayActivity pay) {
		find(pay, "vqs_vqspay_456_tv").performClick();
		find(pay, "vqs_pay_topay_tv").performClick();
	}

	/**
	 * Item 1 is the first coupon; the label before any pick reads 不使用.
	 */
	private static void pickCoupon(PayActivity pay) {
		find(pay, "vqs_pay_coupon_tv").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
	}

	/**
	 * Fetches the coupon list again on every call, so inside `waitFor` each poll pass sees the
	 * server's present state.
	 */
	private static boolean refreshed(boolean empty) {
		CouponManager.getCouponList();
		settle();
		return CouponManager.list.isEmpty() == empty;
	}

	/**
	 * Intents for other classes are taken off the queue and dropped while searching.
	 */
	private static Intent started(Class<?> cls) {
		Intent[] got = new Intent[1];
		waitFor("start of " + cls.getSimpleName(), () -> {
			for (Intent i; (i = nextStarted()) != null;) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					got[0] = i;
					return true;
				}
			}
			return false;
		});
		return got[0];
	}

	/**
	 * Null when the activity loaded no page.
	 */
	private static String loaded(Intent intent) {
		WxH5WebViewActivity w = open(WxH5WebViewActivity.class, intent);
		return shadowOf((WebView) find(w, "vqs_webview_activity_wv")).getLastLoadedUrl();
	}

	/**
	 * Builds the plugin result that `onIpaynowTransResult` reads, from the response code, error
	 * code and message.
	 */
	private static ResponseParams result(String code, String error, String msg) {
		ResponseParams p = new ResponseParams();
		p.respCode = code;
		p.errorCode = error;
		p.respMsg = msg;
		return p;
	}
}
