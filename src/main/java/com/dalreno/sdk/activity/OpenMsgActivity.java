/*
 * Shows a game's server-opening list for two days, each day in its own ListView, with a shared
 * empty-state image and a loading spinner. onCreate builds the views and adapters, then fires two
 * POST requests through getData, one with flag "1" for todaylist and one with flag "0" for
 * tomlist. Each reply decodes JSON into Item rows, appends them to the matching list and refreshes
 * both adapters. The adapters read todaylist and tomlist directly, and loadingCount is shared by
 * both callbacks to decide when the spinner can hide. onClick switches which day's list is
 * visible.
 */
package com.dalreno.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpUrl;
import com.dalreno.sdk.utils.DeviceUtils;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.ImageUtils;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenMsgActivity extends Activity implements View.OnClickListener{

	private TextView vqs_openmsg_activity_back_tv;
	private LinearLayout vqs_openmsg_tom_ll;
	private LinearLayout vqs_vqs_openmsg_today_ll;
	private ImageView vqs_openmsg_tom_iv;
	private ImageView vqs_openmsg_today_iv;
	private ListView vqs_openmsg_today_listview;
	private ListView vqs_openmsg_tom_listview;
	private ImageView nonitem;
	private ProgressBar loading;
	private TodayAdapter todayAdapter;
	private TomAdapter tomAdapter;
	/**
	 * Backing store for TodayAdapter; rows are only appended, so a list grows with every
	 * successful reply for its day.
	 */
	private List<Item> todaylist=new ArrayList<OpenMsgActivity.Item>();
	/**
	 * Backing store for TomAdapter, filled only by the request sent with flag "0".
	 */
	private List<Item> tomlist=new ArrayList<OpenMsgActivity.Item>();
	/**
	 * Each reply, success or failure, decrements it once, so the spinner hides only on the second
	 * reply: 2 becomes 1 on the first and 0 on the second.
	 */
	private int loadingCount = 2; // 今天、明天两个请求未返回的个数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout id is looked up by resource name at run time instead of through a generated R
		// constant.
		setContentView(ViewUtils.getIdByName(this, "layout", "vqs_openmsg_activity"));
		initView();
		// The two requests run independently, so their callbacks can arrive in either order;
		// nothing here depends on which finishes first.
		getData("1");
		getData("0");
	}

	private void initView() {
		vqs_openmsg_activity_back_tv = (TextView) ViewUtils.find(this, "id", "vqs_openmsg_activity_back_tv");
		vqs_openmsg_tom_ll = (LinearLayout) ViewUtils.find(this, "id", "vqs_openmsg_tom_ll");
		vqs_vqs_openmsg_today_ll = (LinearLayout) ViewUtils.find(this, "id", "vqs_vqs_openmsg_today_ll");
		vqs_openmsg_tom_iv = (ImageView) ViewUtils.find(this, "id", "vqs_openmsg_tom_iv");
		vqs_openmsg_today_iv = (ImageView) ViewUtils.find(this, "id", "vqs_openmsg_today_iv");
		vqs_openmsg_today_listview = (ListView) ViewUtils.find(this, "id", "vqs_openmsg_today_listview");
		vqs_openmsg_tom_listview = (ListView) ViewUtils.find(this, "id", "vqs_openmsg_tom_listview");
		nonitem = (ImageView) ViewUtils.find(this, "id", "nonitem");
		loading = (ProgressBar) ViewUtils.find(this, "id", "loading");
		
		vqs_openmsg_activity_back_tv.setOnClickListener(this);
		vqs_openmsg_today_iv.setOnClickListener(this);
		vqs_openmsg_tom_iv.setOnClickListener(this);
		// Stays visible until loadingCount reaches zero in one of the callbacks.
		loading.setVisibility(View.VISIBLE);

		// The adapters are attached before any data arrives; they report size 0 until a callback
		// appends rows and calls notifyDataSetChanged.
		todayAdapter=new TodayAdapter();
		tomAdapter=new TomAdapter();
		vqs_openmsg_today_listview.setAdapter(todayAdapter);
		vqs_openmsg_tom_listview.setAdapter(tomAdapter);
	}

	@Override
	public void onClick(View v) {
		//返回
		if (OtherUtils.isclicked(v, vqs_openmsg_activity_back_tv)) {
			this.finish();
		}
		//今天app
		else if (OtherUtils.isclicked(v, vqs_openmsg_today_iv)) {
			// The today branch hides tomorrow's list, shows vqs_openmsg_tom_ll and hides
			// vqs_vqs_openmsg_today_ll, so the two bars swap visibility.
			vqs_openmsg_tom_listview.setVisibility(View.INVISIBLE);
			vqs_openmsg_tom_ll.setVisibility(View.VISIBLE);
			vqs_vqs_openmsg_today_ll.setVisibility(View.INVISIBLE);
			// Whether the list or the nonitem image shows depends on the row count at click time,
			// so a reply that lands later is reflected on the next click.
			if (todaylist.size()>0) {
				vqs_openmsg_today_listview.setVisibility(View.VISIBLE);
				nonitem.setVisibility(View.INVISIBLE);
			}else{
				vqs_openmsg_today_listview.setVisibility(View.INVISIBLE);
				nonitem.setVisibility(View.VISIBLE);
			}
		}
		//明天app
		else if (OtherUtils.isclicked(v, vqs_openmsg_tom_iv)) {
			// Mirror of the today branch: hides today's list and swaps the two bars the other way.
			vqs_openmsg_today_listview.setVisibility(View.INVISIBLE);
			vqs_openmsg_tom_ll.setVisibility(View.INVISIBLE);
			vqs_vqs_openmsg_today_ll.setVisibility(View.VISIBLE);
			if (tomlist.size()>0) {
				vqs_openmsg_tom_listview.setVisibility(View.VISIBLE);
				nonitem.setVisibility(View.INVISIBLE);
			}else{
				vqs_openmsg_tom_listview.setVisibility(View.INVISIBLE);
				nonitem.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * 获取数据 获取两次  istoday=1今天  istoday=0明天
	 */
	private void getData(final String isToday){
		// The request body packs DeviceUtils.gameid and the day flag through Encrypt.bytesWithABC;
		// the flag is also captured by the callback to choose the target list.
		byte[] content=Encrypt.bytesWithABC(DeviceUtils.gameid,isToday);
		HttpUrl.Post("http://v3.sdk.example/openlist", new HttpCallBackInterface() {		
			@Override
			public void onSuccess(String result) {			
				try {
					// Decremented before parsing, so a reply that later throws still counts toward
					// hiding the spinner.
					if (--loadingCount == 0) loading.setVisibility(View.INVISIBLE);
					JSONObject json=new JSONObject(Encrypt.decode(result));
					String error=json.getString("error");
					// Only an error value of exactly "0" is treated as success; any other value
					// falls to the else branch.
					if (!OtherUtils.isEmpty(error)&&error.equals("0")) {
						JSONObject data=json.getJSONObject("data");
						// Game name and icon come once per reply and are copied into every row
						// built from openinfo.
						JSONObject gameinfo=data.getJSONObject("gameinfo");
						String gamename=gameinfo.getString("gamename");
						String gameicon=gameinfo.getString("gameicon");
						JSONArray openinfo=data.getJSONArray("openinfo");
						for(int i=0;i<openinfo.length();i++){
							Item item=new Item();
							String open_time=openinfo.getJSONObject(i).getString("open_time");
							String server_name=openinfo.getJSONObject(i).getString("server_name");
							String qufu=openinfo.getJSONObject(i).getString("qufu");											
					        item.setIcon(gameicon);
					        item.setTitle(gamename);
					        item.setTime(open_time);
					        // The info line joins server_name and qufu with two spaces, e.g. "S12"
					        // and "A" give "S12  A".
					        item.setInfo(server_name+"  "+qufu);
					        if (isToday.equals("1")) {
								todaylist.add(item);
							}else {
								tomlist.add(item);
							}
					        // Both adapters are refreshed after every appended row, whichever list
					        // received it.
					        todayAdapter.notifyDataSetChanged();
					        tomAdapter.notifyDataSetChanged();				        
						}
						// Only the today request adjusts list visibility after a successful load;
						// tomorrow's list is shown through onClick.
						if (isToday.equals("1")) {
							if (todaylist.size()>0) {
								vqs_openmsg_today_listview.setVisibility(View.VISIBLE);
							}else{
								vqs_openmsg_today_listview.setVisibility(View.INVISIBLE);
								nonitem.setVisibility(View.VISIBLE);
							}
							
						}											
					}else{
						// A non-zero error for today's request leaves the today list hidden and
						// shows the empty-state image.
						if (isToday.equals("1")) {
							vqs_openmsg_today_listview.setVisibility(View.INVISIBLE);
							nonitem.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {
					// Any exception while parsing either reply, including a missing key, hides
					// tomorrow's list and shows the empty-state image.
					vqs_openmsg_tom_listview.setVisibility(View.INVISIBLE);
					nonitem.setVisibility(View.VISIBLE);
					e.printStackTrace();
				}

			}
			@Override
			public void onFailure(String errorID) {
				// A network failure of either request counts toward loadingCount just like a
				// success.
				if (--loadingCount == 0) loading.setVisibility(View.INVISIBLE);
				vqs_openmsg_tom_listview.setVisibility(View.INVISIBLE);
				nonitem.setVisibility(View.VISIBLE);
			}
		},content);
	}
	/**
	 * One row of the opening list: icon URL, game title, opening time and the combined server
	 * text.
	 */
	class Item {
		String icon;
		String title;
		String time;
		String info;
		String hot;
		public String getIcon() {
			return icon;
		}
		public void setIcon(String icon) {
			this.icon = icon;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getTime() {
			return time;
		}
		public void setTime(String time) {
			this.time = time;
		}
		public String getInfo() {
			return info;
		}
		public void setInfo(String info) {
			this.info = info;
		}
		public String getHot() {
			return hot;
		}
		public void setHot(String hot) {
			this.hot = hot;
		}
	}
	
	/**
	 * Adapter over todaylist; getCount and getView index the outer list directly, so rows appear
	 * as soon as the list grows and notifyDataSetChanged is called.
	 */
	class TodayAdapter extends BaseAdapter{
		/**
		 * Scratch view references overwritten on each getView call; they hold no per-row state.
		 */
		ImageView icon;
		TextView title;
		ImageView hot;
		TextView time;
		TextView info;
		@Override
		public int getCount() {	
			return todaylist.size();
		}

		@Override
		public Object getItem(int position) {
			
			return todaylist.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused; only when none is passed is the item layout inflated.
			if (OtherUtils.isEmpty(convertView)) {
				convertView=View.inflate(OpenMsgActivity.this, ViewUtils.getIdByName(OpenMsgActivity.this, "layout", "vqs_openmsg_list_item"), null);
			}
			icon = (ImageView) ViewUtils.find(convertView, "id", "vqs_openmsg_item_icon");
			title = (TextView) ViewUtils.find(convertView, "id", "vqs_openmsg_item_title");
			hot = (ImageView) ViewUtils.find(convertView, "id", "vqs_openmsg_item_hot");
			time = (TextView) ViewUtils.find(convertView, "id", "vqs_openmsg_item_time");
			info = (TextView) ViewUtils.find(convertView, "id", "vqs_openmsg_item_info");
			// Child views are looked up on every call and filled from the row at this position.
			ImageUtils.setImage(icon, todaylist.get(position).getIcon());
			title.setText(todaylist.get(position).getTitle());
			time.setText(todaylist.get(position).getTime());
			info.setText(todaylist.get(position).getInfo());
			return convertView;
		}
		
	}
	/**
	 * Same row binding as TodayAdapter, but backed by tomlist.
	 */
	class TomAdapter extends BaseAdapter{
		ImageView icon;
		TextView title;
		ImageView hot;
		TextView time;
		TextView info;
		@Override
		public int getCount() {	
			return tomlist.size();
		}

		@Override
		public Object getItem(int position) {
			
			return tomlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			
			if (OtherUtils.isEmpty(convertView)) {
				convertView=View.inflate(OpenMsgActivity.this, ViewUtils.getIdByName(OpenMsgActivity.this, "layout", "vqs_openmsg_list_item"), null);
			}
			icon = (ImageView) ViewUtils.find(convertView, "id", "vqs_openmsg_item_icon");
			title = (TextView) ViewUtils.find(convertView, "id", "vqs_openmsg_item_title");
			hot = (ImageView) ViewUtils.find(convertView, "id", "vqs_openmsg_item_hot");
			time = (TextView) ViewUtils.find(convertView, "id", "vqs_openmsg_item_time");
			info = (TextView) ViewUtils.find(convertView, "id", "vqs_openmsg_item_info");
			ImageUtils.setImage(icon, tomlist.get(position).getIcon());
			title.setText(tomlist.get(position).getTitle());
			time.setText(tomlist.get(position).getTime());
			info.setText(tomlist.get(position).getInfo());
			return convertView;
		}
		
	}
}
