/*
 * Shared constants: Android resource-type names, an app identifier pair, the external storage root
 * path, and the server endpoint URLs. Every endpoint is the base string HTTP plus a path suffix,
 * so changing HTTP moves all of them at once. HTTP and the endpoint fields are compile-time
 * constants, so classes that use them inline the values and must be recompiled to see a change.
 * SDCARD_PATH is not a compile-time constant; it is read once, when Constants is first
 * initialized.
 */
package com.dalreno.sdk;

import android.os.Environment;

public class Constants {

    /**
     * Holds the resource type names Android's Resources.getIdentifier(name, type, package)
     * expects. The class is inner rather than nested, but its fields are compile-time constants,
     * so Constants.Resource.LAYOUT can be read without any instance.
     */
    public final class Resource {
        public static final String LAYOUT = "layout";
        public static final String ID = "id";
        public static final String COLOR = "color";
        public static final String DRAWABLE = "drawable";
        public static final String STYLE = "style";
    }

    /**
     * appId and userName form a pair; replace both together when configuring the app.
     */
    public static final String appId = "YOUR_WECHAT_APP_ID";// 微信AppId
    public static final String userName = "YOUR_WECHAT_USER_NAME";
    /**
     * Evaluated during class initialization, so the path is fixed for the rest of the process even
     * if storage state changes later.
     */
    public static final String SDCARD_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath();

    /**
     * Ends with a slash, so every suffix below is appended without one; for example, "login"
     * produces the base followed by login.
     */
    public static final String HTTP = "http://gameapi.example/";


    /**
     * Ends with "?", so callers append their key=value query pairs directly.
     */
    public static final String CHECK_REAL_WEB = HTTP + "api/Account/member_auth?";

//获取实名认证连接
    public static final String CHECK_REAL = HTTP + "checkreal";
    //获取微信 QQ客服信息
    public static final String QQ_SERVER = HTTP + "qqserver";
    //检测账号是否能进行实名认证
    public static final String CHECK_ACCOUNT = HTTP + "api/Account/check_account";
    // 登录
    public static final String LOGIN = HTTP + "login";
    // 忘记密码
    public static final String FORGET_PWD = HTTP + "forgetpwd";
    // 发送短信
    public static final String SEND_MSG = HTTP + "sendmsg";
    // 手机号注册
    public static final String PHONE_REGISTER = HTTP + "register";
    // 昵称注册
    public static final String NICKNAME_REGISTER = HTTP + "registernts";
    // 修改密码
    public static final String CHANGE_PWD = HTTP + "changepwd";
    // 绑定手机
    public static final String BIND_PHONE = HTTP + "bindingmobile";
    // 解绑手机
    public static final String UNBIND_PHONE = HTTP + "unbindingmobile";
    //通过账号解绑手机
    public static final String UNBIND_PHONE_BY_ACCOUNT = HTTP + "unbindingmobilebyaccount";
    //实名认证
    public static final String CERTIFICATION = HTTP + "api/account/real_auth_api";
    //实名认证协议
    public static final String CERTIFICATION_AGREEMENT = HTTP + "api/notice/real_protocol";
    // 获取用户的充值余额记录
    public static final String MY_PAY = HTTP + "mypay";
    // 获取用户的开服预约记录
    public static final String OPEN_LIST = HTTP + "openlist";
    // 获取用户的消息记录
    public static final String MY_MSG = HTTP + "message";
    // 获取用户的当前余额 以及真实昵称
    public static final String GET_COIN = HTTP + "usercoin";
    // 获取会员剩余时间
    public static final String MEMBERTIME = HTTP + "api/user/membertime";
    //获取会员余额
    public static final String MEMBERMONEY = HTTP + "api/user/memberMoney";
    // 获取支付订单信息

    public static final String GETORDERMESSAGE_URL = HTTP + "payinfo";
    /**
     * A second order-info endpoint under the api/Payinfo path, kept next to GETORDERMESSAGE_URL;
     * choose between them by the server API in use.
     */
    public static final String GETORDERMESSAGE_URL_v34 = HTTP + "api/Payinfo/Paynew";
    //查询订单支付状态
    public static final String QUERY_PAY_STATE = HTTP + "api/payinfo/checkpay";

    // 领取礼包
    public static final String GET_GIFT = HTTP + "getgift";
    // 获取礼包列表数据
    public static final String GIFT_LIST = HTTP + "gift";
    // 获取游戏合集列表数据
    public static final String GAME_GATHER = HTTP + "game_gather";
    // 获取版本更新
    public static final String UPDATE = HTTP + "version";
    // 协议
    public static final String PROTOCOL = HTTP + "protocol";

    //获取玩家的游戏信息
    public static final String GET_PLAYER_INFO = HTTP + "api/account/player_game_info";
    //检测设备码是否更换
    public static final String CHECKDEVICE = HTTP + "checkdevice";

    //获取优惠券
    public static final String COUPON_GET = HTTP + "api/coupon/getcoupon";
    //优惠券参数上报
    public static final String COUPON_UPLOAD = HTTP + "api/coupon/report";
    //优惠券列表
    public static final String COUPON_LIST = HTTP + "api/coupon/lists";
    //优惠券作废
    public static final String COUPON_FAILURE = HTTP + "api/coupon/cancel";


}
