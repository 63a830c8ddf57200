/*
 * Receives login results; HybridHttp passes "success" as the state on success.
 */
package com.dalreno.sdk.http;

public interface LoginListener {

	void LoginSuccess(String state, String userid, String username,String logintime,String sign);
	
	void LoginFailure(String errorcode);	
}
