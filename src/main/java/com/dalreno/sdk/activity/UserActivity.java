/*
 * Shows the personal center for the logged-in user: account name, coin balance, phone-binding
 * state and real-name status, with entries that open the other account screens. Each onResume
 * posts the member id to two endpoints. The coin reply updates the cached user info and ends in
 * setText, which fills the labels and the isbind and isphoneuser fields that onClick and
 * bindOrUnbind read later. The verification reply sets isCertification, which controls the
 * certification entry. All user data is read from the LoginManager singleton's user info.
 */
package com.dalreno.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalreno.sdk.coupon.CouponActivity;
import com.dalreno.sdk.floatwindow.ACTFloat;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpUrl;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.pay.PayVqsActivity;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

import org.json.JSONObject;

//个人中心
public class UserActivity extends Activity implements View.OnClickListener {
    private TextView vqs_useractivity_mymsg_tv;//我的信息
    private TextView vqs_useractivity_changepw_tv;//修改密码
    private TextView vqs_useractivity_consume_tv;//消费记录
    private TextView vqs_useractivity_mygift_tv;//我的礼包
    private TextView vqs_useractivity_openmsg_tv;//开服信息
    private TextView vqs_useractivity_userservice_tv;//用户服务
    private TextView vqs_user_activity_back_tv;//返回
    private TextView vqs_useractivity_bind_tv;//绑定
    private TextView vqs_useractivity_phonenumber; //手机-string
    private TextView vqs_useractivity_coupon_tv;
    private ImageView vqs_user_topay;//充值界面
    private LinearLayout vqs_useractivity_bind_ll;//绑定请求页面
    /**
     * Copied from the cached user info by setText, where "1" means a phone is bound; it stays null
     * until setText first runs, and onClick treats null as not bound.
     */
    private String isbind;//是否绑定手机
    /**
     * "1" marks an account registered by phone; bindOrUnbind uses it to choose between the two
     * unbind screens.
     */
    private String isphoneuser;//是否手机注册
    private TextView vqs_useractivity_closeFloat_tv;//关闭悬浮球
    private TextView vqs_user_coin_tv;//币数
    private TextView vqs_user_userid_tv;//用户名
    private RelativeLayout vqs_useractivity_authentication_rl;//实名认证
    private TextView vqs_useractivity_authentication_tv;

    /**
     * Stays 0 until the verification request succeeds, so the certification row ignores clicks
     * until the server reports the user as unverified (2).
     */
    private int isCertification = 0;//0 1已认证 2未认证
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is found by resource name through ViewUtils, and initView's lookups need this
        // content view set first.
        setContentView(ViewUtils.getIdByName(this, "layout", "vqs_user_activity"));
        initView();
    }
    //显示用户信息与绑定状态
    private void setText() {
        // Reads everything from the cached user info, so it shows whatever the last coin request
        // left there; it is called only from getCoin's callbacks.
        isbind = LoginManager.getInstance().getUserInfo().getIsbind();
        isphoneuser = LoginManager.getInstance().getUserInfo().getIsphoneuser();
        String username = LoginManager.getInstance().getUserInfo().getUsername();
        String usercoin = LoginManager.getInstance().getUserInfo().getUsercoin();
        vqs_user_userid_tv.setText("账号 : " + username);
        vqs_user_coin_tv.setText(usercoin);
        String phonenumber = LoginManager.getInstance().getUserInfo().getPhonenumber();
        // The number is shown only when isbind is "1" and the number is non-empty; otherwise the
        // label reads not bound and the number is cleared.
        if (!OtherUtils.isEmpty(isbind) && !OtherUtils.isEmpty(phonenumber) && isbind.equals("1")) {
            try {
                // Keeps characters 0–2 and 7–10 and masks the middle, e.g. 13812345678 becomes
                // 138****5678; a number shorter than 11 characters makes substring throw, the
                // catch swallows it and the number label keeps its earlier text, while the bind
                // label below still changes.
                vqs_useractivity_phonenumber.setText(phonenumber.substring(0, 3) + "****" + phonenumber.substring(7, 11));
            } catch (Exception e) {
                e.printStackTrace();
            }
            vqs_useractivity_bind_tv.setText("解绑");
        } else {
            vqs_useractivity_bind_tv.setText("未绑定");
            vqs_useractivity_phonenumber.setText("");
        }
    }

    @Override
    protected void onResume() {
        // Both requests fire on every resume, so coming back from the bind, unbind, pay or
        // certification screens refreshes the balance, the binding labels and the verification
        // state.
        getCoin();
        authentication();
        super.onResume();
    }

    /**
     * Every view found here gets this activity as its click listener, so onClick dispatches by
     * comparing the clicked view against each field.
     */
    private void initView() {
        vqs_useractivity_mymsg_tv = (TextView) ViewUtils.find(this, "id", "vqs_useractivity_mymsg_tv");
        vqs_useractivity_changepw_tv = (TextView) ViewUtils.find(this, "id", "vqs_useractivity_changepw_tv");
        vqs_useractivity_consume_tv = (TextView) ViewUtils.find(this, "id", "vqs_useractivity_consume_tv");
        vqs_useractivity_mygift_tv = (TextView) ViewUtils.find(this, "id", "vqs_useractivity_mygift_tv");
        vqs_useractivity_openmsg_tv = (TextView) ViewUtils.find(this, "id", "vqs_useractivity_openmsg_tv");
        vqs_useractivity_userservice_tv = (TextView) ViewUtils.find(this, "id", "vqs_useractivity_userservice_tv");
        vqs_useractivity_bind_tv = (TextView) ViewUtils.find(this, "id", "vqs_useractivity_bind_tv");
        vqs_useractivity_phonenumber = (TextView) ViewUtils.find(this, "id", "vqs_useractivity_phonenumber");
        vqs_user_activity_back_tv = (TextView) ViewUtils.find(this, "id", "vqs_user_activity_back_tv");
        vqs_user_userid_tv = (TextView) ViewUtils.find(this, "id", "vqs_user_userid_tv");
        vqs_user_coin_tv = (TextView) ViewUtils.find(this, "id", "vqs_user_coin_tv");
        vqs_user_topay = (ImageView) ViewUtils.find(this, "id", "vqs_user_topay");
        vqs_useractivity_bind_ll = (LinearLayout) ViewUtils.find(this, "id", "vqs_useractivity_bind_ll");
        vqs_useractivity_authentication_rl = (RelativeLayout) ViewUtils.find(this,"id","vqs_useractivity_authentication_rl");
        vqs_useractivity_authentication_tv = (TextView) ViewUtils.find(this,"id","vqs_useractivity_authentication_tv");
        vqs_useractivity_closeFloat_tv = (TextView) ViewUtils.find(this, "id", "vqs_useractivity_closeFloat_tv");
        vqs_useractivity_coupon_tv = (TextView) ViewUtils.find(this, "id", "vqs_useractivity_coupon_tv");

        vqs_useractivity_authentication_rl.setOnClickListener(this);
        vqs_useractivity_mymsg_tv.setOnClickListener(this);
        vqs_useractivity_changepw_tv.setOnClickListener(this);
        vqs_useractivity_consume_tv.setOnClickListener(this);
        vqs_useractivity_mygift_tv.setOnClickListener(this);
        vqs_useractivity_openmsg_tv.setOnClickListener(this);
        vqs_useractivity_userservice_tv.setOnClickListener(this);
        vqs_useractivity_bind_ll.setOnClickListener(this);
        vqs_user_activity_back_tv.setOnClickListener(this);
        vqs_user_topay.setOnClickListener(this);
        vqs_useractivity_coupon_tv.setOnClickListener(this);
        vqs_useractivity_closeFloat_tv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Branches are tested in order and at most one runs per click.
        if (OtherUtils.isclicked(v, vqs_useractivity_mymsg_tv)) {
            startActivity(MyMsgActivity.class);
        } else if (OtherUtils.isclicked(v, vqs_useractivity_changepw_tv)) {
            // Changing the password needs a bound phone; otherwise the user is sent into
            // bindOrUnbind, which opens the bind screen once setText has labelled the bind row,
            // because isbind is not "1".
            if (!OtherUtils.isEmpty(isbind) && isbind.equals("1")) {
                startActivity(ChangePWActivity.class);
            } else {
                Toast.makeText(this, "请先绑定手机才能修改密码", Toast.LENGTH_SHORT).show();
                bindOrUnbind();
            }
        } else if (OtherUtils.isclicked(v, vqs_useractivity_consume_tv)) {
            startActivity(ConsumeActivity.class);
        } else if (OtherUtils.isclicked(v, vqs_useractivity_coupon_tv)) {
            startActivity(CouponActivity.class);
        } else if (OtherUtils.isclicked(v, vqs_useractivity_mygift_tv)) {
            startActivity(MygiftActivity.class);
        } else if (OtherUtils.isclicked(v, vqs_useractivity_openmsg_tv)) {
            startActivity(OpenMsgActivity.class);
        } else if (OtherUtils.isclicked(v, vqs_useractivity_userservice_tv)) {
            startActivity(UserServiceActivity.class);
        } else if (OtherUtils.isclicked(v, vqs_useractivity_bind_ll)) {
            bindOrUnbind();
        } else if (OtherUtils.isclicked(v, vqs_user_activity_back_tv)) {
            this.finish();
        } else if (OtherUtils.isclicked(v, vqs_user_topay)) {
            Intent intent = new Intent(this, PayVqsActivity.class);
            startActivity(intent);
        }else if (OtherUtils.isclicked(v,vqs_useractivity_authentication_rl)){
            // Only an unverified result opens certification; verified (1) or still unknown (0)
            // does nothing.
            if (isCertification == 2){
                Intent intent = new Intent(this, CertificationActivity.class);
                startActivity(intent);
            }
        }else if (OtherUtils.isclicked(v, vqs_useractivity_closeFloat_tv)) {
            // Cancels the floating-ball singleton before closing this screen.
            ACTFloat.getInstance().cancel();
            this.finish();
        }
    }

    /**
     * Overload taking a class: it builds an explicit intent for that class and passes it to the
     * framework's startActivity(Intent).
     */
    private void startActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    //绑定与解绑
    private void bindOrUnbind() {
        // setText gives this label text in every branch, so an empty label means setText has not
        // run yet, and the call then does nothing.
        if (!OtherUtils.isEmpty(vqs_useractivity_bind_tv.getText().toString())) {
            if (!OtherUtils.isEmpty(isbind) && isbind.equals("1")) {
                // Bound accounts registered by phone go to UnbindActivity2, other bound accounts
                // go to UnbindActivity, and unbound accounts go to BindActivity.
                if (!OtherUtils.isEmpty(isphoneuser) && isphoneuser.equals("1")) {
                    startActivity(UnbindActivity2.class);
                } else {
                    startActivity(UnbindActivity.class);
                }
            } else {
                startActivity(BindActivity.class);
            }
        }
    }

    //获取币数
    private void getCoin() {
        // The member id, encoded with Encrypt.bytesWithABC, is the request body; the reply goes
        // through Encrypt.decode before JSON parsing.
        byte[] entity = Encrypt.bytesWithABC(LoginManager.getInstance().getUserInfo().getMemberid());
        HttpUrl.Post("http://v3.sdk-api.example/usercoin", new HttpCallBackInterface() {

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(Encrypt.decode(result));
                    String error = json.getString("error");
                    // Only error "0" with a non-empty usercoin overwrites the cached balance; any
                    // other reply keeps the old value.
                    if (error.equals("0")) {
                        JSONObject data = json.getJSONObject("data");
                        String usercoin = data.getString("usercoin");
                        if (!OtherUtils.isEmpty(usercoin)) {
                            LoginManager.getInstance().getUserInfo().setUsercoin(usercoin);
                        }
                    }
                    // setText runs on success, after a parsing exception and on failure, so the
                    // labels and the isbind and isphoneuser fields are refreshed from cached info
                    // whatever the request outcome.
                    setText();
                } catch (Exception e) {
                    setText();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorID) {
                setText();
            }
        }, entity);
    }

    /**
     * Asks the server whether the member has passed real-name verification; a reply other than
     * error "0", a parse error or a failed request leaves the label and isCertification as they
     * were.
     */
    private void authentication(){
        byte[] entity = Encrypt.bytesWithABC(LoginManager.getInstance().getUserInfo().getMemberid());
        HttpUrl.Post("http://v3.sdk-api.example/checkreal", new HttpCallBackInterface() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(Encrypt.decode(result));
                    String error = json.getString("error");
                    if (error.equals("0")) {
                        JSONObject data = json.getJSONObject("data");
                        String is_real = data.getString("is_real");
                        // Any is_real other than "1" counts as unverified and enables the
                        // certification entry.
                        if (is_real.equals("1")){//已认证
                            vqs_useractivity_authentication_tv.setText("已认证");
                            isCertification = 1;
                        }else {
                            vqs_useractivity_authentication_tv.setText("未认证");
                            isCertification = 2;
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(String errorID) {
            }
        }, entity);
    }
}
