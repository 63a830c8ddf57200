/*
 * Holds one coupon's id, name, amount and end time as the server's strings; the fields are set
 * only in the constructor.
 */
package com.dalreno.sdk.coupon;

/** 抵用券 */
public class CouponItem {
	private String id, name, amount, end_time;

	public CouponItem(String id, String name, String amount, String end_time) {
		this.id = id;
		this.name = name;
		this.amount = amount;
		this.end_time = end_time;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAmount() {
		return amount;
	}

	public String getEnd_time() {
		return end_time;
	}
}
