/*
 * Shows a recharge screen where the user picks one of six preset amounts or types a coin count,
 * chooses between two payment modes, and starts a payment through PayFunc.goToPay. The grid
 * adapter, the text watcher and setText all write the shared field mhtOrderAmt, which Pay sends as
 * the order amount. On every resume the activity queries payment state and, for users with limits,
 * fetches the single-order and monthly caps that Pay checks. Results arrive in
 * onIpaynowTransResult, which reports success, cancel or failure to the listener held by
 * VqsManager. Leaving through the back label or the back key reports a cancel.
 */
package com.dalreno.sdk.pay;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ipaynow.plugin.manager.route.dto.ResponseParams;
import com.ipaynow.plugin.manager.route.impl.ReceivePayResult;
import com.dalreno.sdk.VqsManager;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpUrl;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.ChannelUtil;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayVqsActivity extends Activity implements View.OnClickListener, ReceivePayResult {
	/**
	 * Preset prices in yuan. Each one is shown as that price times 100 platform coins, so 20
	 * yields 2000 coins, and that same product is the order amount for the tile.
	 */
	private int[] grid_coin = new int[] { 20, 30, 50, 100, 200, 500 };
	private TextView vqs_vqspay_activity_back_tv;
	private GridView pay_kinds_gridview;
	private ImageView vqs_vqspay_ali_iv;
	private ImageView vqs_vqspay_wechat_iv;
	private EditText vqs_vqspay_set_et;
	private TextView vqs_vqspay_ali_tv;
	private TextView vqs_vqspay_wechat_tv;
	private TextView vqs_pay_total_price_tv;
	private TextView vqs_pay_total_coin_tv;
	private TextView vqs_pay_topay_tv;
	private GridAdapter adapter;
	// 12: 支付宝, 13: 微信
	private int mode = PayFunc.PAY_MODE_ZFB;
	private String mhtOrderName = "vqs游戏";
	/**
	 * Whole-number string in hundredths of a yuan, which equals the coin count. getView compares
	 * it with each tile to choose the highlighted one.
	 */
	private String mhtOrderAmt;
	private String paygameorder = "";
	private String customparameter = "";
	private TextView vqs_vqspay_activity_service_tv;
	private LinearLayout xiane_ll;
	private TextView chongzhi1_tv;
	/**
	 * Filled by XE from the reply's today_remain; Pay compares it, in yuan, against the order.
	 */
	private int today_remain;//本月限额
	/**
	 * Set only by XE when the user's limit status and type call for caps; Pay checks the caps only
	 * while this is true.
	 */
	private boolean isXiane=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout and view ids are resolved by name at runtime through ViewUtils.
		setContentView(ViewUtils.getIdByName(this, "layout", "vqs_vqspay_activity"));
		initView();
		getQQ();

	}

	private void initView() {
		vqs_vqspay_activity_back_tv = (TextView) ViewUtils.find(this, "id", "vqs_vqspay_activity_back_tv");
		pay_kinds_gridview = (GridView) ViewUtils.find(this, "id", "pay_kinds_gridview");
		vqs_vqspay_set_et = (EditText) ViewUtils.find(this, "id", "vqs_vqspay_set_et");
		vqs_vqspay_ali_iv = (ImageView) ViewUtils.find(this, "id", "vqs_vqspay_ali_iv");
		vqs_vqspay_wechat_iv = (ImageView) ViewUtils.find(this, "id", "vqs_vqspay_wechat_iv");
		vqs_vqspay_ali_tv = (TextView) ViewUtils.find(this, "id", "vqs_vqspay_ali_tv");
		vqs_vqspay_wechat_tv = (TextView) ViewUtils.find(this, "id", "vqs_vqspay_wechat_tv");
		vqs_pay_total_price_tv = (TextView) ViewUtils.find(this, "id", "vqs_pay_total_price_tv");
		vqs_pay_total_coin_tv = (TextView) ViewUtils.find(this, "id", "vqs_pay_total_coin_tv");
		vqs_pay_topay_tv = (TextView) ViewUtils.find(this, "id", "vqs_pay_topay_tv");
		vqs_vqspay_activity_service_tv = (TextView) ViewUtils.find(this, "id", "vqs_vqspay_activity_service_tv");
		xiane_ll=(LinearLayout) ViewUtils.find(this, "id", "xiane_ll");
		chongzhi1_tv=(TextView) ViewUtils.find(this, "id", "chongzhi1_tv");
		vqs_vqspay_activity_back_tv.setOnClickListener(this);
		vqs_pay_topay_tv.setOnClickListener(this);
		vqs_vqspay_ali_tv.setOnClickListener(this);
		vqs_vqspay_wechat_tv.setOnClickListener(this);
		adapter = new GridAdapter();
		pay_kinds_gridview.setAdapter(adapter);
		// Defaults to the first tile, 20 * 100 = 2000, matching the highlight getView draws before
		// any input.
		mhtOrderAmt = grid_coin[0] * 100 + "";
		vqs_vqspay_set_et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Index 7 is past the six tiles, so setText reads the amount from the typed text.
				// Refreshing the grid then drops the tile highlight unless the typed number equals
				// a tile's coin count.
				if (!OtherUtils.isEmpty(s.toString())) {
					setText(7);
					adapter.notifyDataSetChanged();
				} else {
					// An empty box shows 0, which makes Pay do nothing; mhtOrderAmt keeps its
					// previous value.
					vqs_pay_total_price_tv.setText(0 + "");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * Each call inflates a fresh item view and does not reuse convertView.
	 */
	class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return grid_coin.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final View v = View.inflate(PayVqsActivity.this, ViewUtils.getIdByName(PayVqsActivity.this, "layout", "vqs_payvqs_grid_item"), null);
			TextView vqs_vqspay_item_coin = (TextView) ViewUtils.find(v, "id", "vqs_vqspay_item_coin");
			TextView vqs_vqspay_item_price = (TextView) ViewUtils.find(v, "id", "vqs_vqspay_item_price");
			vqs_vqspay_item_coin.setText(grid_coin[position] * 100 + "平台币");
			vqs_vqspay_item_price.setText("售价 : " + grid_coin[position] + "元");
			// Long.valueOf unboxes, so this is a numeric comparison: a typed 5000 highlights the
			// 50-yuan tile.
			if (Long.valueOf(mhtOrderAmt) != grid_coin[position] * 100) {
				vqs_vqspay_item_coin.setTextColor(getResources().getColor(ViewUtils.getIdByName(PayVqsActivity.this, "color", "vqs_main_color")));
				vqs_vqspay_item_price.setTextColor(getResources().getColor(ViewUtils.getIdByName(PayVqsActivity.this, "color", "vqs_main_color")));
				v.setBackground(getResources().getDrawable(ViewUtils.getIdByName(PayVqsActivity.this, "drawable", "vqs_vqspay_item_unclick_bg")));
			} else {
				vqs_vqspay_item_coin.setTextColor(Color.WHITE);
				vqs_vqspay_item_price.setTextColor(Color.WHITE);
				v.setBackground(getResources().getDrawable(ViewUtils.getIdByName(PayVqsActivity.this, "drawable", "vqs_vqspay_item_clicked_bg")));
			}
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The amount is set from the tile, and then the coin count is written into the
					// box, which fires the watcher and recomputes the same amount from the text.
					// Tapping 50 gives 5000 coins and a price of 50.0 by both paths.
					setText(position);
					vqs_vqspay_set_et.setText((grid_coin[position] * 100) + "");
					adapter.notifyDataSetChanged();
				}
			});
			return v;
		}
	}

	/**
	 * Indexes below the grid size take the preset price. Any other index reads the box as a coin
	 * count and divides it by 100, so typing 1234 shows 12.34 and stores Math.round(12.34 * 100) =
	 * 1234. Text that Float.valueOf cannot parse throws NumberFormatException.
	 */
	private void setText(int position) {
		String coin;
		if (position < grid_coin.length) {
			coin = grid_coin[position] + "";
			vqs_pay_total_price_tv.setText(coin + ".0");
		} else {
			coin = vqs_vqspay_set_et.getText().toString();
			coin = (Float.valueOf(coin) / 100) + "";
			vqs_pay_total_price_tv.setText(coin);
		}
		// Rounding absorbs the float error from the divide and multiply, so the stored amount is a
		// whole number.
		mhtOrderAmt = Math.round(Float.valueOf(coin) * 100) + "";
	}

	@Override
	public void onClick(View v) {
		if (OtherUtils.isclicked(v, vqs_vqspay_activity_back_tv)) {
			// Reports a cancel to the pay listener before closing. The two mode labels change only
			// the mode and its check mark, never the amount.
			VqsManager.getInstance().getPayListener().PayCancel("cancel");
			finish();
		} else if (OtherUtils.isclicked(v, vqs_pay_topay_tv)) {
			Pay();
		} else if (OtherUtils.isclicked(v, vqs_vqspay_ali_tv)) {
			mode = PayFunc.PAY_MODE_ZFB;
			setKinds();
		} else if (OtherUtils.isclicked(v, vqs_vqspay_wechat_tv)) {
			mode = PayFunc.PAY_MODE_WX;
			setKinds();
		}
	}

	private void setKinds() {
		// Both marks are hidden first, so after the switch only the current mode's mark is
		// visible.
		vqs_vqspay_ali_iv.setVisibility(View.INVISIBLE);
		vqs_vqspay_wechat_iv.setVisibility(View.INVISIBLE);
		switch (mode) {
		case PayFunc.PAY_MODE_ZFB:
			vqs_vqspay_ali_iv.setVisibility(View.VISIBLE);
			break;
		case PayFunc.PAY_MODE_WX:
			vqs_vqspay_wechat_iv.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * 支付结果回调 交易状态:00表示交易成功,01交易失败,02交易取消,03未知
	 */
	@Override
	public void onIpaynowTransResult(ResponseParams responseParams) {

		String respCode = responseParams.respCode; // 返回码
		String errorCode = responseParams.errorCode; // 错误码
		String errorMsg = responseParams.respMsg; // 错误描述
		StringBuilder temp = new StringBuilder();
		// Each status code makes its own listener call. Only success closes the screen; cancel,
		// failure and unknown leave it open for another attempt. The Toast shows whatever status
		// text was collected.
		if (respCode.equals("00")) {
			temp.append("交易状态:成功");
			VqsManager.getInstance().getPayListener().PaySuccess("success");
			finish();
		}
		if (respCode.equals("02")) {
			temp.append("交易状态:取消");
			VqsManager.getInstance().getPayListener().PayCancel("cancel");
		}
		if (respCode.equals("01")) {
			temp.append("交易状态:失败").append("\n").append("错误码:" + errorCode).append("原因:" + errorMsg);
			VqsManager.getInstance().getPayListener().PayFailure("failure");
		}
		if (respCode.equals("03")) {
			temp.append("交易状态:未知").append("\n").append("错误码:" + errorCode).append("原因:" + errorMsg);
			VqsManager.getInstance().getPayListener().PayFailure("failure");
		}
		Toast.makeText(this, temp.toString(), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {

	}

	private void Pay() {
		// A price label of 0, as shown for an empty box, blocks the payment.
		if (Float.valueOf(vqs_pay_total_price_tv.getText().toString()) > 0) {
			if(isXiane){
				// Caps are compared in yuan. An amount of 5000 becomes 50.0 and is refused if it
				// exceeds either the monthly remainder or the single-order cap.
				Float orderamount = Float.valueOf(mhtOrderAmt) / 100;
				if(orderamount>today_remain || orderamount>danci_limit ){
					Toast.makeText(PayVqsActivity.this,"您的支付超出限额",Toast.LENGTH_LONG).show();
					return;
				}
			}
			// Maps the activity's mode to the VqsManager payment style sent with the order. The
			// initial value stays only for a mode outside the two cases.
			String pay_platform = "11";
			switch (mode) {
			case PayFunc.PAY_MODE_ZFB:
				pay_platform = VqsManager.PAY_STYLE_ZFB;
				break;
			case PayFunc.PAY_MODE_WX:
				pay_platform = VqsManager.PAY_STYLE_WX;
				break;
			}
			// mode is sent as its number in string form, alongside the matching pay_platform.
			PayFunc.goToPay(this, this, mhtOrderName, mhtOrderAmt, mode + "", paygameorder, "2", customparameter, pay_platform);
		}
	}

	@Override
	protected void onResume() {
		// Runs on every resume, including right after onCreate, so the caps shown and used by Pay
		// are refreshed each time the screen returns.
		PayFunc.QueryPayState(this);
		XE();
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Reports a cancel before the default back handling finishes the activity.
		VqsManager.getInstance().getPayListener().PayCancel("cancel");
		super.onBackPressed();
	}

	private void getQQ() {
		// The channel id, encoded with Encrypt.bytesWithABC, is the request body. The reply is
		// passed through Encrypt.decode before JSON parsing.
		byte[] entity = Encrypt.bytesWithABC(ChannelUtil.getChannelId(this, "vqs"));
		HttpUrl.Post("http://service.example/qqserver", new HttpCallBackInterface() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(Encrypt.decode(result));
					String error = json.getString("error");
					// Only an error value of "0" updates the notice. A failure callback or a parse
					// error leaves the text as laid out.
					if (!OtherUtils.isEmpty(error) && error.equals("0")) {
						JSONObject data = json.getJSONObject("data");
						JSONArray qq = data.getJSONArray("qq");
						String qq1 = "";
						String qq2 = "";
						// Up to two QQ entries are read, and any missing entry stays an empty
						// string.
						if (!OtherUtils.isEmpty(qq) && qq.length() > 0) {
							qq1 = qq.getJSONObject(0).getString("qq");
							if (qq.length() > 1) {
								qq2 = qq.getJSONObject(1).getString("qq");
							}
						}
						String phone = data.getString("hotline");
						vqs_vqspay_activity_service_tv.setText("温馨提示：\n支付成功后，可能会有5-10分钟延迟，如有问题请联系客服\n客服QQ1：" + qq1 + "   客服QQ2：" + qq2 + " \n24小时热线: " + phone);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String errorID) {

			}
		}, entity);
	}
	/**
	 * Single-order cap in yuan, filled by XE together with today_remain.
	 */
	private int danci_limit;
	// 有限额的用户查询单次及本月限额并显示
	private void XE(){
		// Only status 1 with type 1 or 3 enables the caps. Any other combination leaves isXiane as
		// it was and sends no query.
		int status = LoginManager.getInstance().getUserInfo().getLimit().getLimit_status();
    	int type = LoginManager.getInstance().getUserInfo().getLimit().getLimit_type();
    	if(status==1&&(type==1||type==3)){
    		isXiane=true;
    		PayFunc.IsXianE(new HttpCallBackInterface() {
				
				@Override
				public void onSuccess(String result) {
 					
					try {
						// The panel is made visible before parsing. optInt yields 0 for a missing
						// key, so a reply without caps displays 0 and makes Pay refuse any
						// positive amount.
						xiane_ll.setVisibility(View.VISIBLE);
						JSONObject data = new JSONObject(result);
						today_remain=data.optInt("today_remain");
						danci_limit=data.optInt("danci_limit");
						chongzhi1_tv.setText("您单次限额:"+danci_limit+"元,本月限额:"+today_remain+"元");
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
