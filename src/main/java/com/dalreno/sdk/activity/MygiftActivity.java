/*
 * Shows the signed-in user's gift packs for the current game as a list, and lets them claim a gift
 * code or view one they already hold. onCreate inflates the layout, initView wires the views and
 * the adapter, and getList posts a request built from the member id and game id. getList then
 * decodes the reply, filters the gifts into the shared list and signals the handler to refresh
 * GiftAdapter. Tapping a row's button opens showGiftDialog. For an unclaimed gift it asks for a
 * code through getGift, and on success it reloads everything with getList. initView must run
 * before getList, because getList uses the adapter at once.
 */
package com.dalreno.sdk.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalreno.sdk.ErrorUtils;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpUrl;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.DeviceUtils;
import com.dalreno.sdk.utils.DialogUtils;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.ImageUtils;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 礼包列表界面
 */
public class MygiftActivity extends Activity implements OnClickListener {

	private TextView vqs_mygift_activity_back_tv;
	private ListView vqs_mygift_activity_listview;
	/**
	 * Shared by getList (writer), GiftAdapter and showGiftDialog (readers by position); every load
	 * clears it first, so positions only hold for the current load.
	 */
	private List<GiftItem> list = new ArrayList<GiftItem>();
	private ImageView vqs_mygift_activity_nonitem;
	private ProgressBar vqs_mygift_activity_loading;
	/**
	 * Points at the dialog built most recently; the cancel and copy listeners close whatever
	 * dialog this field holds when they are clicked.
	 */
	private Dialog codedialog;
	private ClipboardManager myClipboard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewUtils.getIdByName(this, "layout", "vqs_mygift_activity"));
		initView();
		getList();
	}

	/**
	 * Every message, whatever its code, only refreshes the adapter; getList sends 0 after filling
	 * the list.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
		}
	};
	private GiftAdapter adapter;

	private void initView() {
		vqs_mygift_activity_back_tv = (TextView) ViewUtils.find(this, "id", "vqs_mygift_activity_back_tv");
		vqs_mygift_activity_listview = (ListView) ViewUtils.find(this, "id", "vqs_mygift_activity_listview");
		vqs_mygift_activity_nonitem = (ImageView) ViewUtils.find(this, "id", "vqs_mygift_activity_nonitem");
		vqs_mygift_activity_loading = (ProgressBar) ViewUtils.find(this, "id", "vqs_mygift_activity_loading");
		vqs_mygift_activity_back_tv.setOnClickListener(this);
		myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		adapter = new GiftAdapter();
		vqs_mygift_activity_listview.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		if (OtherUtils.isclicked(v, vqs_mygift_activity_back_tv)) {
			finish();
		}
	}

	/**
	 * Copies the seven keys in order; a missing key throws, the exception is printed and not
	 * rethrown, so the item keeps the fields set before that key and null for the rest.
	 */
	private void setdata(JSONObject data, GiftItem item) {
		try {
			item.setId(data.getString("gift_id"));
			item.setGift_name(data.getString("gift_name"));
			item.setGift_content(data.getString("gift_content"));
			item.setEnd_time(data.getString("end_time"));
			item.setRemain(data.getString("remain"));
			item.setIsreceive(data.getString("isreceive"));
			item.setGiftcode(data.getString("giftcode"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void getList() {
		// Emptying and refreshing before the request removes stale rows while the new load runs.
		list.clear();
		adapter.notifyDataSetChanged();
		byte[] bytes = Encrypt.bytesWithABC(LoginManager.getInstance().getUserInfo().getMemberid(), DeviceUtils.gameid);
		HttpUrl.Post("http://api.sdk.example/gift", new HttpCallBackInterface() {
			@Override
			public void onSuccess(String result) {
				try {
					// Cleared again on reply so the list holds only this response's entries.
					list.clear();
					vqs_mygift_activity_loading.setVisibility(View.INVISIBLE);
					JSONObject json = new JSONObject(Encrypt.decode(result));
					String error = json.getString("error");
					// Success needs an error field that is non-empty and exactly "0"; any other
					// value shows the empty image and passes the server's msg to ErrorUtils.
					if (!OtherUtils.isEmpty(error) && error.equals("0")) {
						JSONObject data = json.getJSONObject("data");
						JSONObject gameinfo = data.getJSONObject("gameinfo");
						JSONArray gift = data.getJSONArray("gift");
						// Example: gifts with (remain, isreceive) of ("0","0"), ("5","0") and
						// ("0","1") yield two rows, because only a gift that is both sold out and
						// unclaimed is dropped; a claimed gift stays even at zero remaining.
						for (int i = 0; i < gift.length(); i++) {
							GiftItem item = new GiftItem();
							setdata(gift.getJSONObject(i), item);
							// skip gifts that are sold out and not received
							if (item.getRemain().equals("0") && item.getIsreceive().equals("0")) {
								continue;
							}
							// Every kept gift gets the same icon, taken from the single gameinfo
							// object.
							item.setGameicon(gameinfo.getString("gameicon"));
							list.add(item);
						}
						handler.sendEmptyMessage(0);
						if (list.size() < 1) {
							vqs_mygift_activity_nonitem.setVisibility(View.VISIBLE);
							vqs_mygift_activity_listview.setVisibility(View.INVISIBLE);
						}
					}else {
						vqs_mygift_activity_nonitem.setVisibility(View.VISIBLE);
						vqs_mygift_activity_listview.setVisibility(View.INVISIBLE);
						String msg = json.getString("msg");
						ErrorUtils.Error(MygiftActivity.this, msg);
					}
				} catch (Exception e) {
					vqs_mygift_activity_nonitem.setVisibility(View.VISIBLE);
					vqs_mygift_activity_listview.setVisibility(View.INVISIBLE);
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String errorID) {
				vqs_mygift_activity_nonitem.setVisibility(View.VISIBLE);
				vqs_mygift_activity_listview.setVisibility(View.INVISIBLE);
				vqs_mygift_activity_loading.setVisibility(View.INVISIBLE);
			}
		}, bytes);
	}

	/**
	 * The body is built from the member id and the gift id, and the caller's callback receives the
	 * raw reply.
	 */
	private void getGift(String giftid, HttpCallBackInterface callback) {
		byte[] bytes = Encrypt.bytesWithABC(LoginManager.getInstance().getUserInfo().getMemberid(), giftid);
		HttpUrl.Post("http://api.sdk.example/getgift", callback, bytes);
	}

	/**
	 * Builds a new dialog on each call from the item at this position in the current list.
	 */
	private void showGiftDialog(int position) {
		final View codedialog_view = View.inflate(this,
				ViewUtils.getIdByName(MygiftActivity.this, "layout", "vqs_gift_layout"), null);
		ImageView vqs_gift_dialog_cancel = (ImageView) ViewUtils.find(codedialog_view, "id",
				"vqs_gift_dialog_cancel");
		ImageView vqs_gift_dialog_icon_iv = (ImageView) ViewUtils.find(codedialog_view, "id",
				"vqs_gift_dialog_icon_iv");
		TextView vqs_gift_dialog_title_tv = (TextView) ViewUtils.find(codedialog_view, "id",
				"vqs_gift_dialog_title_tv");
		TextView vqs_gift_dialog_time_tv = (TextView) ViewUtils.find(codedialog_view, "id", "vqs_gift_dialog_time_tv");
		TextView vqs_gift_dialog_count_tv = (TextView) ViewUtils
				.find(codedialog_view, "id", "vqs_gift_dialog_count_tv");
		TextView vqs_gift_dialog_content = (TextView) ViewUtils.find(codedialog_view, "id", "vqs_gift_dialog_content");
		final TextView vqs_gift_dialog_code_tv = (TextView) ViewUtils.find(codedialog_view, "id",
				"vqs_gift_dialog_code_tv");
		TextView vqs_gift_dialog_copy_tv = (TextView) ViewUtils.find(codedialog_view, "id", "vqs_gift_dialog_copy_tv");
		codedialog = DialogUtils.build(this, codedialog_view, true);
		final GiftItem item = list.get(position);
		ImageUtils.setImage(vqs_gift_dialog_icon_iv, item.getGameicon());
		vqs_gift_dialog_title_tv.setText(item.getGift_name());
		vqs_gift_dialog_time_tv.setText("有效期 : " + item.getEnd_time());
		vqs_gift_dialog_content.setText(item.getGift_content());
		vqs_gift_dialog_count_tv.setText("剩余数量 : " + item.getRemain());
		// For an unclaimed gift the code line stays unset until the claim reply arrives; a claimed
		// gift shows its stored code at once.
		if (item.getIsreceive().equals("0")) {
			getGift(item.getId(), new HttpCallBackInterface() {
				@Override
				public void onSuccess(String result) {
					try {
						JSONObject json = new JSONObject(Encrypt.decode(result));
						String error = json.getString("error");
						if (!OtherUtils.isEmpty(error) && error.equals("0")) {
							JSONObject data = json.getJSONObject("data");
							String giftcode = data.getString("giftcode");
							// An empty code leaves the dialog unchanged. Otherwise the code is
							// stored on this item and getList reloads the rows, so the row
							// switches to its view button; the dialog keeps this older item, which
							// now holds the code for copying.
							if (!OtherUtils.isEmpty(giftcode)) {
								item.setGiftcode(giftcode);
								vqs_gift_dialog_code_tv.setText("激活码 : " + giftcode);
								getList();
							}
						}
					} catch (Exception e) {
						// Reports a reply that cannot be parsed with an empty message; a transport
						// failure (onFailure) does nothing, and the code line stays blank.
						ErrorUtils.Error(MygiftActivity.this, "");
					}
				}

				@Override
				public void onFailure(String errorID) {

				}
			});

		} else {
			vqs_gift_dialog_code_tv.setText("激活码 : " + item.getGiftcode());
		}
		vqs_gift_dialog_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				codedialog.cancel();
			}
		});
		vqs_gift_dialog_copy_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copies whatever code the item holds when the button is pressed, which for an
				// unclaimed gift is the value from the list load until the claim reply sets a new
				// one.
				ClipData myClip = ClipData.newPlainText("text", item.getGiftcode());
				myClipboard.setPrimaryClip(myClip);
				Toast.makeText(MygiftActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
				codedialog.cancel();
			}
		});
		codedialog.show();
	}

	/**
	 * Reads the shared list directly; the view fields are reassigned on each getView call, so they
	 * only hold the last bound row's views.
	 */
	class GiftAdapter extends BaseAdapter {

		ImageView vqs_gift_item_icon;
		TextView vqs_gift_item_title;
		TextView vqs_gift_item_time;
		TextView vqs_gift_item_count;
		ImageView vqs_gift_getgift;
		ImageView vqs_gift_lookgift;

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, but its child views are looked up again on every call.
			if (OtherUtils.isEmpty(convertView)) {
				convertView = View.inflate(MygiftActivity.this,
						ViewUtils.getIdByName(MygiftActivity.this, "layout", "vqs_gift_list_item"), null);
			}
			vqs_gift_item_icon = (ImageView) ViewUtils.find(convertView, "id", "vqs_gift_item_icon");
			vqs_gift_item_title = (TextView) ViewUtils.find(convertView, "id", "vqs_gift_item_title");
			vqs_gift_item_time = (TextView) ViewUtils.find(convertView, "id", "vqs_gift_item_time");
			vqs_gift_item_count = (TextView) ViewUtils.find(convertView, "id", "vqs_gift_item_count");
			vqs_gift_getgift = (ImageView) ViewUtils.find(convertView, "id", "vqs_gift_getgift");
			vqs_gift_lookgift = (ImageView) ViewUtils.find(convertView, "id", "vqs_gift_lookgift");
			ImageUtils.setImage(vqs_gift_item_icon, list.get(position).getGameicon());
			vqs_gift_item_title.setText(list.get(position).getGift_name());

			vqs_gift_item_time.setText("有效期 : " + list.get(position).getEnd_time());
			if (list.get(position).getRemain().equals("0")) {
			}
			vqs_gift_item_count.setText(list.get(position).getRemain());
			// Both buttons open the same dialog for the captured position; which one the user sees
			// is decided below.
			vqs_gift_getgift.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showGiftDialog(position);
				}
			});
			vqs_gift_lookgift.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showGiftDialog(position);
				}
			});
			// An isreceive of "0" shows only the claim button; any other value shows only the view
			// button.
			if (list.get(position).getIsreceive().equals("0")) {
				vqs_gift_getgift.setVisibility(View.VISIBLE);
				vqs_gift_lookgift.setVisibility(View.INVISIBLE);
			} else {
				vqs_gift_getgift.setVisibility(View.INVISIBLE);
				vqs_gift_lookgift.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

	/**
	 * Holds one gift's values as strings straight from the JSON; remain and isreceive are compared
	 * with "0" rather than parsed.
	 */
	class GiftItem {
		public String getGameicon() {
			return gameicon;
		}

		public void setGameicon(String gameicon) {
			this.gameicon = gameicon;
		}

		String id;
		String gameicon;
		String gift_name;
		String gift_content;
		String end_time;
		String remain;
		String isreceive;
		String giftcode;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getGift_name() {
			return gift_name;
		}

		public void setGift_name(String gift_name) {
			this.gift_name = gift_name;
		}

		public String getGift_content() {
			return gift_content;
		}

		public void setGift_content(String gift_content) {
			this.gift_content = gift_content;
		}

		public String getEnd_time() {
			return end_time;
		}

		public void setEnd_time(String end_time) {
			this.end_time = end_time;
		}

		public String getRemain() {
			return remain;
		}

		public void setRemain(String remain) {
			this.remain = remain;
		}

		public String getIsreceive() {
			return isreceive;
		}

		public void setIsreceive(String isreceive) {
			this.isreceive = isreceive;
		}

		public String getGiftcode() {
			return giftcode;
		}

		public void setGiftcode(String giftcode) {
			this.giftcode = giftcode;
		}

	}
}
