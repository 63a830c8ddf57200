/*
 * Shows the real-name verification form as a full-screen activity. It inflates the same layout
 * that CertificationView uses and hands field wiring and submission to CertificationView.initForm.
 * Both the back link and a successful submission close the activity.
 */
package com.dalreno.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalreno.sdk.login.view.CertificationView;
import com.dalreno.sdk.utils.ViewUtils;

/** 用户中心的实名认证, 表单同 CertificationView */
public class CertificationActivity extends Activity {
	private TextView vqs_certification_back_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, ViewUtils.getIdByName(this, "layout", "vqs_certification_layout"), null);
		setContentView(view);
		vqs_certification_back_tv = (TextView) ViewUtils.find(view, "id", "vqs_certification_back_tv");
		vqs_certification_back_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The form is wired onto this activity's own inflated view, and the Runnable runs only
		// after the server accepts the verification.
		CertificationView.initForm(this, view, new Runnable() {

			@Override
			public void run() {
				finish();
			}
		});
	}
}
