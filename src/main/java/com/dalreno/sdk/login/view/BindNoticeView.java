/*
 * Shows a dialog with two choices: the bind option opens the binding view from LoginManager and
 * closes this dialog, and the back option just closes it. The view is inflated and the dialog
 * built once in the constructor, so show and cancel only toggle that same dialog.
 */
package com.dalreno.sdk.login.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.DialogUtils;
import com.dalreno.sdk.utils.ViewUtils;

public class BindNoticeView {
    private Activity activity;

    private Dialog bindnoticedialog;
    private View bindnotice_view;
    private TextView vqs_bindnotice_bind_tv, vqs_bindnotice_back_tv;


    public BindNoticeView(Activity activity) {
        this.activity = activity;
        initView();
    }

    public void show() {
        bindnoticedialog.show();
    }

    public void cancel() {
        bindnoticedialog.cancel();
    }


    private void initView() {
        bindnotice_view = View.inflate(activity, ViewUtils.getIdByName(activity, "layout", "vqs_bindnotice_layout"), null);
        vqs_bindnotice_bind_tv = (TextView) ViewUtils.find(bindnotice_view, "id", "vqs_bindnotice_bind_tv");
        vqs_bindnotice_back_tv = (TextView) ViewUtils.find(bindnotice_view, "id", "vqs_bindnotice_back_tv");

        vqs_bindnotice_bind_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().getBindView().show();
                bindnoticedialog.cancel();
            }
        });

        vqs_bindnotice_back_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindnoticedialog.cancel();
            }
        });
        // Built after the listeners are attached; they read bindnoticedialog only when clicked,
        // and by then it is set.
        bindnoticedialog = DialogUtils.build(activity, bindnotice_view, false);

    }
}
