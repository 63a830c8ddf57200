/*
 * Shows a toast for a server error: the text is parsed as an integer, and codes 10000 to 10029 are
 * replaced by a fixed description. Any other number, non-numeric text or empty input is shown
 * unchanged, because the sentinel 999999 and other unknown codes fall to the default case, which
 * leaves msg as it is. For example, "10010" becomes the signature-check message, while "abc" is
 * shown as "abc".
 */
package com.dalreno.sdk.hybrid;

import android.content.Context;
import android.widget.Toast;

import com.dalreno.sdk.utils.OtherUtils;

public class HybridError {

	public static void Error(Context activity, String msg) {
		int code;
		if (OtherUtils.isEmpty(msg))
			code = 999999;
		else {
			try {
				// Strict parse: text such as " 10005" with a space throws, reaches the sentinel,
				// and is shown raw.
				code = Integer.valueOf(msg);
			} catch (Exception e) {
				code = 999999;
			}
		}
		switch (code) {
		case 10000:
			msg = "第三方融合未上传用户ID";
			break;
		case 10001:
			msg = "第三方融合未上传验签";
			break;
		case 10002:
			msg = "第三方融合未上传渠道信息";
			break;
		case 10003:
			msg = "未上传用户设备信息";
			break;
		case 10004:
			msg = "未上传游戏ID";
			break;
		case 10005:
			msg = "游戏不存在";
			break;
		case 10006:
			msg = "渠道信息不存在";
			break;
		case 10007:
			msg = "渠道已禁止登录";
			break;
		case 10008:
			msg = "渠道未引入该游戏";
			break;
		case 10009:
			msg = "该渠道下的此游戏已禁止登录";
			break;
		case 10010:
			msg = "验签未通过";
			break;
		case 10011:
			msg = "未上传用户角色ID";
			break;
		case 10012:
			msg = "未上传支付金额";
			break;
		case 10013:
			msg = "未上传订单名称";
			break;
		case 10014:
			msg = "未上传商家订单号";
			break;
		case 10015:
			msg = "订单生产失败";
			break;
		case 10016:
			msg = "游戏不存在";
			break;
		case 10017:
			msg = "用户角色不存在";
			break;
		case 10018:
			msg = "用户角色与游戏不符";
			break;
		case 10019:
			msg = "服务端签名生成失败";
			break;
		case 10020:
			msg = "订单入库失败";
			break;
		case 10021:
			msg = "渠道封停注册";
			break;
		case 10022:
			msg = "渠道下该游戏禁止注册";
			break;
		case 10023:
			msg = "渠道非法";
			break;
		case 10024:
			msg = "该渠道禁止充值";
			break;
		case 10025:
			msg = "渠道下该游戏禁止充值";
			break;
		case 10026:
			msg = "未上传版本号参数";
			break;
		case 10027:
			msg = "升级地址不存在";
			break;
		case 10028:
			msg = "已是最新版本";
			break;
		case 10029:
			msg = "升级网页签名验证失败";
			break;
		default:
			break;
		}

		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}

}
