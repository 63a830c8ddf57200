// Stand-in for the SDK's account and payment server, which is not ours and can't be had here.
// A JDK HttpServer on 127.0.0.1 that acts as the HTTP proxy (http.proxyHost/http.proxyPort): every URL
// of the app reaches it unchanged and it routes on the path only. Requests: gzip(Base64(JSON)) with
// fields a,b,c... or named fields; answers: Base64(JSON) {error, msg (an ErrorUtils code), data}.
// State lives in memory. Only coin payments are ever paid.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * handle answers the icon and H5 paths directly and hands every other request to parse. parse
 * un-gzips the body if needed, Base64-decodes it and reads the JSON. route then dispatches on the
 * path while holding the class lock, and its result goes back Base64-encoded. route and the public
 * test hooks share the static maps of accounts, renamed names, SMS codes, orders and gift codes,
 * plus one running seq counter. reset clears all of them and restores the settable limits. start
 * binds the proxy port once and later calls do nothing, so tests should call reset, not restart,
 * between cases.
 */
public class SdkServerStub {
	public static final String GAME_NAME = "不思议地下城";
	public static final String ICON_URL = "http://img.sdk.example/gameicon.png";
	static final String H5 = "http://pay.h5.example/";
	static final long DAY = 24 * 3600 * 1000L;

	// ===== settable by tests (reset() restores them) =====
	public static int limitStatus, limitType; // login data.limit
	public static int dayTimeLimit; // play seconds allowed per day (membertime, login day_time_limit)
	public static int payDayLimit, paySingleLimit; // memberMoney, in yuan
	public static String noticeUrl, noticeRate; // login data.gamenotice
	public static String payStyleWx, payStyleZfb; // login data.pay_type_50: the pay_platform of each
	public static String newestVersion;

	static class Account {
		String name, pw, phone = "", device = "", sign = "", logintime = "";
		String memberid, playerid;
		long coins, lastLogin;
		int played;
		String playDay = "";
		boolean certified, mobileRegister, couponGiven, closed;
		JSONObject role;
		List<String[]> coupons = new ArrayList<>(); // {id, name, amount, end_time, locking order id}
		List<Object[]> records = new ArrayList<>(); // {type 1 recharge / 2 consume, yuan, time millis}
	}

	static class Order {
		String id, memberid, couponid = "";
		long amount;
		boolean paid;
	}

	static final Map<String, Account> accounts = new LinkedHashMap<>();
	static final Map<String, String> moved = new HashMap<>(); // old name -> new name
	static final Map<String, String[]> sms = new HashMap<>(); // phone -> {code, msgid}
	static final Map<String, Order> orders = new HashMap<>();
	static final Map<String, String> giftCodes = new HashMap<>(); // memberid/giftid -> code
	static final String[][] GIFTS = { // id, name, content, end_time, total
			{ "1", "新手礼包", "金币x1000，体力药水x5", "2099-12-31", "100" },
			{ "2", "VIP礼包", "钻石x100，高级宝箱x1", "2099-12-31", "1" } };
	static final Random random = new Random();
	static int seq;
	static HttpServer server;

	static {
		reset();
	}

	public static synchronized void start() {
		if (server != null)
			return;
		try {
			final HttpServer s = HttpServer.create(
					new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort", 18089)), 0);
			s.createContext("/", SdkServerStub::handle);
			Thread t = new Thread(s::start); // threads started from a daemon thread are daemons too
			t.setDaemon(true);
			t.start();
			t.join();
			server = s;
		} catch (Exception e) { // port already bound: another instance serves it
			System.out.println("[SdkServerStub] not started: " + e);
		}
	}

	public static synchronized void reset() {
		accounts.clear();
		moved.clear();
		sms.clear();
		orders.clear();
		giftCodes.clear();
		limitStatus = 0;
		limitType = 0;
		dayTimeLimit = 5400;
		payDayLimit = 500;
		paySingleLimit = 100;
		noticeUrl = "";
		noticeRate = "0";
		payStyleWx = "31";
		payStyleZfb = "41";
		newestVersion = "1.1";
	}

	// ===== test hooks =====
	public static synchronized String smsCode(String phone) {
		String[] s = sms.get(phone);
		return s == null ? null : s[0];
	}

	/** Adds an account (password in plain text, phone null or "" for none); returns its memberid. */
	public static synchronized String addAccount(String name, String password, String phone) {
		Account a = create(name, md5(password));
		a.phone = phone == null ? "" : phone;
		return a.memberid;
	}

	/** Tops up coins as a paid recharge (shows in mypay). */
	public static synchronized void addCoins(String name, long coins) {
		Account a = accounts.get(name);
		a.coins += coins;
		a.records.add(new Object[] { 1, yuan(coins), System.currentTimeMillis() });
	}

	public static synchronized long coins(String name) {
		return accounts.get(name).coins;
	}

	public static synchronized long orderAmount(String id) {
		return orders.get(id).amount;
	}

	public static synchronized int coupons(String name) {
		return accounts.get(name).coupons.size();
	}

	/** Marks the account closed (HybridHttp's login answers closed "1"). */
	public static synchronized void closeAccount(String name) {
		accounts.get(name).closed = true;
	}

	public static synchronized void moveAccount(String oldName, String newName) {
		rename(accounts.get(oldName), newName);
	}

	// ===== HTTP =====
	static void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = readAll(ex.getRequestBody());
			if (path.equals("/gameicon.png")) {
				reply(ex, "image/png", png());
				return;
			}
			if (path.equals("/h5pay")) { // the H5 pay gateway answers the pay link, tn (the never paid pay page) last
				String q = ex.getRequestURI().getRawQuery();
				reply(ex, "text/plain", ("pay?s=1&tn=" + URLEncoder.encode(H5 + "h5page?" + q, "UTF-8"))
						.getBytes("UTF-8"));
				return;
			}
			if (path.equals("/h5page")) {
				reply(ex, "text/html", "<html><body>未完成支付</body></html>".getBytes("UTF-8"));
				return;
			}
			JSONObject q = parse(body);
			JSONObject r;
			synchronized (SdkServerStub.class) {
				r = route(path, q);
			}
			System.out.println("[SdkServerStub] " + path + " " + q + " -> " + r);
			reply(ex, "text/plain", Base64.getEncoder().encode(r.toString().getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	static JSONObject parse(byte[] body) throws Exception {
		if (body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b)
			body = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
		String text = new String(body, "UTF-8").trim();
		if (text.isEmpty())
			return new JSONObject();
		return new JSONObject(new String(Base64.getMimeDecoder().decode(text), "UTF-8"));
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	static void reply(HttpExchange ex, String type, byte[] bytes) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}

	static JSONObject ok(Object data) throws Exception {
		JSONObject r = new JSONObject().put("error", "0").put("msg", "");
		return data == null ? r : r.put("data", data);
	}

	static JSONObject fail(String msg) throws Exception {
		return new JSONObject().put("error", "1").put("msg", msg);
	}

	/** Field n (0 = "a") of an a,b,c... request. */
	static String f(JSONObject q, int n) {
		return q.optString(String.valueOf((char) ('a' + n)));
	}

	static JSONObject route(String path, JSONObject q) throws Exception {
		switch (path) {
		case "/sendmsg": { // a=phone b=type
			if (f(q, 0).isEmpty())
				return fail("710207");
			String code = String.format("%06d", random.nextInt(1000000)), msgid = "" + (++seq);
			sms.put(f(q, 0), new String[] { code, msgid });
			System.out.println("[SdkServerStub] SMS to " + f(q, 0) + ": " + code);
			return ok(new JSONObject().put("msgid", msgid));
		}
		case "/api/Account/check_account": // a=username; error 0 = free
			return taken(f(q, 0)) || !f(q, 0).matches("\\w{4,16}") ? fail("710221") : ok(null);
		case "/registernts": { // a=gameid b=name c=md5 d=channel e=phone f=pw
			String name = f(q, 1);
			if (name.isEmpty())
				return fail("710218");
			if (f(q, 2).isEmpty())
				return fail("710209");
			if (!name.matches("\\w{4,16}"))
				return fail("710281");
			if (name.matches("\\d+"))
				return fail("710238");
			if (taken(name))
				return fail("710221");
			create(name, f(q, 2));
			return ok(null);
		}
		case "/register": { // a=gameid b=phone c=code d=md5 e=msgid f=channel g=phone h=pw
			String phone = f(q, 1);
			if (phone.isEmpty())
				return fail("710207");
			if (f(q, 3).isEmpty())
				return fail("710209");
			String err = code(phone, f(q, 2), f(q, 4));
			if (err != null)
				return fail(err);
			if (taken(phone))
				return fail("710221");
			if (byPhone(phone) != null)
				return fail("710223");
			Account a = create(phone, f(q, 3));
			a.phone = phone;
			a.mobileRegister = true;
			sms.remove(phone);
			return ok(null);
		}
		case "/checkdevice": { // a=device b=gameid
			Account last = null;
			for (Account a : accounts.values())
				if (!f(q, 0).isEmpty() && a.device.equals(f(q, 0)) && (last == null || a.lastLogin > last.lastLogin))
					last = a;
			return last == null ? fail("710233") : ok(new JSONObject().put("account", last.name).put("pwd", last.pw));
		}
		case "/login": { // a=gameid b=name c=md5 d=channel e=device
			String name = f(q, 1);
			if (name.isEmpty())
				return fail("710218");
			if (moved.containsKey(name))
				return new JSONObject().put("error", "2").put("msg", "")
						.put("data", new JSONObject().put("account", moved.get(name)));
			if (f(q, 2).isEmpty())
				return fail("710209");
			Account a = accounts.get(name);
			if (a == null || !a.pw.equals(f(q, 2)))
				return fail("710219");
			a.device = f(q, 4);
			a.lastLogin = System.currentTimeMillis();
			a.logintime = "" + a.lastLogin / 1000;
			a.sign = md5(a.playerid + a.logintime + a.pw);
			return ok(new JSONObject().put("memberid", a.memberid).put("playerid", a.playerid)
					.put("isbinding", a.phone.isEmpty() ? "0" : "1").put("username", a.name)
					.put("mobileregister", a.mobileRegister ? "1" : "0").put("sign", a.sign)
					.put("logintime", a.logintime).put("phonenumber", a.phone).put("usercoin", "" + a.coins)
					.put("limit", new JSONObject().put("limit_status", limitStatus).put("limit_type", limitType)
							.put("identify", a.certified ? 0 : 1)
							.put("day_time_limit", Math.max(0, dayTimeLimit - played(a))))
					.put("gamenotice", new JSONObject().put("url", noticeUrl).put("rate", noticeRate))
					.put("pay_type_50", new JSONObject().put("wx", payStyleWx).put("zfb", payStyleZfb)));
		}
		case "/bindingmobile": { // a=memberid b=phone c=code d=old md5 e=msgid f=new md5 g=new pw [h=new name]
			Account a = member(f(q, 0));
			String phone = f(q, 1), name = f(q, 7);
			if (a == null)
				return fail("710268");
			if (phone.isEmpty())
				return fail("710207");
			if (!a.phone.isEmpty())
				return fail("710224");
			if (byPhone(phone) != null)
				return fail("710223");
			if (!a.pw.equals(f(q, 3)))
				return fail("710219");
			if (f(q, 5).isEmpty())
				return fail("710209");
			String err = code(phone, f(q, 2), f(q, 4));
			if (err == null && !name.isEmpty() && !name.equals(a.name))
				err = !name.matches("\\w{4,16}") ? "710281" : taken(name) ? "710221" : null;
			if (err != null)
				return fail(err);
			a.phone = phone;
			a.pw = f(q, 5);
			if (!name.isEmpty() && !name.equals(a.name))
				rename(a, name);
			sms.remove(phone);
			return ok(null);
		}
		case "/unbindingmobile": // a=memberid b=phone c=code d=msgid
		case "/unbindingmobilebyaccount": { // ... e=new name
			Account a = member(f(q, 0));
			String phone = f(q, 1), name = f(q, 4);
			boolean byName = path.endsWith("account");
			if (a == null)
				return fail("710268");
			if (phone.isEmpty())
				return fail("710207");
			if (a.phone.isEmpty())
				return fail("710226");
			if (!a.phone.equals(phone))
				return fail("710225");
			if (!byName && a.name.equals(a.phone))
				return fail("710244");
			String err = code(phone, f(q, 2), f(q, 3));
			if (err == null && byName && !name.equals(a.name))
				err = name.isEmpty() ? "710218" : !name.matches("\\w{4,16}") ? "710281" : taken(name) ? "710221" : null;
			if (err != null)
				return fail(err);
			a.phone = "";
			if (byName && !name.equals(a.name))
				rename(a, name);
			sms.remove(phone);
			return ok(null);
		}
		case "/changepwd": { // a=memberid b=old md5 c=new md5 d=new pw
			Account a = member(f(q, 0));
			if (a == null)
				return fail("710268");
			if (f(q, 1).isEmpty())
				return fail("710235");
			if (f(q, 2).isEmpty())
				return fail("710236");
			if (!a.pw.equals(f(q, 1)))
				return fail("710237");
			a.pw = f(q, 2);
			return ok(null);
		}
		case "/usercoin": { // a=memberid
			Account a = member(f(q, 0));
			return a == null ? fail("710268") : ok(new JSONObject().put("usercoin", "" + a.coins));
		}
		case "/checkreal": { // a=memberid
			Account a = member(f(q, 0));
			return a == null ? fail("710268") : ok(new JSONObject().put("is_real", a.certified ? "1" : "0"));
		}
		case "/mypay": { // a=memberid b=type(0 all,1 recharge,2 consume) c=time(1 week,2 month,3 three months)
			Account a = member(f(q, 0));
			if (a == null)
				return fail("710268");
			long since = System.currentTimeMillis() - DAY * ("1".equals(f(q, 2)) ? 7 : "2".equals(f(q, 2)) ? 30 : 90);
			JSONArray list = new JSONArray();
			for (int i = a.records.size() - 1; i >= 0; i--) {
				Object[] r = a.records.get(i);
				if ((f(q, 1).equals("0") || f(q, 1).equals("" + r[0])) && (Long) r[2] >= since)
					list.put(new JSONObject().put("gamename", GAME_NAME).put("pay_money", r[1])
							.put("paytime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date((Long) r[2]))));
			}
			return ok(list);
		}
		case "/gift": { // a=memberid b=gameid
			Account a = member(f(q, 0));
			if (a == null)
				return fail("710268");
			JSONArray list = new JSONArray();
			for (String[] g : GIFTS) {
				String code = giftCodes.get(a.memberid + "/" + g[0]);
				list.put(new JSONObject().put("gift_id", g[0]).put("gift_name", g[1]).put("gift_content", g[2])
						.put("end_time", g[3]).put("remain", "" + giftRemain(g))
						.put("isreceive", code == null ? "0" : "1").put("giftcode", code == null ? "" : code));
			}
			return ok(new JSONObject().put("gameinfo", new JSONObject().put("gameicon", ICON_URL)).put("gift", list));
		}
		case "/getgift": { // a=memberid b=giftid
			Account a = member(f(q, 0));
			if (a == null)
				return fail("710268");
			for (String[] g : GIFTS)
				if (g[0].equals(f(q, 1))) {
					String key = a.memberid + "/" + g[0];
					if (!giftCodes.containsKey(key)) {
						if (giftRemain(g) <= 0)
							return fail("710230");
						giftCodes.put(key, "GIFT" + g[0] + String.format("%08d", random.nextInt(100000000)));
					}
					return ok(new JSONObject().put("giftcode", giftCodes.get(key)));
				}
			return fail("710229");
		}
		case "/openlist": { // a=gameid b=istoday (1 today, 0 tomorrow)
			if (!f(q, 1).equals("1") && !f(q, 1).equals("0"))
				return fail("710232");
			boolean today = f(q, 1).equals("1");
			String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + (today ? 0 : DAY)));
			JSONArray open = new JSONArray();
			String[][] servers = today ? new String[][] { { "10:00", "烈焰", "101" }, { "20:00", "寒冰", "102" } }
					: new String[][] { { "10:00", "雷霆", "103" } };
			for (String[] s : servers)
				open.put(new JSONObject().put("open_time", day + " " + s[0]).put("server_name", s[1])
						.put("qufu", s[2] + "区"));
			return ok(new JSONObject().put("gameinfo", new JSONObject().put("gamename", GAME_NAME).put("gameicon", ICON_URL))
					.put("openinfo", open));
		}
		case "/qqserver": // a=channel
			return ok(new JSONObject().put("qq", new JSONArray().put(new JSONObject().put("qq", "800012345"))
					.put(new JSONObject().put("qq", "800012346"))).put("hotline", "400-000-1234"));
		case "/version": { // a=gameid b=channel c=versionName
			if (!older(f(q, 2), newestVersion))
				return fail("10028");
			return ok(new JSONObject().put("version", newestVersion).put("title", "发现新版本 " + newestVersion)
					.put("url", "http://download.sdk.example/game-" + newestVersion + ".apk"));
		}
		case "/game_gather": { // a=sdk playerid b=role id c=nickname d=profession e=lvl f=gang g=diamonds h=viplvl i=game j=server
			Account a = player(f(q, 0));
			if (a == null)
				return fail("710253");
			a.role = new JSONObject().put("id", a.playerid).put("player_id", f(q, 1)).put("game_player_id", f(q, 1))
					.put("game_player_name", f(q, 2)).put("game_player", f(q, 3)).put("game_player_grade", f(q, 4))
					.put("game_player_faction", f(q, 5)).put("game_player_gold", f(q, 6))
					.put("game_player_vip", f(q, 7)).put("game", f(q, 8)).put("service", f(q, 9));
			return ok(null);
		}
		case "/api/account/player_game_info": { // a=sdk playerid
			Account a = player(f(q, 0));
			return a == null || a.role == null ? fail("710253") : ok(a.role);
		}
		case "/api/user/membertime": { // a=memberid b=gameid c=seconds played
			Account a = member(f(q, 0));
			if (a == null)
				return fail("710268");
			played(a);
			try {
				a.played += Integer.parseInt(f(q, 2));
			} catch (NumberFormatException ignored) {
			}
			return ok(new JSONObject().put("have_chaoshi", a.played >= dayTimeLimit ? 1 : 0));
		}
		case "/api/user/memberMoney": { // a=memberid b=gameid c=playerid
			Account a = member(f(q, 0));
			if (a == null)
				return fail("710268");
			long today = 0;
			SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
			for (Object[] r : a.records)
				if ((Integer) r[0] == 2 && day.format(new Date((Long) r[2])).equals(day.format(new Date())))
					today += Math.round(Double.parseDouble((String) r[1]));
			return ok(new JSONObject().put("today_remain", Math.max(0, payDayLimit - today)).put("danci_limit", paySingleLimit));
		}
		case "/api/Payinfo/Paynew": // named fields, see PayFunc
			return pay(q);
		case "/api/payinfo/checkpay": { // a=order id
			Order o = orders.get(f(q, 0));
			return o == null ? fail("710264") : ok(new JSONObject().put("have_pay", o.paid ? 1 : 0));
		}
		case "/index.php/channel/Test/login": { // HybridHttp: a=userid(playerid) b=sign c=channel d=device e=gameid
			String err = f(q, 0).isEmpty() ? "10000" : f(q, 1).isEmpty() ? "10001" : f(q, 3).isEmpty() ? "10003"
					: f(q, 4).isEmpty() ? "10004" : null;
			Account a = player(f(q, 0));
			if (err == null && a == null)
				err = "10017";
			if (err == null && !a.sign.equals(f(q, 1)))
				err = "10010";
			if (err != null)
				return fail(err);
			return ok(new JSONObject().put("closed", a.closed ? "1" : "0").put("userid", a.playerid).put("sign", a.sign)
					.put("logintime", a.logintime).put("username", a.name));
		}
		case "/index.php/channel/Test/pay": { // HybridHttp: a=gameid b=userid c=money d=product e=orderid f=channel g=custom
			String err = f(q, 1).isEmpty() ? "10011" : !f(q, 2).matches("\\d+") ? "10012" : f(q, 3).isEmpty() ? "10013"
					: f(q, 4).isEmpty() ? "10014" : player(f(q, 1)) == null ? "10017" : null;
			String id = "";
			if (err == null) {
				Order o = newOrder(player(f(q, 1)), Long.parseLong(f(q, 2)));
				id = o.id;
			}
			JSONObject data = new JSONObject().put("userid", f(q, 1)).put("payorer", id); // read before the error
			return (err == null ? ok(null) : fail(err)).put("data", data);
		}
		// ===== Paths of the new classes (CertificationView/Activity, ForgetPWActivity, MyMsgActivity,
		// CouponManager): request fields as agreed, adjust here if their callers change. =====
		case "/api/account/real_auth_api": { // a=memberid b=gameid c=name d=idcard
			Account a = member(f(q, 0));
			if (a == null)
				return fail("710268");
			if (f(q, 2).trim().isEmpty() || !f(q, 3).matches("\\d{17}[\\dXx]"))
				return fail("姓名或身份证号不正确");
			a.certified = true;
			return ok(null);
		}
		case "/forgetpwd": { // a=phone b=code c=md5(new pw) d=msgid -> data {username}
			if (f(q, 0).isEmpty())
				return fail("710207");
			if (f(q, 2).isEmpty())
				return fail("710209");
			Account a = byPhone(f(q, 0));
			if (a == null)
				return fail("710226");
			String err = code(f(q, 0), f(q, 1), f(q, 3));
			if (err != null)
				return fail(err);
			a.pw = f(q, 2);
			sms.remove(f(q, 0));
			return ok(new JSONObject().put("username", a.name));
		}
		case "/message": { // a=memberid b=gameid -> [{title, content, time}]
			Account a = member(f(q, 0));
			if (a == null)
				return fail("710268");
			String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			return ok(new JSONArray()
					.put(new JSONObject().put("title", "欢迎来到" + GAME_NAME).put("content", a.name + "，欢迎加入游戏！").put("time", day))
					.put(new JSONObject().put("title", "开服公告").put("content", "新服今日10:00开启，敬请期待。").put("time", day)));
		}
		case "/api/coupon/getcoupon": { // a=memberid b=gameid: one coupon per member, once
			Account a = member(f(q, 0));
			if (a == null)
				return fail("710268");
			if (a.couponGiven)
				return fail("710233");
			a.couponGiven = true;
			a.coupons.add(new String[] { "" + (++seq), "新人抵用券", "5",
					new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 7 * DAY)), "" });
			return ok(null);
		}
		case "/api/coupon/lists": { // a=memberid b=gameid -> [{id, name, amount, end_time}] (not held by an order)
			Account a = member(f(q, 0));
			if (a == null)
				return fail("710268");
			JSONArray list = new JSONArray();
			for (String[] c : a.coupons)
				if (c[4].isEmpty())
					list.put(new JSONObject().put("id", c[0]).put("name", c[1]).put("amount", c[2]).put("end_time", c[3]));
			return ok(list);
		}
		case "/api/coupon/report": { // a=memberid b=gameid c=couponid: coupon used
			Account a = member(f(q, 0));
			String[] c = a == null ? null : coupon(a, f(q, 2));
			if (c == null)
				return fail("710233");
			a.coupons.remove(c);
			return ok(null);
		}
		case "/api/coupon/cancel": { // a=memberid b=orderid: unpaid order gives its coupon back
			Account a = member(f(q, 0));
			Order o = orders.get(f(q, 1));
			String[] c = a == null || o == null || o.paid ? null : coupon(a, o.couponid);
			if (c == null)
				return fail("710233");
			c[4] = "";
			o.couponid = "";
			return ok(null);
		}
		}
		return fail("710233");
	}

	static JSONObject pay(JSONObject q) throws Exception {
		Account a = member(q.optString("member_id"));
		String channel = q.optString("payChannelType"), amt = q.optString("mhtOrderAmt"), platform = q.optString("pay_platform");
		if (a == null)
			return fail("710268");
		if (!a.playerid.equals(q.optString("player_id")))
			return fail("710255");
		if (channel.isEmpty())
			return fail("710246");
		if (amt.isEmpty())
			return fail("710247");
		if (q.optString("mhtOrderName").isEmpty())
			return fail("710248");
		if (q.optString("pay_style").equals("1") && q.optString("paygameorder").isEmpty())
			return fail("710249");
		if (!amt.matches("\\d+") || Long.parseLong(amt) <= 0)
			return fail("710252");
		long fen = Long.parseLong(amt);
		String[] c = coupon(a, q.optString("couponid"));
		long discount = c == null || !c[4].isEmpty() ? 0 : Math.round(Double.parseDouble(c[2]) * 100);
		if (channel.equals("666")) { // platform coins: 1 coin = 1 fen
			long cost = Math.max(0, fen - discount);
			if (a.coins < cost)
				return fail("710261");
			Order o = newOrder(a, fen);
			a.coins -= cost;
			o.paid = true;
			a.records.add(new Object[] { 2, yuan(cost), System.currentTimeMillis() });
			if (discount > 0) {
				c[4] = o.id;
				o.couponid = c[0];
			}
			return ok(new JSONObject().put("pay_style", "2").put("order_num", o.id));
		}
		Order o = newOrder(a, fen); // every other way of paying stays unpaid
		if (discount > 0) {
			c[4] = o.id;
			o.couponid = c[0];
		}
		String page = H5 + "h5page?mhtOrderNo=" + o.id;
		Object data;
		if (platform.equals("31"))
			data = new JSONObject().put("mweb_url", page);
		else if (platform.equals("41"))
			data = new JSONObject().put("web_url", page);
		else if (platform.equals("13"))
			data = H5 + "h5pay?mhtOrderNo=" + o.id + "&payChannelType=" + channel;
		else if (platform.equals("15"))
			data = page;
		else // app pay: the payment plugin's pay data
			data = "mhtOrderNo=" + o.id + "&mhtOrderAmt=" + (fen - discount) + "&payChannelType=" + channel;
		return ok(new JSONObject().put("pay_style", "1").put("order_num", o.id).put("data", data));
	}

	// ===== state helpers =====
	static Account create(String name, String pwMd5) {
		Account a = new Account();
		a.name = name;
		a.pw = pwMd5;
		a.memberid = "" + (10000 + ++seq);
		a.playerid = "9" + a.memberid;
		accounts.put(name, a);
		return a;
	}

	static void rename(Account a, String name) {
		accounts.remove(a.name);
		for (Map.Entry<String, String> e : moved.entrySet())
			if (e.getValue().equals(a.name))
				e.setValue(name);
		moved.put(a.name, name);
		moved.remove(name);
		a.name = name;
		accounts.put(name, a);
	}

	static boolean taken(String name) {
		return accounts.containsKey(name) || moved.containsKey(name);
	}

	static Account member(String memberid) {
		for (Account a : accounts.values())
			if (a.memberid.equals(memberid))
				return a;
		return null;
	}

	static Account player(String playerid) {
		for (Account a : accounts.values())
			if (a.playerid.equals(playerid))
				return a;
		return null;
	}

	static Account byPhone(String phone) {
		for (Account a : accounts.values())
			if (a.phone.equals(phone))
				return a;
		return null;
	}

	static String[] coupon(Account a, String id) {
		for (String[] c : a.coupons)
			if (c[0].equals(id))
				return c;
		return null;
	}

	/** null when the code and msgid match the last SMS sent to the phone, else the error code. */
	static String code(String phone, String code, String msgid) {
		if (code.isEmpty())
			return "710208";
		if (msgid.isEmpty())
			return "710210";
		String[] s = sms.get(phone);
		return s != null && s[0].equals(code) && s[1].equals(msgid) ? null : "710211";
	}

	/** Seconds played today (the count starts again each day). */
	static int played(Account a) {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		if (!today.equals(a.playDay)) {
			a.playDay = today;
			a.played = 0;
		}
		return a.played;
	}

	static Order newOrder(Account a, long fen) {
		Order o = new Order();
		o.id = String.format("%013d%03d", System.currentTimeMillis(), ++seq % 1000); // 16 chars, PayFunc cuts 16
		o.memberid = a.memberid;
		o.amount = fen;
		orders.put(o.id, o);
		return o;
	}

	static long giftRemain(String[] g) {
		long n = Long.parseLong(g[4]);
		for (String k : giftCodes.keySet())
			if (k.endsWith("/" + g[0]))
				n--;
		return n;
	}

	static String yuan(long fen) {
		return String.format("%.2f", fen / 100.0);
	}

	static boolean older(String version, String newest) {
		String[] x = version.split("\\."), y = newest.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int u = i < x.length ? num(x[i]) : 0, v = i < y.length ? num(y[i]) : 0;
			if (u != v)
				return u < v;
		}
		return false;
	}

	static int num(String s) {
		s = s.replaceAll("\\D.*", "");
		return s.isEmpty() ? 0 : Integer.parseInt(s);
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A 16x16 PNG in one colour, the game icon. */
	static byte[] png() throws Exception {
		int w = 16;
		byte[] raw = new byte[w * (w * 3 + 1)];
		for (int y = 0; y < w; y++)
			for (int x = 0; x < w; x++) {
				int p = y * (w * 3 + 1) + 1 + x * 3;
				raw[p] = (byte) 0xff;
				raw[p + 1] = (byte) 0x88;
				raw[p + 2] = 0x00;
			}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		byte[] buf = new byte[1024];
		int n = d.deflate(buf);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put((byte) 8).put((byte) 2).array());
		chunk(out, "IDAT", java.util.Arrays.copyOf(buf, n));
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(type.getBytes("US-ASCII"));
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
