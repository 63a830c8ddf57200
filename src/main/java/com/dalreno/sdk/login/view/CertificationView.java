/*
 * Collects a real name and ID number for real-name verification, either in a login dialog or
 * through CertificationActivity. initForm is the shared part: it wires the agreement link and the
 * submit button on any view inflated from the verification layout. submit posts the data and runs
 * the caller's done action on success. The dialog form hides its back link and closes through
 * done.
 */
package com.dalreno.sdk.login.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalreno.sdk.Constants;
import com.dalreno.sdk.ErrorUtils;
import com.dalreno.sdk.activity.WebViewActivity2;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpUrl;
import com.dalreno.sdk.login.LoginFunc;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.DeviceUtils;
import com.dalreno.sdk.utils.DialogUtils;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

import org.json.JSONObject;

/** 实名认证(登录时弹出); 表单与 CertificationActivity 共用 */
public class CertificationView {
	private Activity activity;
	private Dialog certificationdialog;
	private View certification_view;

	public CertificationView(Activity activity) {
		this.activity = activity;
		initView();
	}

	public void show() {
		certificationdialog.show();
	}

	public void cancel() {
		certificationdialog.cancel();
	}

	private void initView() {
		certification_view = View.inflate(activity,
				ViewUtils.getIdByName(activity, "layout", "vqs_certification_layout"), null);
		// CertificationActivity uses this back link to close; hiding it here leaves done as the
		// dialog's only way to close.
		ViewUtils.find(certification_view, "id", "vqs_certification_back_tv").setVisibility(View.GONE);
		initForm(activity, certification_view, new Runnable() {

			@Override
			public void run() {
				cancel();
			}
		});
		// done calls cancel() on this field. It is assigned here, before show() can display the
		// form, so it is set by the time a submit succeeds.
		certificationdialog = DialogUtils.build(activity, certification_view, false);
	}

	/** 认证表单: 姓名, 身份证号, 协议, 提交; 认证成功后执行 done */
	public static void initForm(final Activity activity, View view, final Runnable done) {
		// view must come from the verification layout, because every field is looked up by its id
		// name in that layout.
		final EditText name_et = (EditText) ViewUtils.find(view, "id", "vqs_certification_name_et");
		final EditText idcard_et = (EditText) ViewUtils.find(view, "id", "vqs_certification_idcard_et");
		TextView agreement_tv = (TextView) ViewUtils.find(view, "id", "vqs_certification_agreement_tv");
		TextView submit_tv = (TextView) ViewUtils.find(view, "id", "vqs_certification_submit_tv");

		agreement_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, WebViewActivity2.class);
				intent.putExtra("url", Constants.CERTIFICATION_AGREEMENT);
				intent.putExtra("title", "实名认证协议");
				activity.startActivity(intent);
			}
		});
		submit_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both fields are trimmed, so input made only of spaces counts as empty.
				String name = name_et.getText().toString().trim();
				String idcard = idcard_et.getText().toString().trim();
				if (OtherUtils.isEmpty(name)) {
					Toast.makeText(activity, "请输入真实姓名", Toast.LENGTH_SHORT).show();
				} else if (OtherUtils.isEmpty(idcard)) {
					Toast.makeText(activity, "请输入身份证号", Toast.LENGTH_SHORT).show();
				} else {
					submit(activity, name, idcard, done);
				}
			}
		});
	}

	/**
	 * Sends the member id, game id, name and ID number, in that order; the member id comes from
	 * the current login.
	 */
	private static void submit(final Activity activity, String name, String idcard, final Runnable done) {
		byte[] entity = Encrypt.bytesWithABC(LoginManager.getInstance().getUserInfo().getMemberid(),
				DeviceUtils.gameid, name, idcard);
		HttpUrl.Post(Constants.CERTIFICATION, new HttpCallBackInterface() {

			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(Encrypt.decode(result));
					String error = json.getString("error");
					if (!OtherUtils.isEmpty(error) && error.equals("0")) {
						Toast.makeText(activity, "认证成功", Toast.LENGTH_SHORT).show();
						// Records the new status locally by setting the cached limit's identify
						// value to 0.
						LoginManager.getInstance().getUserInfo().getLimit().setIdentify(0);
						// done runs before LoginFunc.startTime, so the dialog or activity is
						// already closing when startTime is called.
						done.run();
						LoginFunc.startTime();
					} else {
						ErrorUtils.Error(activity, json.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					ErrorUtils.Error(activity, "");
				}
			}

			@Override
			public void onFailure(String errorID) {
				ErrorUtils.Error(activity, "404");
			}
		}, entity);
	}
}
