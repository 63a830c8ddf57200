// Stand-in for the ipaynow payment plugin (a billing service that can't be had here).
// pay() never pays: it answers "not paid" (respCode "01") through the receiver on the main looper.
package com.ipaynow.plugin.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ipaynow.plugin.manager.route.dto.ResponseParams;
import com.ipaynow.plugin.manager.route.impl.ReceivePayResult;

public class IpaynowPlugin {
	private static final IpaynowPlugin instance = new IpaynowPlugin();
	private ReceivePayResult receiver;

	public static IpaynowPlugin getInstance() {
		return instance;
	}

	public IpaynowPlugin init(Activity activity) {
		return this;
	}

	public IpaynowPlugin setCallResultReceiver(ReceivePayResult receiver) {
		this.receiver = receiver;
		return this;
	}

	public void pay(String payData) {
		final ReceivePayResult r = receiver;
		if (r == null)
			return;
		final ResponseParams p = new ResponseParams();
		p.respCode = "01";
		p.errorCode = "PE007";
		p.respMsg = "未完成支付";
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				r.onIpaynowTransResult(p);
			}
		});
	}
}
