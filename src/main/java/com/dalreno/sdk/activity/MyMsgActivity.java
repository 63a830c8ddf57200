/*
 * Lists the logged-in user's messages. onCreate binds the views, attaches an adapter over the
 * items list and calls getMsg once. getMsg posts the member id and game id, parses the decoded
 * reply into title/content/time triples and refreshes the adapter. A spinner shows during the
 * request, and an empty-state image shows when no message arrives or the request fails.
 */
package com.dalreno.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalreno.sdk.Constants;
import com.dalreno.sdk.ErrorUtils;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpUrl;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.DeviceUtils;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 我的消息 */
public class MyMsgActivity extends Activity implements View.OnClickListener {
	private TextView vqs_mymsg_activity_back_tv;
	private ImageView vqs_mymsg_activity_nonitem;
	private ProgressBar vqs_mymsg_activity_loading;
	/**
	 * Each entry is a three-element array: index 0 is the title, 1 the content and 2 the time,
	 * which is the order mAdapter.getView reads.
	 */
	private List<String[]> items = new ArrayList<String[]>();//标题, 内容, 时间
	private mAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewUtils.getIdByName(this, "layout", "vqs_mymsg_activity"));
		vqs_mymsg_activity_back_tv = (TextView) ViewUtils.find(this, "id", "vqs_mymsg_activity_back_tv");
		vqs_mymsg_activity_nonitem = (ImageView) ViewUtils.find(this, "id", "vqs_mymsg_activity_nonitem");
		vqs_mymsg_activity_loading = (ProgressBar) ViewUtils.find(this, "id", "vqs_mymsg_activity_loading");
		ListView listview = (ListView) ViewUtils.find(this, "id", "vqs_mymsg_activity_listview");
		vqs_mymsg_activity_back_tv.setOnClickListener(this);
		adapter = new mAdapter();
		listview.setAdapter(adapter);
		getMsg();
	}

	@Override
	public void onClick(View v) {
		if (OtherUtils.isclicked(v, vqs_mymsg_activity_back_tv)) {
			finish();
		}
	}

	/** 获取消息 */
	private void getMsg() {
		// The empty-state image is hidden so that only the spinner is visible while the request
		// runs.
		vqs_mymsg_activity_loading.setVisibility(View.VISIBLE);//显示loading
		vqs_mymsg_activity_nonitem.setVisibility(View.GONE);
		// This needs a logged-in user, because the member id is read from LoginManager's current
		// user info.
		byte[] entity = Encrypt.bytesWithABC(LoginManager.getInstance().getUserInfo().getMemberid(), DeviceUtils.gameid);
		HttpUrl.Post(Constants.MY_MSG, new HttpCallBackInterface() {
			@Override
			public void onSuccess(String result) {
				try {
					// The spinner is hidden before parsing, so it disappears even when parsing
					// throws.
					vqs_mymsg_activity_loading.setVisibility(View.GONE);//移除loading
					JSONObject json = new JSONObject(Encrypt.decode(result));
					if (json.getString("error").equals("0")) {
						JSONArray data = json.getJSONArray("data");
						// Each message needs title, content and time keys; a missing key throws
						// and sends control to the catch below.
						for (int i = 0; i < data.length(); i++) {
							JSONObject msg = data.getJSONObject(i);
							items.add(new String[] { msg.getString("title"), msg.getString("content"), msg.getString("time") });
						}
						// An error of "0" with an empty data array shows the empty-state image.
						vqs_mymsg_activity_nonitem.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
						adapter.notifyDataSetChanged();
					} else {
						vqs_mymsg_activity_nonitem.setVisibility(View.VISIBLE);
						String msg = json.getString("msg");
						// A server error with a blank msg shows only the empty-state image and
						// calls no error handler.
						if (!OtherUtils.isEmpty(msg)) {
							ErrorUtils.Error(MyMsgActivity.this, msg);
						}
					}
				} catch (Exception e) {
					vqs_mymsg_activity_nonitem.setVisibility(View.VISIBLE);
					ErrorUtils.Error(MyMsgActivity.this, "");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String errorID) {
				vqs_mymsg_activity_loading.setVisibility(View.GONE);//移除loading
				vqs_mymsg_activity_nonitem.setVisibility(View.VISIBLE);
				ErrorUtils.Error(MyMsgActivity.this, "404");
			}
		}, entity);
	}

	/**
	 * This reads the activity's items list directly, so notifyDataSetChanged must follow any
	 * change to items. Item ids are not used and are all 0.
	 */
	class mAdapter extends BaseAdapter {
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
			// A row is inflated only when the ListView has none to recycle; a recycled row just
			// has its three texts overwritten.
			if (OtherUtils.isEmpty(convertView)) {
				convertView = View.inflate(MyMsgActivity.this,
						ViewUtils.getIdByName(MyMsgActivity.this, "layout", "vqs_mymsg_item"), null);
			}
			String[] item = items.get(position);
			((TextView) ViewUtils.find(convertView, "id", "vqs_mymsg_item_title")).setText(item[0]);
			((TextView) ViewUtils.find(convertView, "id", "vqs_mymsg_item_content")).setText(item[1]);
			((TextView) ViewUtils.find(convertView, "id", "vqs_mymsg_item_time")).setText(item[2]);
			return convertView;
		}
	}
}
