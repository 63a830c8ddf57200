/*
 * Shows the user's coupons with name, amount and expiry. The list lives in CouponManager's static
 * list. This activity asks CouponManager.getCouponList to refresh it, then notifies its adapter,
 * which reads that shared list by position. A spinner covers the request, and an empty-state image
 * shows when the list is empty or the refresh fails.
 */
package com.dalreno.sdk.coupon;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalreno.sdk.ErrorUtils;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

/** 抵用券列表 */
public class CouponActivity extends Activity implements View.OnClickListener {
	private TextView vqs_coupon_activity_back_tv;
	private ImageView vqs_coupon_activity_nonitem;
	private ProgressBar vqs_coupon_activity_loading;
	private mAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewUtils.getIdByName(this, "layout", "vqs_coupon_activity"));
		vqs_coupon_activity_back_tv = (TextView) ViewUtils.find(this, "id", "vqs_coupon_activity_back_tv");
		vqs_coupon_activity_nonitem = (ImageView) ViewUtils.find(this, "id", "vqs_coupon_activity_nonitem");
		vqs_coupon_activity_loading = (ProgressBar) ViewUtils.find(this, "id", "vqs_coupon_activity_loading");
		ListView listview = (ListView) ViewUtils.find(this, "id", "vqs_coupon_activity_listview");
		vqs_coupon_activity_back_tv.setOnClickListener(this);
		adapter = new mAdapter();
		listview.setAdapter(adapter);
		getList();
	}

	@Override
	public void onClick(View v) {
		if (OtherUtils.isclicked(v, vqs_coupon_activity_back_tv)) {
			finish();
		}
	}

	/** 获取抵用券 */
	private void getList() {
		vqs_coupon_activity_loading.setVisibility(View.VISIBLE);//显示loading
		vqs_coupon_activity_nonitem.setVisibility(View.GONE);
		// This callback only toggles views. CouponManager has already refilled the shared list
		// before calling onSuccess, and it passes an empty string as the result.
		CouponManager.getCouponList(new HttpCallBackInterface() {
			@Override
			public void onSuccess(String result) {
				vqs_coupon_activity_loading.setVisibility(View.GONE);//移除loading
				vqs_coupon_activity_nonitem.setVisibility(CouponManager.list.size() == 0 ? View.VISIBLE : View.GONE);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(String msg) {
				vqs_coupon_activity_loading.setVisibility(View.GONE);
				vqs_coupon_activity_nonitem.setVisibility(View.VISIBLE);
				// On failure CouponManager leaves its list as it was, so the adapter still shows
				// any coupons loaded earlier.
				adapter.notifyDataSetChanged();
				// msg is the server's msg, an empty string after a parse error, or "404" after a
				// transport failure.
				ErrorUtils.Error(CouponActivity.this, msg);
			}
		});
	}

	/**
	 * The adapter is backed by CouponManager.list itself, so any change to that list must be
	 * followed by notifyDataSetChanged.
	 */
	class mAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return CouponManager.list.size();
		}

		@Override
		public Object getItem(int position) {
			return CouponManager.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (OtherUtils.isEmpty(convertView)) {
				convertView = View.inflate(CouponActivity.this,
						ViewUtils.getIdByName(CouponActivity.this, "layout", "vqs_coupon_item"), null);
			}
			// The amount string is shown as received with 元 appended, so "10" becomes "10元"; the
			// expiry follows a 有效期至 prefix.
			CouponItem item = CouponManager.list.get(position);
			((TextView) ViewUtils.find(convertView, "id", "vqs_coupon_item_name")).setText(item.getName());
			((TextView) ViewUtils.find(convertView, "id", "vqs_coupon_item_amount")).setText(item.getAmount() + "元");
			((TextView) ViewUtils.find(convertView, "id", "vqs_coupon_item_time")).setText("有效期至 " + item.getEnd_time());
			return convertView;
		}
	}
}
