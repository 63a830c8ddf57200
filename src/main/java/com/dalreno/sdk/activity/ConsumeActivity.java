/*
 * Shows the signed-in member's payment records, filtered by type (0 all, 1 top-up, 2 spending) and
 * by period (1 week, 2 one month, 3 three months). onCreate fetches all records for the last week,
 * and the choose icon toggles a filter panel. Each time button posts the member id, type and
 * period through Encrypt.bytesWithABC, then decodes the JSON reply into Item rows shown by
 * mAdapter. Picking a type only highlights it and sets choose_time to 99, which getConsume
 * ignores, so the new type is fetched once a time button is chosen. A request counter drops
 * replies that arrive after a newer request has started.
 */
package com.dalreno.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalreno.sdk.ErrorUtils;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpUrl;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConsumeActivity extends Activity implements View.OnClickListener {
	private TextView vqs_consume_choose_type_all_tv, vqs_consume_choose_type_pay_tv, vqs_consume_choose_type_consume_tv,
			vqs_consume_choose_time_week_tv, vqs_consume_choose_time_month_tv, vqs_consume_choose_time_threemonth_tv,
			vqs_consume_activity_title_tv, vqs_consume_activity_back_tv;
	private ImageView vqs_consume_activity_choose_iv, vqs_consume_activity_nonitem;
	private LinearLayout vqs_consume_activity_choose_ll;
	private ListView listview;
	private ProgressBar vqs_consume_activity_loading;
	/**
	 * Shared by the fetch callbacks and the adapter; it is cleared at the start of each fetch and
	 * filled only by the reply to the latest one.
	 */
	private List<Item> items = new ArrayList<ConsumeActivity.Item>();
	private mAdapter adapter;
	/**
	 * choose_time 99 marks that no period is chosen; any value of 4 or more makes getConsume do
	 * nothing, and setText has labels only for 1 to 3.
	 */
	private int choose_type = 0, choose_time = 1;// type为0是全部，1是充值，2是消费 time是1周
	/**
	 * Tracks whether the filter panel is open; showChoose flips it together with the panel's
	 * visibility and the icon.
	 */
	private boolean ischoose_click=false;
	/**
	 * Incremented for each fetch and captured by that fetch's callbacks, so only the reply to the
	 * newest request updates the list.
	 */
	private int request_id = 0; // 最新一次记录请求的编号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewUtils.getIdByName(this, "layout", "vqs_consume_activity"));
		initView();
		// Fetches with the starting filters, type 0 and time 1, so the screen opens on the last
		// week's full record.
		getConsume();
	}

	private void initView() {
		vqs_consume_choose_type_all_tv = (TextView) ViewUtils.find(this, "id", "vqs_consume_choose_type_all_tv");
		vqs_consume_choose_type_pay_tv = (TextView) ViewUtils.find(this, "id", "vqs_consume_choose_type_pay_tv");
		vqs_consume_choose_type_consume_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_consume_choose_type_consume_tv");
		vqs_consume_choose_time_week_tv = (TextView) ViewUtils.find(this, "id", "vqs_consume_choose_time_week_tv");
		vqs_consume_choose_time_month_tv = (TextView) ViewUtils.find(this, "id", "vqs_consume_choose_time_month_tv");
		vqs_consume_choose_time_threemonth_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_consume_choose_time_threemonth_tv");
		vqs_consume_activity_back_tv = (TextView) ViewUtils.find(this, "id", "vqs_consume_activity_back_tv");
		vqs_consume_activity_choose_iv = (ImageView) ViewUtils.find(this, "id", "vqs_consume_activity_choose_iv");
		vqs_consume_activity_choose_ll = (LinearLayout) ViewUtils.find(this, "id", "vqs_consume_activity_choose_ll");
		vqs_consume_activity_title_tv = (TextView) ViewUtils.find(this, "id", "vqs_consume_activity_title_tv");
		listview = (ListView) ViewUtils.find(this, "id", "vqs_consume_activity_listview");
		vqs_consume_activity_nonitem = (ImageView) ViewUtils.find(this, "id", "vqs_consume_activity_nonitem");
		vqs_consume_activity_loading = (ProgressBar) ViewUtils.find(this, "id", "vqs_consume_activity_loading");
		vqs_consume_choose_type_all_tv.setOnClickListener(this);
		vqs_consume_choose_type_pay_tv.setOnClickListener(this);
		vqs_consume_choose_type_consume_tv.setOnClickListener(this);
		vqs_consume_choose_time_week_tv.setOnClickListener(this);
		vqs_consume_choose_time_month_tv.setOnClickListener(this);
		vqs_consume_choose_time_threemonth_tv.setOnClickListener(this);
		vqs_consume_activity_back_tv.setOnClickListener(this);
		vqs_consume_activity_choose_iv.setOnClickListener(this);
		adapter = new mAdapter();
		// The adapter reads the items field directly, so later changes to the list need only
		// notifyDataSetChanged.
		listview.setAdapter(adapter);
	}

	/**
	 * 切换点击或未点击状态的背景
	 */
	@SuppressLint("ResourceAsColor")
	private void changeText(TextView tv, boolean isclick) {
		// Selected buttons get white text on the vqs_consume_text_bg drawable; unselected ones get
		// vqs_text_gray text on a white background.
		if (isclick) {
			tv.setTextColor(Color.WHITE);
			tv.setBackground(getResources().getDrawable(ViewUtils.getIdByName(this, "drawable", "vqs_consume_text_bg")));
		} else {
			tv.setTextColor(ViewUtils.getColor(this, "vqs_text_gray"));
			tv.setBackgroundColor(Color.WHITE);
		}
	}
	/**
	 * 如果类型点击了，则关闭上一个点击的类型
	 */
	private void nonType() {
		// Resets all three type buttons so that the caller can then highlight just one.
		changeText(vqs_consume_choose_type_all_tv, false);
		changeText(vqs_consume_choose_type_pay_tv, false);
		changeText(vqs_consume_choose_type_consume_tv, false);
	}
	/**
	 * 如果时间点击了，则关闭上一个点击的时间
	 */
	private void nonTime() {
		changeText(vqs_consume_choose_time_week_tv, false);
		changeText(vqs_consume_choose_time_month_tv, false);
		changeText(vqs_consume_choose_time_threemonth_tv, false);
	}

	@Override
	public void onClick(View v) {
		if (OtherUtils.isclicked(v, vqs_consume_choose_type_all_tv)) {
			//全部点击
			if (choose_type != 0) {
				choose_type = 0;
				// Setting 99 means no fetch runs here, and the next tap on any time button passes
				// its != check and fetches with the new type. For example, after choosing top-up,
				// tapping week sets time 1 and requests type 1, period 1.
				choose_time=99;//清空时间选择
				nonType();
				nonTime();//关闭上次点击的状态
				changeText(vqs_consume_choose_type_all_tv, true);
			}
		} else if (OtherUtils.isclicked(v, vqs_consume_choose_type_pay_tv)) {
			//充值点击
			if (choose_type != 1) {
				choose_type = 1;
				choose_time=99;//清空时间选择
				nonType();
				nonTime();//关闭上次点击的状态
				changeText(vqs_consume_choose_type_pay_tv, true);
			}
		} else if (OtherUtils.isclicked(v, vqs_consume_choose_type_consume_tv)) {
			//消费点击
			if (choose_type != 2) {
				choose_type = 2;
				choose_time=99;//清空时间选择
				nonType();
				nonTime();//关闭上次点击的状态
				changeText(vqs_consume_choose_type_consume_tv, true);
			}
		} else if (OtherUtils.isclicked(v, vqs_consume_choose_time_week_tv)) {
			//周点击
			if (choose_time != 1) {
				// Tapping the period that is already chosen does nothing because of the check
				// above, so the same filter is not fetched twice in a row.
				choose_time = 1;
				nonTime();//关闭上次点击的状态
				changeText(vqs_consume_choose_time_week_tv, true);
				getConsume();
			}
		} else if (OtherUtils.isclicked(v, vqs_consume_choose_time_month_tv)) {
			//月点击
			if (choose_time != 2) {
				choose_time = 2;
				nonTime();//关闭上次点击的状态
				changeText(vqs_consume_choose_time_month_tv, true);
				getConsume();
			}
		} else if (OtherUtils.isclicked(v, vqs_consume_choose_time_threemonth_tv)) {
			//三月点击
			if (choose_time != 3) {
				choose_time = 3;
				nonTime();//关闭上次点击的状态
				changeText(vqs_consume_choose_time_threemonth_tv, true);
				getConsume();
			}
		}else if(OtherUtils.isclicked(v, vqs_consume_activity_back_tv)){
			finish();
		}else if(OtherUtils.isclicked(v, vqs_consume_activity_choose_iv)){
			showChoose();
		}
	}

	/** 点击选择按钮 */
	private void showChoose() {
		// Each call flips the panel between visible and invisible and swaps the icon drawable to
		// match.
		if(ischoose_click==true){
			ischoose_click=false;
			vqs_consume_activity_choose_ll.setVisibility(View.INVISIBLE);
			vqs_consume_activity_choose_iv.setImageDrawable(getResources().getDrawable(ViewUtils.getIdByName(this, "drawable", "vqs_consume_choose_unclick")));
		}else{
			ischoose_click=true;
			vqs_consume_activity_choose_ll.setVisibility(View.VISIBLE);
			vqs_consume_activity_choose_iv.setImageDrawable(getResources().getDrawable(ViewUtils.getIdByName(this, "drawable", "vqs_consume_choose_clicked")));
		}
	}
	/** 设置上面的标题 */
	private void setText() {
		String time_text = "";
		String type_text = "";
		// A period outside 1 to 3 leaves time_text empty; getConsume calls this only for values
		// below 4, and the only such values ever assigned are 1, 2 and 3.
		switch (choose_time) {

		case 1:
			time_text = "最近一周的";
			break;
		case 2:
			time_text = "近一个月的";
			break;
		case 3:
			time_text = "近三个月的";
			break;
		}
		switch (choose_type) {

		case 0:
			type_text = "全部记录";
			break;
		case 1:
			type_text = "充值记录";
			break;
		case 2:
			type_text = "消费记录";
			break;
		}
		vqs_consume_activity_title_tv.setText(time_text + type_text);
	}

	/** 获取记录 */
	private void getConsume() {
		// Values of 4 or more, such as the 99 set by a type tap, skip the whole fetch and leave
		// the list and title as they were.
		if (choose_time < 4) {
			setText();
			vqs_consume_activity_loading.setVisibility(View.VISIBLE);//显示loading
			vqs_consume_activity_nonitem.setVisibility(View.INVISIBLE);//关闭暂无记录
			//收起选择面板
			if(ischoose_click==true){
				// Closes the panel if it is open, which also sets ischoose_click back to false.
				showChoose();
			}
			// The old rows are cleared and shown as empty before the request goes out, so earlier
			// results do not mix with the new reply.
			items.clear();
			adapter.notifyDataSetChanged();
			// For example, tapping week and then month quickly gives ids 1 and 2; when reply 1
			// arrives request_id is already 2, so that reply is dropped.
			final int id = ++request_id;
			// Type and period are sent as decimal strings; for example, top-ups over three months
			// send "1" and "3".
			byte[] entity = Encrypt.bytesWithABC(LoginManager.getInstance().getUserInfo().getMemberid(), "" + choose_type,
					"" + choose_time);
			HttpUrl.Post("http://v3.vendor.example/mypay", new HttpCallBackInterface() {

				@Override
				public void onSuccess(String result) {
					if (id != request_id) return; // 已有更新的请求
					try {
						vqs_consume_activity_loading.setVisibility(View.GONE);//移除loading
						JSONObject json = new JSONObject(Encrypt.decode(result));
						String error = json.getString("error");
						// A missing error, data, gamename, pay_money or paytime key throws, which
						// lands in the catch; that shows the no-records image with a generic
						// error.
						if (error.equals("0")) {
							JSONArray data = json.getJSONArray("data");
							for (int i = 0; i < data.length(); i++) {
								JSONObject json_item = data.getJSONObject(i);
								Item item = new Item();
								item.setTitle(json_item.getString("gamename"));
								item.setRmb(json_item.getString("pay_money"));
								item.setTime(json_item.getString("paytime"));
								items.add(item);
							}
							// An empty data array shows the no-records image over the empty list.
							if(items.size()==0){
								vqs_consume_activity_nonitem.setVisibility(View.VISIBLE);
							}else{
								vqs_consume_activity_nonitem.setVisibility(View.INVISIBLE);
							}
							adapter.notifyDataSetChanged();
						} else {
							vqs_consume_activity_nonitem.setVisibility(View.VISIBLE);
							String msg = json.getString("msg");
							// A non-zero error with an empty msg shows only the no-records image,
							// with no error message.
							if(!OtherUtils.isEmpty(msg)){
								ErrorUtils.Error(ConsumeActivity.this, msg);
							}
						}
					} catch (Exception e) {
						vqs_consume_activity_nonitem.setVisibility(View.VISIBLE);
						ErrorUtils.Error(ConsumeActivity.this, "");
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(String errorID) {
					// Failures of older requests are ignored too, so an old failure cannot hide
					// the loading spinner of a newer request.
					if (id != request_id) return; // 已有更新的请求
					vqs_consume_activity_loading.setVisibility(View.GONE);//移除loading
					vqs_consume_activity_nonitem.setVisibility(View.VISIBLE);
					ErrorUtils.Error(ConsumeActivity.this, "404");
				}
			}, entity);
		}
	}

	/**
	 * Holds one row's game name, amount and time exactly as the server's strings, without
	 * formatting.
	 */
	class Item {
		String title, rmb, time;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getRmb() {
			return rmb;
		}

		public void setRmb(String rmb) {
			this.rmb = rmb;
		}

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}

	}

	/**
	 * Lists items in their stored order; getItemId returns 0 for every row, so row ids carry no
	 * meaning.
	 */
	class mAdapter extends BaseAdapter {
		TextView title_tv, rmb_tv, time_tv;

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// When OtherUtils.isEmpty reports no recycled view, a new row is inflated; otherwise
			// the recycled view is filled again with this position's data.
			if (OtherUtils.isEmpty(convertView)) {
				convertView = View.inflate(ConsumeActivity.this,
						ViewUtils.getIdByName(ConsumeActivity.this, "layout", "vqs_consume_item_layout"), null);
			}
			//每次从当前行的视图中取控件，避免复用时写到别的行
			title_tv = (TextView) ViewUtils.find(convertView, "id", "vqs_consume_item_title");
			rmb_tv = (TextView) ViewUtils.find(convertView, "id", "vqs_consume_item_rmb");
			time_tv = (TextView) ViewUtils.find(convertView, "id", "vqs_consume_item_time");
			title_tv.setText(items.get(position).getTitle());
			rmb_tv.setText(items.get(position).getRmb());
			time_tv.setText(items.get(position).getTime());
			return convertView;
		}

	}

}
