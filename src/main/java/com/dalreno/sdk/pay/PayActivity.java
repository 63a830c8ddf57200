/*
 * Checkout screen that takes an order amount in cents from its launching intent, lets the user
 * pick one of three payment modes and an optional coupon, then hands everything to
 * PayFunc.goToPay. The amount is kept both as the raw cent string mhtOrderAmt, which is what gets
 * paid and limit-checked, and as the yuan string money, which is only displayed. Each resume
 * re-queries the payment state and, when the login info flags a limit, fetches a per-payment limit
 * and a daily limit that Pay then enforces. The result arrives through onIpaynowTransResult and is
 * reported to the SDK pay listener, while backing out reports a cancel instead.
 */
package com.dalreno.sdk.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ipaynow.plugin.manager.route.dto.ResponseParams;
import com.ipaynow.plugin.manager.route.impl.ReceivePayResult;
import com.dalreno.sdk.VqsManager;
import com.dalreno.sdk.coupon.CouponItem;
import com.dalreno.sdk.coupon.CouponManager;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpUrl;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.ChannelUtil;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayActivity extends Activity implements View.OnClickListener,
		ReceivePayResult {


	private LinearLayout xiane_ll;

	private TextView vqs_vqspay_activity_back_tv, vqs_vqspay_price_tv,
			vqs_vqspay_456_tv, vqs_vqspay_ali_tv, vqs_vqspay_wechat_tv;

	private TextView vqs_pay_total_price_tv, vqs_pay_total_coin_tv;

	private TextView vqs_pay_topay_tv;

	private ImageView vqs_vqspay_456_iv, vqs_vqspay_ali_iv, vqs_vqspay_wechat_iv;

	private TextView vqs_vqspay_coin_tv;

	/**
	 * Holds a PayFunc.PAY_MODE_* value. setMode changes it, and Pay maps it to the pay_platform
	 * code.
	 */
	private int mode = 0;

	private TextView vqs_pay_activity_service_tv;
	private TextView times_xe_tv, month_xe_tv;
	/**
	 * Filled from the XE response and compared in Pay against the amount in yuan. Both stay 0
	 * until that response arrives.
	 */
	private int today_remain = 0;
	private int danci_limit = 0;
	/**
	 * Set by XE when the user's limit status and type call for checks. Pay enforces the two limits
	 * only while this is true.
	 */
	private boolean isXiane = false;

	private String money;
	private String paygameorder;

	private String mhtOrderName = "vqs游戏";
	private String mhtOrderAmt; // 支付金额;
	private String customparameter;

	private TextView vqs_pay_coupon_tv;
	private CouponItem coupon; // 选中的抵用券, null 为不使用

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ViewUtils
				.getIdByName(this, "layout", "vqs_pay_activity"));
		// Views must be bound before setText and setMode below write into them.
		initView();

		Intent intent = getIntent();
		paygameorder = intent.getStringExtra("paygameorder");
		mhtOrderAmt = intent.getStringExtra("money");

		try {
			// The intent amount is in cents, so "650" becomes "6.5". On a missing or non-numeric
			// value, money stays null and a toast is shown.
			money = "" + (Float.valueOf(mhtOrderAmt)) / 100;
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(PayActivity.this, "支付金额异常", Toast.LENGTH_SHORT).show();
		}
		customparameter = intent.getStringExtra("customparameter");

		// 设置总价
		setText();
		getQQ();

		// PAY_MODE_ZFB is preselected, so its check mark is visible when the screen opens.
		setMode(PayFunc.PAY_MODE_ZFB);
	}

	private void setText() {

		vqs_vqspay_price_tv.setText(money);
		vqs_pay_total_price_tv.setText(money);
	}

	private void initView() {
		vqs_vqspay_activity_back_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_vqspay_activity_back_tv");

		vqs_vqspay_price_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_vqspay_price_tv");
		vqs_vqspay_456_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_vqspay_456_tv");
		vqs_vqspay_ali_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_vqspay_ali_tv");
		vqs_vqspay_wechat_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_vqspay_wechat_tv");

		vqs_pay_total_price_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_pay_total_price_tv");
		vqs_pay_total_coin_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_pay_total_coin_tv");

		vqs_pay_topay_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_pay_topay_tv");

		vqs_vqspay_456_iv = (ImageView) ViewUtils.find(this, "id",
				"vqs_vqspay_456_iv");
		vqs_vqspay_ali_iv = (ImageView) ViewUtils.find(this, "id",
				"vqs_vqspay_ali_iv");
		vqs_vqspay_wechat_iv = (ImageView) ViewUtils.find(this, "id",
				"vqs_vqspay_wechat_iv");

		// 平台币余额显示
		vqs_vqspay_coin_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_vqspay_coin_tv");

		// QQ

		vqs_pay_activity_service_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_pay_activity_service_tv");
		
		//限额
		times_xe_tv= (TextView) ViewUtils.find(this, "id", "times_xe_tv");
		month_xe_tv= (TextView) ViewUtils.find(this, "id", "month_xe_tv");
		xiane_ll = (LinearLayout) ViewUtils.find(this, "id", "xiane_ll");

		//抵用券
		vqs_pay_coupon_tv = (TextView) ViewUtils.find(this, "id", "vqs_pay_coupon_tv");
		// Starts with no coupon, so the label reads as not used before any choice is made.
		setCoupon(null);

		// The coin balance is read from the logged-in user's info once, at creation.
		vqs_vqspay_coin_tv.setText("平台币余额:"
				+ LoginManager.getInstance().getUserInfo().getUsercoin());

		vqs_vqspay_activity_back_tv.setOnClickListener(this);
		vqs_vqspay_456_tv.setOnClickListener(this);
		vqs_vqspay_ali_tv.setOnClickListener(this);
		vqs_vqspay_wechat_tv.setOnClickListener(this);
		vqs_pay_topay_tv.setOnClickListener(this);
		vqs_pay_coupon_tv.setOnClickListener(this);
	}

	private void setCoupon(CouponItem item) {
		coupon = item;
		vqs_pay_coupon_tv.setText("抵用券 : " + (item == null ? "不使用" : couponName(item)));
	}

	private static String couponName(CouponItem item) {
		return item.getName() + " " + item.getAmount() + "元";
	}

	/** 从 CouponManager.list 选一张抵用券, 第一项为不使用 */
	private void chooseCoupon() {
		// Copies the list so the dialog's row indexes stay tied to this array and not to later
		// changes in CouponManager.list.
		final CouponItem[] items = CouponManager.list.toArray(new CouponItem[0]);
		String[] names = new String[items.length + 1];
		names[0] = "不使用";
		for (int i = 0; i < items.length; i++) {
			names[i + 1] = couponName(items[i]);
		}
		new AlertDialog.Builder(this).setTitle("选择抵用券")
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Row 0 is the no-coupon entry, so row n maps to items[n - 1].
						setCoupon(which == 0 ? null : items[which - 1]);
					}
				}).show();
	}

	private void setMode(int position) {
		mode = position;

		// Hides all three check marks and resets the total to yuan first, so that after the switch
		// only the chosen mode's mark and unit remain.
		vqs_vqspay_456_iv.setVisibility(View.INVISIBLE);
		vqs_vqspay_ali_iv.setVisibility(View.INVISIBLE);
		vqs_vqspay_wechat_iv.setVisibility(View.INVISIBLE);
		vqs_pay_total_price_tv.setText(money);
		vqs_pay_total_coin_tv.setText("元");

		switch (mode) {
		case PayFunc.PAY_MODE_VQS:

			vqs_vqspay_456_iv.setVisibility(View.VISIBLE);
			// Platform coins are shown at 100 per yuan: money "6.5" is displayed as "650.0".
			vqs_pay_total_price_tv.setText((Float.valueOf(money) * 100) + "");
			vqs_pay_total_coin_tv.setText("平台币");
			break;
		case PayFunc.PAY_MODE_ZFB:

			vqs_vqspay_ali_iv.setVisibility(View.VISIBLE);
			break;
		case PayFunc.PAY_MODE_WX:

			vqs_vqspay_wechat_iv.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Back reports a cancel to the pay listener before closing, just as onBackPressed does.
		if (OtherUtils.isclicked(v, vqs_vqspay_activity_back_tv)) {
			VqsManager.getInstance().getPayListener()
					.PayCancel("cancel");
			finish();

		} else if (OtherUtils.isclicked(v, vqs_vqspay_456_tv)) {

			setMode(PayFunc.PAY_MODE_VQS);
		} else if (OtherUtils.isclicked(v, vqs_vqspay_ali_tv)) {

			setMode(PayFunc.PAY_MODE_ZFB);
		} else if (OtherUtils.isclicked(v, vqs_vqspay_wechat_tv)) {

			setMode(PayFunc.PAY_MODE_WX);
		} else if (OtherUtils.isclicked(v, vqs_pay_topay_tv)) {

			Pay();
		} else if (OtherUtils.isclicked(v, vqs_pay_coupon_tv)) {

			chooseCoupon();
		}
	}

	/**
	 * Checks limits, maps the mode to a platform code, then delegates to PayFunc.goToPay. A null
	 * coupon means no coupon is used.
	 */
	private void Pay() {
		if (isXiane) {
			// Limits are compared in yuan. An amount of "650" gives 6.5, which is rejected if it
			// exceeds either limit, for example when danci_limit is 5 or when no limits have
			// loaded yet.
			Float total_price = Float.valueOf(mhtOrderAmt) / 100;
			if(total_price > today_remain || total_price > danci_limit){
				Toast.makeText(PayActivity.this, "您的支付超出限额", Toast.LENGTH_LONG).show();
				return;
			}
		}
		// Stays empty if mode matches none of the three cases.
		String pay_platform = "";
		switch (mode) {
		case PayFunc.PAY_MODE_VQS:
			pay_platform = "0";
			break;
		case PayFunc.PAY_MODE_ZFB:
			pay_platform = VqsManager.PAY_STYLE_ZFB;
			break;
		case PayFunc.PAY_MODE_WX:
			pay_platform = VqsManager.PAY_STYLE_WX;
			break;
		}
		PayFunc.goToPay(this, PayActivity.this, mhtOrderName, mhtOrderAmt,
				mode + "", paygameorder, "1", customparameter, pay_platform, coupon);
	}

	@Override
	protected void onResume() {

		// Runs on every resume, including each return to this screen, so the payment state is
		// re-queried and the limits refreshed each time.
		PayFunc.QueryPayState(this);
		
		//判断是否限额
		XE();
		
		super.onResume();
	}



	@Override
	public void onBackPressed() {
		// Reports the cancel before the default back handling closes the activity.
		VqsManager.getInstance().getPayListener()
				.PayCancel("cancel");
		super.onBackPressed();
	}
	
	private void getQQ() {
		String channelId = ChannelUtil.getChannelId(this, "vqs");
		// The channel id is encrypted and sent as the request body. The reply is decoded before it
		// is parsed.
		byte[] entity = Encrypt.bytesWithABC(channelId);
		HttpUrl.Post("http://v3.pay-service.example/qqserver", new HttpCallBackInterface() {

			@Override
			public void onSuccess(String result) {
				try {
					result = Encrypt.decode(result);
					JSONObject obj = new JSONObject(result);
					String error = obj.getString("error");

					// Any error value other than "0" leaves the default service text unchanged.
					if (OtherUtils.isEmpty(error) || !error.equals("0")) {
						return;
					}

					JSONObject data = obj.getJSONObject("data");
					JSONArray qq = data.getJSONArray("qq");
					String qq1 = "";
					String qq2 = "";
					// At most the first two QQ entries are used. If there is no second entry, qq2
					// stays empty.
					if (!OtherUtils.isEmpty(qq) && qq.length() > 0) {
						 qq1 = qq.getJSONObject(0).getString("qq");
						 if(qq.length()>1)
						 qq2 = qq.getJSONObject(1).getString("qq");
					}
					// If hotline is absent, getString throws, the catch swallows it, and the text
					// is left as it was.
					String phone = data.getString("hotline");
					vqs_pay_activity_service_tv.setText("温馨提示：\n支付成功后，可能会有5-10分钟延迟，如有问题请联系客服\n"
							+ "客服QQ1：" + qq1 + "   客服QQ2：" + qq2 + " \n24小时热线: " +phone);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(String errorID) {

			}
		}, entity);
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {

	}

	@Override
	public void onIpaynowTransResult(ResponseParams responseParams) {
		String respCode = responseParams.respCode; // 响应码
		String errorCode = responseParams.errorCode; // 错误码
		String errorMsg = responseParams.respMsg; // 错误详细说明
		StringBuilder temp = new StringBuilder();
		// Codes map to outcomes: "00" is success and closes the screen, "02" is cancel, and "01"
		// (failed) and "03" (unknown) are both reported as failure.
		if (respCode.equals("00")) {
			temp.append("交易状态:成功");
			VqsManager.getInstance().getPayListener()
					.PaySuccess("success");
			finish();
		}
		if (respCode.equals("02")) {
			temp.append("交易状态:取消");
			VqsManager.getInstance().getPayListener()
					.PayCancel("cancel");
		}
		if (respCode.equals("01")) {
			temp.append("交易状态:失败").append("\n")
					.append("错误码:" + errorCode).append("原因:" + errorMsg);
			VqsManager.getInstance().getPayListener()
					.PayFailure("failure");
		}
		if (respCode.equals("03")) {
			temp.append("交易状态:未知").append("\n")
					.append("错误码:" + errorCode).append("原因:" + errorMsg);
			VqsManager.getInstance().getPayListener()
					.PayFailure("failure");
		}
		
		// The toast is shown for every code. A code outside the four listed produces an empty
		// message.
		Toast.makeText(PayActivity.this, temp.toString(), Toast.LENGTH_SHORT)
		.show();
	}
	
	private void XE(){
		//判断是否限额
		int status  = LoginManager.getInstance().getUserInfo().getLimit().getLimit_status();
		int type = LoginManager.getInstance().getUserInfo().getLimit().getLimit_type();
		
		// Limit checks apply only when status is 1 and type is 1 or 3. Otherwise isXiane keeps its
		// previous value.
		if(status == 1 && (type == 1 || type == 3)){
			isXiane = true;
			PayFunc.IsXianE(new HttpCallBackInterface() {
				
				@Override
				public void onSuccess(String result) {
					try {
						// The limit panel is made visible before parsing, so it appears even if
						// the reply fails to parse. optInt yields 0 for any absent key.
						xiane_ll.setVisibility(View.VISIBLE);
						JSONObject obj = new JSONObject(result);
						today_remain = obj.optInt("today_remain");
						danci_limit = obj.optInt("danci_limit");
						
						//显示
						times_xe_tv.setText(danci_limit+"");
						month_xe_tv.setText(today_remain+"");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailure(String errorID) {
					
				}
			});
		}
	}
}
