package com.dalreno.sdk.http;

public interface PlayerCallBackInterface {
	void onSuccess(String logintime, String userid, String username, String account, String sign,String interface_pay,String interface_login,String alipay,String unionpay);
	void onFailure(String errorID);
}
