/*
 * Keeps accounts in two places: the current name and password hash in shared preferences, and a
 * JSON list of accounts in a file under Constants.SDCARD_PATH. Every change to the list reads the
 * whole file, edits the list in memory and rewrites the file. setUserID removes earlier entries
 * with the same name and puts the new one at the front, so the first entry is the most recent
 * login. Read and write errors are printed and otherwise ignored.
 */
package com.dalreno.sdk.utils;

import com.dalreno.sdk.Constants;
import com.dalreno.sdk.UserInfo;
import com.dalreno.sdk.login.LoginManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class IDUtils {

	// 所有游戏共用的本地账号列表
	public static final String ID_FILE = "/vqssdk/accounts.json";

	private static final String SP_USERNAME = "NATIVE_USERNAME";
	private static final String SP_PASSWORD = "NATIVE_PASSWORD";

	// 保存当前账号，并放在本地列表第一位
	public static void setUserID(String username, String pw_md5) {
		setNativeID(username, pw_md5);
		List<UserInfo> list = getSDcardIDs();
		removeName(list, username);
		UserInfo info = new UserInfo();
		info.setUsername(username);
		info.setPassword(pw_md5);
		// Example: a list of [bob, amy] after setUserID("amy", h) becomes [amy, bob], and
		// getSDcardID then returns amy.
		list.add(0, info);
		save(list);
	}

	public static void setNativeID(String username, String pw_md5) {
		SharedPreferencesUtils.setStringDate(SP_USERNAME, username);
		SharedPreferencesUtils.setStringDate(SP_PASSWORD, pw_md5);
	}

	public static UserInfo getNativeID() {
		String username = SharedPreferencesUtils.getStringDate(SP_USERNAME);
		if (OtherUtils.isEmpty(username)) {
			return null;
		}
		UserInfo info = new UserInfo();
		info.setUsername(username);
		info.setPassword(SharedPreferencesUtils.getStringDate(SP_PASSWORD));
		return info;
	}

	public static UserInfo getSDcardID() {
		List<UserInfo> list = getSDcardIDs();
		return list.isEmpty() ? null : list.get(0);
	}

	public static List<UserInfo> getSDcardIDs() {
		List<UserInfo> list = new ArrayList<UserInfo>();
		File file = new File(Constants.SDCARD_PATH + ID_FILE);
		if (!file.exists()) {
			return list;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			// One read may return fewer bytes than asked, so the loop continues until the buffer
			// is full or the stream ends; off then marks how many bytes are valid.
			byte[] bytes = new byte[(int) file.length()];
			int off = 0;
			int len;
			while (off < bytes.length && (len = in.read(bytes, off, bytes.length - off)) != -1) {
				off += len;
			}
			in.close();
			JSONArray array = new JSONArray(new String(bytes, 0, off, StandardCharsets.UTF_8));
			// If an entry fails to parse, the loop stops and the entries read before it are
			// returned; a file that is not a JSON array gives an empty list.
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				UserInfo info = new UserInfo();
				// optString maps a missing field to "" rather than null.
				info.setUsername(obj.optString("username"));
				info.setPassword(obj.optString("password"));
				list.add(info);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public static void deleteID(int position) {
		List<UserInfo> list = getSDcardIDs();
		// An out-of-range position leaves the file untouched.
		if (position >= 0 && position < list.size()) {
			list.remove(position);
			save(list);
		}
	}

	public static void deleteID(String username) {
		List<UserInfo> list = getSDcardIDs();
		removeName(list, username);
		// The file is rewritten even when no entry matched.
		save(list);
	}

	// 是否为一键试玩账号
	public static boolean isAutoUser() {
		UserInfo info = getNativeID();
		// Checks the preference copy of the current account, not the file list.
		return info != null && info.getUsername().startsWith(LoginManager.DEFAULT_UNF);
	}

	private static void removeName(List<UserInfo> list, String username) {
		// Walking backwards lets elements be removed in place without skipping the one that shifts
		// into index i, and it removes every match, not just the first.
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).getUsername().equals(username)) {
				list.remove(i);
			}
		}
	}

	private static void save(List<UserInfo> list) {
		try {
			JSONArray array = new JSONArray();
			for (UserInfo info : list) {
				JSONObject obj = new JSONObject();
				obj.put("username", info.getUsername());
				obj.put("password", info.getPassword());
				array.put(obj);
			}
			File file = new File(Constants.SDCARD_PATH + ID_FILE);
			// Creates the directory on the first save; the write then replaces the entire file.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
