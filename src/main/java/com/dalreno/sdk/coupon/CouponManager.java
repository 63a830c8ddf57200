/*
 * Keeps the current user's coupons in one static list that CouponActivity also reads, and calls
 * the coupon endpoints. Init claims coupons and then refreshes the list whether or not the claim
 * succeeded. getCouponList refills the list on a good reply. UseCoupon removes a coupon locally
 * before reporting it, and CouponFailure reports an order's coupon as void. Every request reads
 * the member id from the current login.
 */
package com.dalreno.sdk.coupon;

import com.dalreno.sdk.Constants;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpUrl;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.DeviceUtils;
import com.dalreno.sdk.utils.Encrypt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 抵用券：领取、列表、使用、作废 */
public class CouponManager {
	/**
	 * The list is refilled in place with clear and add, so holders of this reference, such as
	 * CouponActivity's adapter, see the new contents.
	 */
	public static List<CouponItem> list = new ArrayList<CouponItem>();

	private static String memberid() {
		return LoginManager.getInstance().getUserInfo().getMemberid();
	}

	/** 登录后领取抵用券，然后刷新列表 */
	public static void Init() {
		HttpUrl.Post(Constants.COUPON_GET, new HttpCallBackInterface() {
			@Override
			public void onSuccess(String result) {
				getCouponList();
			}

			@Override
			public void onFailure(String errorID) {
				getCouponList();
			}
		}, Encrypt.bytesWithABC(memberid(), DeviceUtils.gameid));
	}

	public static void getCouponList() {
		getCouponList(null);
	}

	/** 刷新列表；callback 成功时 onSuccess("")，失败时 onFailure(错误码) */
	public static void getCouponList(final HttpCallBackInterface callback) {
		HttpUrl.Post(Constants.COUPON_LIST, new HttpCallBackInterface() {
			@Override
			public void onSuccess(String result) {
				String msg = "";
				try {
					JSONObject json = new JSONObject(Encrypt.decode(result));
					if (json.getString("error").equals("0")) {
						JSONArray data = json.getJSONArray("data");
						// The list is cleared only after error is "0" and the data array is found,
						// so a server error or a missing array keeps the previous coupons.
						list.clear();
						for (int i = 0; i < data.length(); i++) {
							JSONObject item = data.getJSONObject(i);
							list.add(new CouponItem(item.getString("id"), item.getString("name"),
									item.getString("amount"), item.getString("end_time")));
						}
						if (callback != null) {
							callback.onSuccess("");
						}
						return;
					}
					// optString returns an empty string when msg is absent, so onFailure gets an
					// empty message instead of an exception.
					msg = json.optString("msg");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (callback != null) {
					callback.onFailure(msg);
				}
			}

			@Override
			public void onFailure(String errorID) {
				if (callback != null) {
					callback.onFailure("404");
				}
			}
		}, Encrypt.bytesWithABC(memberid(), DeviceUtils.gameid));
	}

	/** 上报使用的抵用券并从列表移除 */
	public static void UseCoupon(CouponItem item) {
		if (item == null) {
			return;
		}
		// CouponItem does not override equals, so removal works only for the same object taken
		// from list. The report is then sent without waiting for its result.
		list.remove(item);
		HttpUrl.Post(Constants.COUPON_UPLOAD, new Ignore(), Encrypt.bytesWithABC(memberid(), DeviceUtils.gameid, item.getId()));
	}

	/** 订单未支付，作废其抵用券 */
	public static void CouponFailure(String orderId) {
		HttpUrl.Post(Constants.COUPON_FAILURE, new Ignore(), Encrypt.bytesWithABC(memberid(), orderId));
	}

	/**
	 * A callback that discards both outcomes, used for reports whose result is not needed.
	 */
	private static class Ignore implements HttpCallBackInterface {
		@Override
		public void onSuccess(String result) {
		}

		@Override
		public void onFailure(String errorID) {
		}
	}
}
