/*
 * Runs the login dialog: it fills the fields from saved accounts, lists them in a dropdown popup,
 * and on submit passes the name and password to LoginFunc.Login with the caller's listener.
 * dataList is shared with PopAdapter. setID and the login button cooperate through
 * LoginFunc.PW_YET and PW_NOW, so a long saved password shows as a placeholder and is swapped back
 * in at submit. Other controls open the register view or the forgot-password activity, toggle
 * password visibility, or start a one-key trial registration that retries on failure.
 */
package com.dalreno.sdk.login.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.dalreno.sdk.UserInfo;
import com.dalreno.sdk.activity.ForgetPWActivity;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.LoginListener;
import com.dalreno.sdk.login.LoginFunc;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.login.PopAdapter;
import com.dalreno.sdk.utils.DialogUtils;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.Md5Util;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class LoginView {

	private TextView vqs_login_register_tv;
	private TextView vqs_login_login_tv;
	private View login_view;
	private Dialog logindialog;
	private ImageView vqs_login_moreid;
	private View vqs_pop_startline;
	/**
	 * 登录popwindow
	 */
	private PopupWindow popupWindow;
	private ListView listView;
	private PopAdapter popadapter;
	private EditText vqs_login_username_et;
	private EditText vqs_login_pw_et;
	private TextView vqs_login_forgetpw_tv;
	private ImageView vqs_pw_visible;
	private TextView vqs_onekey_play;
	/**
	 * Counts retries of the one-key trial. It is reset only when the retries run out.
	 */
	private int onekeyplay_times = 0;

	private List<UserInfo> dataList = new ArrayList<UserInfo>();
	private boolean ispw_visible = false;
	private LoginListener loginlistener;
	private Activity activity;

	public LoginView(Activity activity, LoginListener loginlistener) {
		this.loginlistener = loginlistener;
		this.activity = activity;
		initLoginView();
	}

	public void showOnekeyplay() {
		vqs_onekey_play.setVisibility(View.VISIBLE);
	}

	/**
	 * INVISIBLE keeps the button's space in the layout.
	 */
	public void dismissOnekeyplay() {
		vqs_onekey_play.setVisibility(View.INVISIBLE);
	}

	public void show() {
		logindialog.show();
		update();
	}

	/**
	 * The list is replaced only when saved IDs are found, so an empty read keeps the previous
	 * entries. The fields are then prefilled from the first entry.
	 */
	public void update() {
		List<UserInfo> list = IDUtils.getSDcardIDs();
		if (!OtherUtils.isEmpty(list) && list.size() > 0) {
			refreshList(list);
		}
		if (!OtherUtils.isEmpty(dataList) && dataList.size() > 0) {
			setID(dataList.get(0));
		}
	}

	public void cancel() {
		logindialog.cancel();
	}

	private void initLoginView() {
		login_view = View.inflate(activity,
				ViewUtils.getIdByName(activity, "layout", "vqs_login_layout"), null);
		vqs_login_register_tv = (TextView) ViewUtils.find(login_view, "id", "vqs_login_register_tv");
		vqs_login_login_tv = (TextView) ViewUtils.find(login_view, "id", "vqs_login_login_tv");
		vqs_login_moreid = (ImageView) ViewUtils.find(login_view, "id", "vqs_login_moreid_iv");
		vqs_pop_startline = ViewUtils.find(login_view, "id", "vqs_pop_startline");

		vqs_login_username_et = (EditText) ViewUtils.find(login_view, "id", "vqs_login_username_et");
		vqs_login_pw_et = (EditText) ViewUtils.find(login_view, "id", "vqs_login_pw_et");
		vqs_login_forgetpw_tv = (TextView) ViewUtils.find(login_view, "id", "vqs_login_forgetpw_tv");
		vqs_pw_visible = (ImageView) ViewUtils.find(login_view, "id", "vqs_pw_visible");
		vqs_onekey_play = (TextView) ViewUtils.find(login_view, "id", "vqs_onekey_play");

		logindialog = DialogUtils.build(activity, login_view, false);

		vqs_onekey_play.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onekeyPlay();
			}
		});
		vqs_pw_visible.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap flips ispw_visible and swaps both the input type and the icon to match
				// the new state.
				if (ispw_visible) {
					ispw_visible = false;
					vqs_login_pw_et.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					vqs_pw_visible.setImageDrawable(activity.getResources().getDrawable(
							ViewUtils.getIdByName(activity, "drawable", "vqs_pw_invisible")));
				} else {
					ispw_visible = true;
					vqs_login_pw_et.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					vqs_pw_visible.setImageDrawable(activity.getResources().getDrawable(
							ViewUtils.getIdByName(activity, "drawable", "vqs_pw_visible")));
				}
			}
		});
		vqs_login_moreid.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopUpWindow();
			}
		});
		vqs_login_register_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The register view is shown before this dialog is cancelled.
				LoginManager.getInstance().getRegisterView().show();
				logindialog.cancel();
			}
		});
		vqs_login_forgetpw_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ForgetPWActivity.class);
				activity.startActivity(intent);
			}
		});
		vqs_login_login_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String username = vqs_login_username_et.getText().toString();
				String pw = vqs_login_pw_et.getText().toString();
				if (OtherUtils.isEmpty(username)) {
					Toast.makeText(activity, "用户名不能为空!", Toast.LENGTH_SHORT).show();
				} else if (OtherUtils.isEmpty(pw)) {
					Toast.makeText(activity, "密码不能为空!", Toast.LENGTH_SHORT).show();
				} else {
					// The placeholder means the field still holds a password placed by setID, so
					// the saved value in PW_NOW is sent unchanged rather than hashing the
					// placeholder. Typed passwords are hashed with MD5.
					if (pw.equals(LoginFunc.PW_YET)) {
						LoginFunc.Login(activity, username, LoginFunc.PW_NOW, loginlistener);
					} else {
						LoginFunc.Login(activity, username, Md5Util.md5(pw), loginlistener);
					}
				}
			}
		});

		// Only the list and adapter are built here. The PopupWindow itself is created on first
		// open.
		listView = new ListView(activity);
		listView.setDivider(null);
		listView.setVerticalScrollBarEnabled(false);
		popadapter = new PopAdapter(activity);
		popadapter.update(dataList);
		listView.setAdapter(popadapter);
	}

	public List<UserInfo> getList() {
		return dataList;
	}

	public void removePop() {
		popupWindow.dismiss();
	}

	/**
	 * dataList becomes the caller's list object, then the adapter is updated and notified.
	 */
	public void refreshList(List<UserInfo> list) {
		dataList = list;
		popadapter.update(dataList);
		popadapter.notifyDataSetChanged();
	}

	/**
	 * Rereads the saved IDs from storage instead of taking a list.
	 */
	public void refreshList() {
		dataList = IDUtils.getSDcardIDs();
		popadapter.update(dataList);
		popadapter.notifyDataSetChanged();
	}

	public View getRegisterView() {
		return vqs_login_register_tv;
	}

	/**
	 * Copies the current user's name and password straight into the fields, with no placeholder
	 * handling.
	 */
	public void setID() {
		vqs_login_username_et.setText(LoginManager.getInstance().getUserInfo().getUsername());
		vqs_login_pw_et.setText(LoginManager.getInstance().getUserInfo().getPassword());
	}

	/**
	 * A password longer than 12 characters is shown as LoginFunc.PW_YET, with the real value kept
	 * in the static PW_NOW. A 32-character value is hidden this way, while an 8-character one is
	 * shown as is. When OtherUtils.isEmpty reports userinfo empty, both fields are cleared.
	 */
	public void setID(UserInfo userinfo) {
		if (!OtherUtils.isEmpty(userinfo)) {
			vqs_login_username_et.setText(userinfo.getUsername());
			String pw = userinfo.getPassword();
			if (pw.length() > 12) {
				vqs_login_pw_et.setText(LoginFunc.PW_YET);
				LoginFunc.PW_NOW = pw;
			} else {
				vqs_login_pw_et.setText(pw);
			}
		} else {
			vqs_login_username_et.setText("");
			vqs_login_pw_et.setText("");
		}
	}

	/**
	 * PopupWindow
	 */
	private void showPopUpWindow() {
		// Created lazily on the first click, when the dialog is laid out, so the anchor's width is
		// real. That width then stays fixed for later openings, and the height is 100 dp.
		if (popupWindow == null) {
			popupWindow = new PopupWindow(listView, vqs_pop_startline.getWidth(),
					OtherUtils.dip2px(activity, 100.0F), true);
			popupWindow.setBackgroundDrawable(new ColorDrawable());
		}
		popupWindow.showAsDropDown(vqs_pop_startline);
		// The close icon appears only when there are accounts to list. The dismiss listener
		// restores the normal icon either way.
		if (dataList.size() != 0) {
			vqs_login_moreid.setImageDrawable(activity.getResources().getDrawable(
					ViewUtils.getIdByName(activity, "drawable", "vqs_login_moreid_close")));
		}
		// Set on every open. setOnDismissListener replaces the previous listener rather than
		// adding one.
		popupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				vqs_login_moreid.setImageDrawable(activity.getResources().getDrawable(
						ViewUtils.getIdByName(activity, "drawable", "vqs_login_moreid")));
			}
		});
	}

	/**
	 * Registers a fresh random ID with LoginManager.DEFAULT_PW. On success, it swaps this dialog
	 * for the auto-login view showing the new username. On failure, it calls itself with a new ID
	 * until onekeyplay_times reaches 3. Starting from 0, that makes four requests before the
	 * counter resets and a toast appears.
	 */
	private void onekeyPlay() {
		LoginManager.getInstance().getLoadingView().show();
		String userid = getUserid();
		LoginFunc.OneKeyRegister(activity, userid, LoginManager.DEFAULT_PW, new HttpCallBackInterface() {

			@Override
			public void onSuccess(String result) {
				LoginManager.getInstance().getLoadingView().cancel();
				LoginView.this.cancel();
				LoginManager.getInstance().getAutoLoginView()
						.setUserID(LoginManager.getInstance().getUserInfo().getUsername());
				LoginManager.getInstance().getAutoLoginView().show();
				Toast.makeText(activity, "您的默认密码为:vqs123456,请及时修改", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String errorID) {
				if (onekeyplay_times < 3) {
					onekeyplay_times++;
					onekeyPlay();
				} else {
					onekeyplay_times = 0;
					LoginManager.getInstance().getLoadingView().cancel();
					Toast.makeText(activity, "试玩失败?再试一次", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private String getUserid() {
		// The ID is LoginManager.DEFAULT_UNF followed by seven characters drawn from the mixed
		// table.
		return LoginManager.DEFAULT_UNF + createRandom(false, 7);
	}

	/**
	 * Draws each character uniformly from the table and redraws the whole string until it holds at
	 * least two digits. The mixed table has 34 characters, 10 digits and 24 letters, so a
	 * 7-character draw such as "a3bcdef" with one digit is discarded and drawn again.
	 */
	public static String createRandom(boolean numberFlag, int length) {
		String retStr = "";
		String strTable = numberFlag ? "1234567890" : "1234567890abcdefghijkmnpqrstuvwxyz";
		int len = strTable.length();
		boolean bDone = true;
		do {
			retStr = "";
			int count = 0;
			for (int i = 0; i < length; i++) {
				double dblR = Math.random() * len;
				// Math.random() stays below 1, so the floor is at most len - 1 and charAt stays in
				// range.
				int intR = (int) Math.floor(dblR);
				char c = strTable.charAt(intR);
				if (('0' <= c) && (c <= '9')) {
					count++;
				}
				retStr += strTable.charAt(intR);
			}
			// bDone starts true and only ever turns false, which ends the loop once a string
			// qualifies.
			if (count >= 2) {
				bDone = false;
			}
		} while (bDone);
		return retStr;
	}
}
