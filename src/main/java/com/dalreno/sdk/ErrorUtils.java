/*
 * Shows a server error string as a short Toast. A non-empty string that parses as an integer is
 * treated as an error code and mapped to a Chinese message by the switch. A non-numeric string is
 * shown as it is. An empty string, as judged by OtherUtils.isEmpty, keeps the default code 999999
 * and shows "error". An integer code with no case keeps its own digits as the message.
 */
package com.dalreno.sdk;

import android.content.Context;
import android.widget.Toast;

import com.dalreno.sdk.utils.OtherUtils;

public class ErrorUtils {
	/**
	 * Toast.makeText needs a thread with a Looper, so call this from the UI thread. Any Context
	 * works; an Activity is not required.
	 */
	public static void Error(final Context activity, String msg) {
		// This default routes empty input to the 999999 case, so the toast is never built from an
		// empty or null message.
		int code = 999999;
		if (!OtherUtils.isEmpty(msg)) {
			try {
				// Integer.valueOf accepts an optional sign and decimal digits. "404" becomes 404
				// and shows the network message. "abc", "1.5" and "99999999999" (past int range)
				// all throw and fall to the raw-text path.
				code = Integer.valueOf(msg);
			} catch (Exception e) {
				// Non-numeric text is treated as an already readable message; the early return
				// skips the switch.
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// There is no default branch. An unlisted code such as 710263 leaves msg as "710263", and
		// that string is what the toast shows.
		switch (code) {
		case 710201:
			msg = "游戏ID不能为空";
			break;
		case 710202:
			msg = "游戏不存在";
			break;
		case 710203:
			msg = "\t系统错误";
			break;
		case 710204:
			msg = "注册频率过快,休息一会吧";
			break;
		case 710205:
			msg = "\t发送频率太快";
			break;
		case 710206:
			msg = "短信发送已达上限";
			break;
		case 710207:
			msg = "手机号不能为空";
			break;
		case 710208:
			msg = "验证码不能为空";
			break;
		case 710209:
			msg = "密码不能为空";
			break;
		case 710210:
			msg = "短信验证码ID不能为空";
			break;
		case 710211:
			msg = "短信验证码错误";
			break;
		case 710212:
			msg = "渠道不存在";
			break;
		case 710213:
			msg = "此渠道未引入此游戏";
			break;
		case 710214:
			msg = "此渠道已被关闭";
			break;
		case 710215:
			msg = "游戏已下线";
			break;
		case 710216:
			msg = "渠道禁止新增";
			break;
		case 710217:
			msg = "渠道不能为空";
			break;
		case 710218:
			msg = "账号不能为空";
			break;
		case 710219:
			msg = "账号或密码不正确";
			break;
		case 710220:
			msg = "账号或密码不正确";
			break;
		case 710221:
			msg = "账号已存在";
			break;
		case 710222:
			msg = "账号ID不能为空";
			break;
		case 710223:
			msg = "此手机号已被绑定";
			break;
		case 710224:
			msg = "此账号已绑定过手机";
			break;
		case 710225:
			msg = "手机号与绑定手机号不符";
			break;
		case 710226:
			msg = "此手机号未绑定过任何账号";
			break;
		case 710227:
			msg = "\t此游戏没有礼包";
			break;
		case 710228:
			msg = "礼包类型ID不能为空";
			break;
		case 710229:
			msg = "此礼包不存在";
			break;
		case 710230:
			msg = "礼包已被领取完";
			break;
		case 710231:
			msg = "无开服信息";
			break;
		case 710232:
			msg = "开服类型不能为空";
			break;
		case 710233:
			msg = "没有数据";
			break;
		case 710234:
			msg = "暂无客服信息";
			break;
		case 710235:
			msg = "旧密码不能为空";
			break;
		case 710236:
			msg = "新密码不能为空";
			break;
		case 710237:
			msg = "旧密码错误";
			break;
		case 710238:
			msg = "手动注册不能纯数字码错误";
			break;
		case 710239:
			msg = "发送验证码接口调用类型字段缺失或错误";
			break;
		case 710240:
			msg = "礼包尚未开期";
			break;
		case 710241:
			msg = "礼包已经结束";
			break;
		case 710242:
			msg = "礼包领取完";
			break;
		case 710243:
			msg = "礼包领取失败";
			break;
		case 710244:
			msg = "解绑账户的账号是手机号";
			break;
		case 710245:
			msg = "用户游戏角色ID不能为空";
			break;
		case 710246:
			msg = "支付方式参数为空";
			break;
		case 710247:
			msg = "支付金额参数缺失";
			break;
		case 710248:
			msg = "订单名称参数缺失";
			break;
		case 710249:
			msg = "商家订单号缺失";
			break;
		case 710250:
			msg = "支付对象参数缺失";
			break;
		case 710251:
			msg = "订单号生成失败";
			break;
		case 710252:
			msg = "支付金额非法";
			break;
		case 710253:
			msg = "用户角色不存在";
			break;
		case 710254:
			msg = "用户角色和游戏不匹配";
			break;
		case 710255:
			msg = "用户账户ID和角色中账户ID不匹配";
			break;
		case 710256:
			msg = "支付方式不存在";
			break;
		case 710257:
			msg = "支付方式未启用";
			break;
		case 710258:
			msg = "支付失败";
			break;
		case 710259:
			msg = "支付回调MD5生成失败";
			break;
		case 710260:
			msg = "订单入库失败";
			break;
		case 710261:
			msg = "平台币不足";
			break;
		case 710262:
			msg = "平台币扣除失败";
			break;
		case 710264:
			msg = "支付记录查询错误";
			break;
		case 710265:
			msg = "账号已存在";
			break;
		case 710266:
			msg = "账号已存在";
			break;
		case 710267:
			msg = "当前设备码不同";
			break;
		case 710268:
			msg = "主账户不存在";
			break;
		case 710269:
			msg = "账户入库失败";
			break;
		case 710270:
			msg = "手机唯一标识不能为空";
			break;
		case 710271:
			msg = "支付失败";
			break;
		case 710272:
			msg = "支付失败";
			break;
		case 710273:
			msg = "支付失败";
			break;
		case 710274:
			msg = "支付失败";
			break;
		case 710275:
			msg = "支付失败";
			break;
		case 710276:
			msg = "支付失败";
			break;
		case 710277:
			msg = "支付失败";
			break;
		case 710281:
			msg = "账号只允许字母数字下划线4-16位";
			break;
		case 404:
			msg = "网络链接失败";
			break;
		case 90015:
			msg = "今日认证次数已超限";
			break;
		// These four cases set msg to the same digits it already held, so they display exactly
		// like an unlisted code.
		case 710282:
			msg = "710282";
			break;
		case 710280:
			msg = "710280";
			break;
		case 710279:
			msg = "710279";
			break;
		case 710278:
			msg = "710278";
			break;
		// Reached for empty input through the default code, and also when the server literally
		// sends "999999".
		case 999999:
			msg = "error";
			break;
		}
		// Every parsed path, matched or not, ends here; only the non-numeric path returns earlier.
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();

	}
}
