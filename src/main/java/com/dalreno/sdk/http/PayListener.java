/*
 * Receives payment results; HybridHttp reports its failures through PayFailure only.
 */
package com.dalreno.sdk.http;

public interface PayListener {

	void PaySuccess(String json);

	void PayFailure(String errorcode);

	void PayCancel(String errorcode);
}
