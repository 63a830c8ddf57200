/*
 * Holds one account's profile as string fields (phone, username, password, bind and phone-user
 * flags, member and player ids, notice, coin) with plain getters and setters, plus a nested Limit
 * record of four int settings. getLimit creates a Limit on demand, so callers can read or set its
 * values without checking for one first. unbind drops the phone binding by writing "0" into three
 * fields.
 */
package com.dalreno.sdk;

import com.dalreno.sdk.utils.OtherUtils;

public class UserInfo {

	private String usercoin;
	private Limit limit;

	public Limit getLimit() {
		// When OtherUtils.isEmpty reports no limit, a fresh Limit is made and kept. Later calls
		// then return that same object, and its four ints start at 0.
		if(OtherUtils.isEmpty(limit)) {
			limit = new Limit();
		}
		return limit;
	}

	public void setLimit(Limit limit) {
		this.limit = limit;
	}

	public String getUsercoin() {
		return usercoin;
	}
	public void setUsercoin(String usercoin) {
		this.usercoin = usercoin;
	}
	private String phonenumber;
	private String username;
	private String password;
	private String isbind;
	private String isphoneuser;
	private String memberid;
	private String playerid;
	private String notice;

	/**
	 * Writes the string "0" rather than clearing the fields, so getIsbind and getIsphoneuser
	 * return "0" afterwards. The username, password and ids are left as they were.
	 */
	public void unbind() {
		isphoneuser = "0";
		isbind = "0";
		phonenumber = "0";
	}

	public String getPhonenumber() {
		return phonenumber;
	}

	public void setPhonenumber(String phonenumber) {
		this.phonenumber = phonenumber;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getIsbind() {
		return isbind;
	}

	public void setIsbind(String isbind) {
		this.isbind = isbind;
	}

	public String getIsphoneuser() {
		return isphoneuser;
	}

	public void setIsphoneuser(String isphoneuser) {
		this.isphoneuser = isphoneuser;
	}

	public String getMemberid() {
		return memberid;
	}

	public void setMemberid(String memberid) {
		this.memberid = memberid;
	}

	public String getPlayerid() {
		return playerid;
	}

	public void setPlayerid(String playerid) {
		this.playerid = playerid;
	}

	public String getNotice() {
		return notice;
	}

	public void setNotice(String notice) {
		this.notice = notice;
	}

	/**
	 * Inner (non-static) class, so each Limit belongs to an enclosing UserInfo; outside code
	 * normally obtains one through getLimit.
	 */
	public class Limit {
		int limit_status;
		int limit_type;
		int identify;
		int day_time_limit;

		public int getLimit_status() {
			return limit_status;
		}

		public void setLimit_status(int limit_status) {
			this.limit_status = limit_status;
		}

		public int getLimit_type() {
			return limit_type;
		}

		public void setLimit_type(int limit_type) {
			this.limit_type = limit_type;
		}

		public int getIdentify() {
			return identify;
		}

		public void setIdentify(int identify) {
			this.identify = identify;
		}

		public int getDay_time_limit() {
			return day_time_limit;
		}

		public void setDay_time_limit(int day_time_limit) {
			this.day_time_limit = day_time_limit;
		}
	}

}
