/*
 * Backs a drop-down list of saved accounts in the login view: update supplies the UserInfo list,
 * and getView binds each row's username and delete icon. Tapping a name hands that account to the
 * login view and closes the popup. Tapping the delete icon removes the stored entry through
 * IDUtils and picks a new selection if the first entry was removed. It then refreshes the list and
 * closes the popup.
 */
package com.dalreno.sdk.login;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalreno.sdk.UserInfo;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.ViewUtils;

import java.util.List;

public class PopAdapter extends BaseAdapter {

	/**
	 * Caches a row's two child views on the row's tag, so a recycled row can reuse its holder
	 * object.
	 */
	class ViewHolder {
		TextView vqs_pop_item_content_tv;
		ImageView vqs_pop_item_delete_iv;
	}

	private List<UserInfo> dataList;
	private Activity activity;

	public PopAdapter(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Stores the list by reference. getCount and getView read it directly, so it must be set
	 * before the adapter is queried.
	 */
	public void update(List<UserInfo> dataList) {
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(activity, ViewUtils.getIdByName(activity, "layout", "vqs_login_list_item"), null);
			holder = new ViewHolder();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The two views are looked up on every call, including for recycled rows, so the holder
		// always points at this row's children.
		holder.vqs_pop_item_content_tv = (TextView) ViewUtils.find(convertView, "id", "vqs_pop_item_content_tv");
		holder.vqs_pop_item_delete_iv = (ImageView) ViewUtils.find(convertView, "id", "vqs_pop_item_delete_iv");
		holder.vqs_pop_item_content_tv.setText(dataList.get(position).getUsername());
		// The tag carries the row index, and each listener below captures the same final position.
		holder.vqs_pop_item_delete_iv.setTag(position);
		holder.vqs_pop_item_content_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LoginManager.getInstance().getLoginView().setID(dataList.get(position));
				LoginManager.getInstance().getLoginView().removePop();
			}
		});
		holder.vqs_pop_item_delete_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IDUtils.deleteID(position);
				IDUtils.setNativeID("", "");

				// Only removing the first entry changes the selection. With one entry left, the ID
				// field is cleared and one-key play is offered. Otherwise index 1, the entry after
				// the removed one in this list, becomes selected.
				if (position == 0) {
					if (dataList.size() == 1) {
						LoginManager.getInstance().getLoginView().setID(null);
						LoginManager.getInstance().getLoginView().showOnekeyplay();
					} else {
						LoginManager.getInstance().getLoginView().setID(dataList.get(1));
					}
				}
				LoginManager.getInstance().getLoginView().refreshList();
				LoginManager.getInstance().getLoginView().removePop();
			}
		});
		return convertView;
	}
}
