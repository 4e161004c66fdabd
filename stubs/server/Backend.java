// Stand-in for the app's backend: the state (seed data, users, sessions, codes) and every endpoint's answer.
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Backend {

	/** A refused request: its code and the text the app shows. */
	static class Fail extends RuntimeException {
		final String code;

		Fail(String code, String desc) {
			super(desc);
			this.code = code;
		}

		Fail(String desc) {
			this("1", desc);
		}
	}

	static class Account {
		String chid, cardid = "", bank = "";
		double avail, freeze, receivable;
	}

	static class Invest {
		String id, time;
		JSONObject borrow, reward;
		double amount, interest;
		List<JSONObject> payments = new ArrayList<JSONObject>();
	}

	static class User {
		String id, time, username, password, mobile, email = "", idno = "", realname = "", gesture = "", headurl = "",
				paychannel = "", invitecode = "";
		User inviter;
		boolean emailauth, vip, resetAllowed;
		double tender;
		Map<String, Account> accounts = new LinkedHashMap<String, Account>();
		List<JSONObject> rewards = new ArrayList<JSONObject>(), messages = new ArrayList<JSONObject>(),
				recharges = new ArrayList<JSONObject>(), withdrawals = new ArrayList<JSONObject>(),
				vipRewards = new ArrayList<JSONObject>(), inviteRewards = new ArrayList<JSONObject>();
		List<Invest> invests = new ArrayList<Invest>();
	}

	final JSONObject seed;
	final String base;
	final List<JSONObject> borrows = new ArrayList<JSONObject>();
	final List<User> users = new ArrayList<User>();
	final Map<String, User> sessions = new HashMap<String, User>();
	final Map<String, String> smsCodes = new HashMap<String, String>();
	final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final Random random = new Random();
	private int nextId = 1;

	Backend(JSONObject seed, String base) throws JSONException {
		this.seed = seed;
		this.base = base;
		JSONArray list = seed.getJSONArray("borrows");
		for (int i = 0; i < list.length(); i++) {
			borrows.add(list.getJSONObject(i));
		}
	}

	// ---- helpers

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String day(long offsetDays) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + offsetDays * 86400000L));
	}

	/** A date as the app sends it (the date picker's yyyy-M-d) in the stored yyyy-MM-dd form; "" stays. */
	static String ymd(String text) {
		try {
			return text.isEmpty() ? ""
					: new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("yyyy-M-d").parse(text));
		} catch (java.text.ParseException e) {
			throw new Fail("日期格式不正确");
		}
	}

	static String fmt(double d) {
		return String.format(Locale.ROOT, "%.2f", d);
	}

	static String p(Map<String, String> params, String key) {
		String v = params.get(key);
		return v == null ? "" : v.trim();
	}

	static double money(String text, String desc) {
		try {
			double d = Double.parseDouble(text);
			if (d > 0) {
				return Math.round(d * 100) / 100.0;
			}
		} catch (NumberFormatException e) {
			// falls through
		}
		throw new Fail(desc);
	}

	static String mask(String s, int head, int tail) {
		if (s.length() <= head + tail) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.substring(0, head));
		for (int i = head; i < s.length() - tail; i++) {
			sb.append('*');
		}
		return sb.append(s.substring(s.length() - tail)).toString();
	}

	static JSONObject ok() {
		return obj("code", "0", "desc", "成功");
	}

	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2) {
				o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	static JSONObject copy(JSONObject o) throws JSONException {
		return new JSONObject(o.toString());
	}

	/** One page of rows: start is the number of rows already shown. */
	static JSONArray page(List<JSONObject> rows, Map<String, String> params) {
		int start = 0, limit = 10;
		try {
			start = Integer.parseInt(p(params, "start"));
		} catch (NumberFormatException e) {
			// first page
		}
		try {
			limit = Integer.parseInt(p(params, "limit"));
		} catch (NumberFormatException e) {
			// default page size
		}
		JSONArray out = new JSONArray();
		for (int i = Math.max(start, 0); i < rows.size() && out.length() < limit; i++) {
			out.put(rows.get(i));
		}
		return out;
	}

	String newId() {
		return String.valueOf(nextId++);
	}

	JSONObject channel(String chid) throws JSONException {
		JSONArray list = seed.getJSONArray("paychannels");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("chid").equals(chid)) {
				return list.getJSONObject(i);
			}
		}
		throw new Fail("支付渠道不存在");
	}

	JSONObject borrow(String id) {
		for (JSONObject b : borrows) {
			if (b.optString("id").equals(id)) {
				return b;
			}
		}
		throw new Fail("项目不存在");
	}

	User session(Map<String, String> params) {
		User u = sessions.get(p(params, "token"));
		if (u == null) {
			throw new Fail("-1", "请先登录");
		}
		return u;
	}

	User userByName(String name) {
		for (User u : users) {
			if (u.username.equals(name) || u.mobile.equals(name)) {
				return u;
			}
		}
		return null;
	}

	Account account(User u, String chid) {
		Account a = u.accounts.get(chid);
		if (a == null) {
			throw new Fail("支付渠道不存在");
		}
		return a;
	}

	String issueCode(String mobile) {
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(mobile, code);
		// This stub only prints the code to standard output and keeps it in smsCodes, whereas a
		// real backend delivers it to the phone by SMS.
		System.out.println("[StandInServer] SMS code for " + mobile + ": " + code);
		return code;
	}

	void checkCode(String mobile, String code) {
		if (code.isEmpty() || !code.equals(smsCodes.get(mobile))) {
			throw new Fail("验证码错误");
		}
	}

	void message(User u, String category, String title, String content) {
		u.messages.add(0, obj("id", newId(), "category", category, "title", title, "content", content, "time", now(),
				"read", "0"));
	}

	// ---- objects

	JSONObject borrowJson(JSONObject b) throws JSONException {
		JSONObject o = copy(b);
		o.remove("category");
		o.remove("sub");
		o.remove("desc");
		return o;
	}

	JSONArray finances(User u) throws JSONException {
		JSONArray out = new JSONArray();
		for (Account a : u.accounts.values()) {
			JSONObject ch = channel(a.chid);
			out.put(obj("cardid", a.cardid.isEmpty() ? "" : mask(a.cardid, 4, 4), "_Cardid", a.cardid, "cardbank",
					a.bank, "cardstatus", a.cardid.isEmpty() ? "" : "已绑定", "total",
					Math.round((a.avail + a.freeze + a.receivable) * 100) / 100.0, "avail", a.avail, "freeze", a.freeze,
					"receivable", a.receivable, "chvalid", "1", "chid", a.chid, "chname", ch.getString("chname"),
					"chimgurl", ch.getString("chimgurl"), "chimgurl_s", ch.getString("chimgurl_s"), "friendship",
					ch.getString("friendship")));
		}
		return out;
	}

	JSONObject vipInfo(User u) throws JSONException {
		JSONObject vip = seed.getJSONObject("vip");
		JSONArray levels = vip.getJSONArray("levels");
		JSONObject level = null, next = null;
		for (int i = 0; i < levels.length(); i++) {
			JSONObject l = levels.getJSONObject(i);
			if (u.tender >= l.getDouble("money")) {
				level = u.vip ? l : null;
			} else if (next == null) {
				next = l;
			}
		}
		double now = 0, nowMonth = 0, annual = 0, annualMonth = 0;
		String month = day(0).substring(0, 7);
		for (JSONObject r : u.vipRewards) {
			boolean thisMonth = r.getString("time").startsWith(month);
			if ("now".equals(r.getString("type"))) {
				now += r.getDouble("money");
				nowMonth += thisMonth ? r.getDouble("money") : 0;
			} else {
				annual += r.getDouble("money");
				annualMonth += thisMonth ? r.getDouble("money") : 0;
			}
		}
		return obj("isvip", u.vip ? "1" : "0", "isapply", u.vip ? "true" : "false", "vip_pic", vip.getString("pic"),
				"vipname", level == null ? "" : level.getString("name"), "vip_tender", fmt(u.vip ? u.tender : 0),
				"vip_reward", level == null ? "0" : level.getString("reward"), "annualtotal",
				level == null ? "0" : level.getString("annual"), "vip_id", level == null ? "" : level.getString("id"),
				"vip_up_id", next == null ? "" : next.getString("id"), "vip_up_money",
				next == null ? "-1" : next.getString("money"), "tenderMonthReward", fmt(nowMonth),
				"annualtotal_total", fmt(annual), "annualMonthReward", fmt(annualMonth), "vip_reward_total", fmt(now),
				"vip_friend_ship", vip.getJSONObject("ship"), "vip_be_rule", vip.getString("rule"), "vip_activity",
				vip.getJSONObject("page").getString("linkurl"));
	}

	JSONObject userJson(User u) throws JSONException {
		JSONObject o = obj("id", u.id, "idno", u.idno.isEmpty() ? "" : mask(u.idno, 4, 4), "_idno", u.idno, "mobile",
				mask(u.mobile, 3, 4), "_mobile", u.mobile, "username", u.username, "valid", "1", "realname",
				u.realname, "realauth", u.realname.isEmpty() ? "0" : "1", "mobileauth", "1", "emailauth",
				u.emailauth ? "1" : "0", "email", u.email, "headurl", u.headurl, "grade",
				u.vip ? "VIP" + vipInfo(u).getString("vipname") : "普通会员", "paychannel", u.paychannel, "gesticulation",
				u.gesture.isEmpty() ? "0" : "1", "tender_total", fmt(u.tender));
		o.put("vip_info", vipInfo(u));
		o.put("finances", finances(u));
		return o;
	}

	JSONArray usableRewards(User u) {
		JSONArray out = new JSONArray();
		for (JSONObject r : u.rewards) {
			if ("unused".equals(r.optString("status"))) {
				out.put(r);
			}
		}
		return out;
	}

	// ---- endpoints

	JSONObject call(String mod, String fun, Map<String, String> params) throws JSONException {
		String key = fun.isEmpty() ? mod : mod + "/" + fun;
		JSONObject res = ok();
		switch (key) {
		case "home": {
			User u = sessions.get(p(params, "token"));
			res.put("token", u == null ? "" : p(params, "token"));
			res.put("banners", seed.getJSONArray("banners"));
			JSONArray list = new JSONArray();
			for (JSONObject b : borrows) {
				if (list.length() < 3 && b.getDouble("balance") > 0) {
					list.put(borrowJson(b));
				}
			}
			res.put("borrows", list);
			res.put("notice", seed.getJSONArray("notice"));
			return res;
		}
		case "app":
			if (newer(seed.getJSONObject("app").getString("version"), p(params, "ver"))) {
				JSONObject app = seed.getJSONObject("app");
				res.put("url", app.getString("url"));
				res.put("verion", app.getString("version"));
				res.put("upgrade", app.getString("upgrade"));
				res.put("release_note", app.getString("note"));
			}
			return res;
		case "app/getversion":
			return res.put("verion", seed.getJSONObject("app").getString("apiversion"));
		case "discovery/banners":
			return res.put("banners", seed.getJSONArray("banners"));
		case "discovery/invite": {
			User u = sessions.get(p(params, "token"));
			JSONObject inv = seed.getJSONObject("invite");
			JSONObject act = inv.getJSONObject("activity"), info = inv.getJSONObject("info");
			JSONArray list = new JSONArray();
			list.put(obj("key", "activity", "value", "", "title", act.getString("title"), "imgurl",
					act.getString("imgurl"), "linkurl", act.getString("linkurl")));
			list.put(obj("key", "invitecode", "value", u == null ? "" : u.invitecode, "title", "邀请码", "imgurl", "",
					"linkurl", ""));
			list.put(obj("key", "invitennum", "value", String.valueOf(u == null ? 0 : invitees(u).size()), "title",
					"已邀请", "imgurl", "", "linkurl", ""));
			list.put(obj("key", "info", "value", "", "title", info.getString("title"), "imgurl", "", "linkurl",
					info.getString("linkurl")));
			return res.put("invite", list);
		}
		case "discovery/invitelist": {
			List<User> list = invitees(session(params));
			JSONArray rows = new JSONArray();
			for (User f : list) {
				rows.put(obj("username", mask(f.username, 1, 1), "mobile", mask(f.mobile, 3, 4), "invitetime", f.time));
			}
			return res.put("invitelist",
					list.isEmpty() ? JSONObject.NULL : obj("num", String.valueOf(list.size()), "list", rows));
		}
		case "discovery/invitereward": {
			User u = session(params);
			return res.put("invitereward", u.inviteRewards.isEmpty() ? JSONObject.NULL
					: obj("num", String.valueOf(u.inviteRewards.size()), "list", new JSONArray(u.inviteRewards)));
		}
		case "llsign": {
			User u = session(params);
			double amount = money(p(params, "money_order"), "请输入正确的充值金额");
			String no = "LL" + System.currentTimeMillis() + newId();
			String dt = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			JSONObject d = obj("oid_partner", "201500000000", "sign_type", "MD5", "busi_partner", "101001", "no_order",
					no, "dt_order", dt, "money_order", fmt(amount), "name_goods", "账户充值", "notify_url",
					base + "/modules/app/llnotify.php", "valid_order", "10080", "risk_item",
					obj("user_info_mercht_userno", u.id).toString());
			d.put("sign", md5(d.toString()));
			return res.put("details", d);
		}
		case "finance/lists": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject b : borrows) {
				if ((p(params, "category").isEmpty() || p(params, "category").equals(b.optString("category")))
						&& (p(params, "sub").isEmpty() || p(params, "sub").equals(b.optString("sub")))) {
					list.add(borrowJson(b));
				}
			}
			res.put("borrows", page(list, params));
			if (p(params, "start").isEmpty() || "0".equals(p(params, "start"))) {
				res.put("banners", seed.getJSONArray("banners"));
			}
			return res;
		}
		case "finance/category":
			return res.put("categorys", seed.getJSONArray("categorys"));
		case "borrow/info": {
			JSONObject b = borrow(p(params, "id"));
			JSONArray ext = new JSONArray(seed.getJSONArray("extends").toString());
			for (int i = 0; i < ext.length(); i++) {
				if ("investrecord".equals(ext.getJSONObject(i).getString("key"))) {
					ext.getJSONObject(i).put("value", String.valueOf(investRecords(b).length()));
				}
			}
			return res.put("borrow", borrowJson(b)).put("extends", ext);
		}
		case "borrow/investrecord":
			return res.put("investrecord", investRecords(borrow(p(params, "id"))));
		case "borrow/insurance":
			borrow(p(params, "id"));
			return res.put("insurance", seed.getJSONArray("insurance"));
		case "borrow/investinfo": {
			JSONObject b = borrow(p(params, "id"));
			User u = session(params);
			return res.put("borrow", borrowJson(b)).put("finances", finances(u)).put("reward", usableRewards(u));
		}
		case "sms/code":
			if (!p(params, "mobile").matches("1\\d{10}")) {
				throw new Fail("请输入正确的手机号码");
			}
			issueCode(p(params, "mobile"));
			return res;
		case "sms/forgetUcode": {
			User u = userByName(p(params, "username"));
			if (u == null || !u.mobile.equals(p(params, "mobile"))) {
				throw new Fail("用户名与手机号不匹配");
			}
			issueCode(u.mobile);
			return res;
		}
		case "fee": {
			User u = session(params);
			JSONArray fees = new JSONArray();
			for (Account a : u.accounts.values()) {
				JSONObject ch = channel(a.chid);
				fees.put(obj("chid", a.chid, "cashfee", ch.getString("cashfee"), "cashalert", ch.getString("cashalert")));
			}
			return res.put("fees", fees);
		}
		default:
			if (mod.equals("borrow") && params.containsKey("id")) {
				return introductions(borrow(p(params, "id")), fun);
			}
			if (mod.equals("user")) {
				return user(fun, params, res);
			}
			throw new Fail("未知的请求");
		}
	}

	static boolean newer(String latest, String ver) {
		String[] a = latest.split("\\."), b = ver.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i].replaceAll("\\D", "0")) : 0;
			int y = i < b.length && !b[i].isEmpty() ? Integer.parseInt(b[i].replaceAll("\\D", "0")) : 0;
			if (x != y) {
				return x > y;
			}
		}
		return false;
	}

	static String md5(String text) {
		try {
			byte[] d = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte x : d) {
				sb.append(String.format("%02x", x));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	List<User> invitees(User u) {
		List<User> out = new ArrayList<User>();
		for (User f : users) {
			if (f.inviter == u) {
				out.add(f);
			}
		}
		return out;
	}

	JSONArray investRecords(JSONObject b) {
		JSONArray rows = new JSONArray();
		for (User u : users) {
			for (Invest i : u.invests) {
				if (i.borrow == b) {
					rows.put(obj("invester", mask(u.username, 1, 1), "amount", fmt(i.amount), "investtime", i.time));
				}
			}
		}
		return rows;
	}

	JSONObject introductions(JSONObject b, String key) throws JSONException {
		JSONObject all = seed.getJSONObject("introductions");
		if (!all.has(key)) {
			throw new Fail("暂无信息");
		}
		String text = all.get(key).toString().replace("{name}", b.getString("name")).replace("{desc}",
				b.getString("desc"));
		return all.get(key) instanceof String ? ok().put("webintroduce", text)
				: ok().put("introduce", new JSONArray(text));
	}

	JSONObject user(String fun, Map<String, String> params, JSONObject res) throws JSONException {
		switch (fun) {
		case "register": {
			String name = p(params, "username"), mobile = p(params, "mobile");
			if (name.isEmpty() || p(params, "password").isEmpty()) {
				throw new Fail("用户名和密码不能为空");
			}
			if (userByName(name) != null || userByName(mobile) != null) {
				throw new Fail("用户名或手机号已注册");
			}
			checkCode(mobile, p(params, "code"));
			User inviter = null;
			if (!p(params, "invitecode").isEmpty()) {
				for (User f : users) {
					if (f.invitecode.equals(p(params, "invitecode"))) {
						inviter = f;
					}
				}
				if (inviter == null) {
					throw new Fail("邀请码不存在");
				}
			}
			User u = new User();
			u.id = newId();
			u.time = now();
			u.username = name;
			u.mobile = mobile;
			u.password = p(params, "password");
			u.email = p(params, "email");
			u.inviter = inviter;
			JSONArray chs = seed.getJSONArray("paychannels");
			for (int i = 0; i < chs.length(); i++) {
				Account a = new Account();
				a.chid = chs.getJSONObject(i).getString("chid");
				u.accounts.put(a.chid, a);
			}
			JSONArray coupons = seed.getJSONArray("coupons");
			for (int i = 0; i < coupons.length(); i++) {
				JSONObject c = coupons.getJSONObject(i);
				u.rewards.add(obj("id", newId(), "title", c.getString("title"), "money", c.getString("money"),
						"acquire", day(0), "expire", day(c.getLong("days")), "status", "unused"));
			}
			JSONObject w = seed.getJSONObject("welcome");
			message(u, "system", w.getString("title"), w.getString("content"));
			users.add(u);
			return res;
		}
		case "login": {
			User u = userByName(p(params, "username"));
			if (!p(params, "gesture").isEmpty()) {
				if (u == null || !p(params, "gesture").equals(u.gesture)) {
					throw new Fail("手势密码错误");
				}
			} else if (u == null || !p(params, "password").equals(u.password)) {
				throw new Fail("用户名或密码错误");
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			sessions.put(token, u);
			return res.put("token", token).put("user", userJson(u));
		}
		case "checkForgetUPCode": {
			User u = userByName(p(params, "username"));
			if (u == null || !u.mobile.equals(p(params, "mobile"))) {
				throw new Fail("用户名与手机号不匹配");
			}
			checkCode(u.mobile, p(params, "code"));
			u.resetAllowed = true;
			return res;
		}
		case "forgetResetPassword": {
			User u = userByName(p(params, "username"));
			if (u == null || !u.resetAllowed) {
				throw new Fail("请先验证手机验证码");
			}
			if (p(params, "password").isEmpty()) {
				throw new Fail("密码不能为空");
			}
			u.password = p(params, "password");
			u.resetAllowed = false;
			return res;
		}
		}
		User u = session(params);
		switch (fun) {
		case "changepasswd":
			checkCode(u.mobile, p(params, "code"));
			if (p(params, "password").isEmpty()) {
				throw new Fail("密码不能为空");
			}
			u.password = p(params, "password");
			return res;
		case "setgesture":
			if (p(params, "gesture").isEmpty()) {
				throw new Fail("手势密码不能为空");
			}
			u.gesture = p(params, "gesture");
			return res;
		case "realname": {
			String idno = p(params, "idno");
			if (!u.realname.isEmpty()) {
				throw new Fail("已完成实名认证");
			}
			if (idno.length() != 15 && idno.length() != 18) {
				throw new Fail("身份证号码格式不正确");
			}
			if (p(params, "realname").isEmpty()) {
				throw new Fail("真实姓名不能为空");
			}
			u.idno = idno;
			u.realname = p(params, "realname");
			return res;
		}
		case "changeemail":
			checkCode(u.mobile, p(params, "code"));
			if (!p(params, "email").contains("@")) {
				throw new Fail("无效的邮箱地址！");
			}
			u.email = p(params, "email");
			u.emailauth = true;
			return res;
		case "headimage": {
			byte[] png;
			try {
				png = java.util.Base64.getDecoder().decode(p(params, "image"));
			} catch (IllegalArgumentException e) {
				png = new byte[0];
			}
			if (png.length == 0) {
				throw new Fail("头像上传失败");
			}
			String path = "/images/head/" + u.id + "_" + newId() + ".png";
			images.put(path, png);
			u.headurl = base + path;
			return res.put("headurl", u.headurl);
		}
		case "paychannel":
			account(u, p(params, "chid"));
			u.paychannel = p(params, "chid");
			return res;
		case "unbindbankcard": {
			Account a = account(u, p(params, "chid"));
			if (a.cardid.isEmpty()) {
				throw new Fail("该渠道未绑定银行卡");
			}
			a.cardid = "";
			a.bank = "";
			return res;
		}
		case "invitecode":
			if (u.invitecode.isEmpty()) {
				u.invitecode = "YQ" + (100000 + Integer.parseInt(u.id));
			}
			return res.put("invitecode", u.invitecode);
		case "userApplyVip": {
			checkCode(u.mobile, p(params, "code"));
			if (u.vip) {
				throw new Fail("您已是VIP会员");
			}
			if (u.tender < seed.getJSONObject("vip").getDouble("rule")) {
				throw new Fail("您暂未达到VIP申请条件");
			}
			u.vip = true;
			message(u, "system", "VIP申请通过", "<p>恭喜您成为VIP会员！</p>");
			return res.put("msg", "VIP申请成功，您已是VIP会员");
		}
		case "getVipReward":
			return res.put("vip_info", vipInfo(u));
		case "getVipRewardDetail": {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			String from = ymd(p(params, "startdate")), to = ymd(p(params, "enddate"));
			for (JSONObject r : u.vipRewards) {
				String d = r.getString("time").substring(0, 10);
				if (r.getString("type").equals(p(params, "type")) && (from.isEmpty() || d.compareTo(from) >= 0)
						&& (to.isEmpty() || d.compareTo(to) <= 0)) {
					rows.add(r);
				}
			}
			return res.put("list", new JSONArray(rows));
		}
		case "invest":
			return res.put("categorys", seed.getJSONArray("investcategorys"));
		case "reward":
			return res.put("categorys", seed.getJSONArray("rewardcategorys"));
		case "message":
			return res.put("categorys", seed.getJSONArray("messagecategorys"));
		case "investlist": {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			String cat = p(params, "category");
			for (Invest i : u.invests) {
				double pending = pending(i);
				String status = pending > 0 ? "repaying" : "repaid";
				if (cat.isEmpty() || cat.equals("all") || cat.equals(status)) {
					rows.add(obj("id", i.id, "title", i.borrow.getString("name"), "amount", fmt(i.amount), "time",
							i.time, "receivable", fmt(pending)));
				}
			}
			return res.put("list", page(rows, params));
		}
		case "investinfo": {
			for (Invest i : u.invests) {
				if (i.id.equals(p(params, "id"))) {
					double pending = pending(i);
					return res.put("invest", obj("borrow", borrowJson(i.borrow), "investmoney", fmt(i.amount),
							"investtime", i.time, "statustext", pending > 0 ? "" : "已结清", "pendingmoney", fmt(pending),
							"reward", i.reward, "incomemoney", fmt(i.interest), "incometotal",
							fmt(i.amount + i.interest), "payments", page(i.payments, params)));
				}
			}
			throw new Fail("投资记录不存在");
		}
		case "messagelist": {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject m : u.messages) {
				if (p(params, "category").isEmpty() || p(params, "category").equals(m.getString("category"))) {
					rows.add(m);
				}
			}
			return res.put("list", page(rows, params));
		}
		case "messagestatus":
			for (JSONObject m : u.messages) {
				if (m.getString("id").equals(p(params, "id"))) {
					if ("1".equals(p(params, "delete"))) {
						u.messages.remove(m);
					} else if ("1".equals(p(params, "read"))) {
						m.put("read", "1");
					}
					return res;
				}
			}
			throw new Fail("消息不存在");
		case "messagecount": {
			int n = 0;
			for (JSONObject m : u.messages) {
				if ((p(params, "category").isEmpty() || p(params, "category").equals(m.getString("category")))
						&& (p(params, "read").isEmpty() || p(params, "read").equals(m.getString("read")))) {
					n++;
				}
			}
			return res.put("count", String.valueOf(n));
		}
		case "rechargelist":
		case "withdrawlist": {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject r : fun.equals("rechargelist") ? u.recharges : u.withdrawals) {
				if (p(params, "chid").isEmpty() || p(params, "chid").equals(r.getString("chid"))) {
					rows.add(r);
				}
			}
			return res.put("list", page(rows, params));
		}
		case "rewardlist": {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject r : u.rewards) {
				if (p(params, "category").isEmpty() || p(params, "category").equals(r.getString("status"))) {
					rows.add(r);
				}
			}
			return res.put("list", page(rows, params));
		}
		default:
			throw new Fail("未知的请求");
		}
	}

	static double pending(Invest i) {
		double sum = 0;
		for (JSONObject p : i.payments) {
			sum += "待还".equals(p.optString("status")) ? p.optDouble("amount") : 0;
		}
		return Math.round(sum * 100) / 100.0;
	}

	// ---- the operations of the web pages; each returns the success text

	String page(String mod, String fun, Map<String, String> params) throws JSONException {
		User u = session(params);
		if (fun.equals("resetPassword")) {
			account(u, p(params, "chid"));
			message(u, "system", "交易密码已重置", "<p>您的快充宝交易密码已重置。</p>");
			return "交易密码重置成功";
		}
		Account a = account(u, p(params, "chid"));
		JSONObject ch = channel(a.chid);
		if (fun.equals("bindbankcard")) {
			if (!a.cardid.isEmpty()) {
				throw new Fail("该渠道已绑定银行卡");
			}
			// This stub makes the card number up rather than taking one from the user: 6222, then
			// id*1000 plus a random 0 to 999, padded to 12 digits. For example, id 7 with 345
			// gives 6222000000007345.
			a.cardid = String.format("6222%012d", Long.parseLong(u.id) * 1000 + random.nextInt(1000));
			a.bank = ch.getString("bank");
			message(u, "fund", "银行卡绑定成功", "<p>" + ch.getString("chname") + "已绑定" + a.bank + "银行卡。</p>");
			return "银行卡绑定成功";
		}
		if (mod.equals("borrow")) {
			return invest(u, a, params);
		}
		if (a.cardid.isEmpty()) {
			throw new Fail("请先绑定银行卡");
		}
		if (fun.equals("recharge")) {
			double amount = money(p(params, "amount"), "请输入正确的充值金额");
			a.avail += amount;
			u.recharges.add(0, obj("chid", a.chid, "amount", fmt(amount), "time", now(), "chname",
					ch.getString("chname"), "result", "成功"));
			message(u, "fund", "充值成功", "<p>您已成功充值" + fmt(amount) + "元。</p>");
			return "充值成功";
		}
		double amount = money(p(params, "amount"), "请输入正确的提现金额");
		if ("kcbpay".equals(a.chid) && amount < 2) {
			throw new Fail("提现金额不能少于2元");
		}
		if (amount > a.avail) {
			throw new Fail("提现金额不能大于可用余额");
		}
		a.avail = Math.round((a.avail - amount) * 100) / 100.0;
		u.withdrawals.add(0, obj("chid", a.chid, "amount", fmt(amount), "time", now(), "chname", ch.getString("chname"),
				"result", "成功", "fee", ch.getString("cashfee")));
		message(u, "fund", "提现成功", "<p>您已成功提现" + fmt(amount) + "元。</p>");
		return "提现申请成功";
	}

	String invest(User u, Account a, Map<String, String> params) throws JSONException {
		JSONObject b = borrow(p(params, "id"));
		double amount = money(p(params, "amount"), "请输入正确的投资金额");
		if ("4".equals(b.optString("b_paytype")) != "kcbpay".equals(a.chid)) {
			throw new Fail("该项目不支持此支付渠道");
		}
		if (amount < b.getDouble("mininvest")) {
			throw new Fail("投资金额不能少于" + b.getString("mininvest") + "元");
		}
		if (b.getDouble("maxinvest") > 0 && amount > b.getDouble("maxinvest")) {
			throw new Fail("单笔投资金额不能超过" + b.getString("maxinvest") + "元");
		}
		if (amount > b.getDouble("balance")) {
			throw new Fail("投资金额超过剩余可投金额");
		}
		if (amount > a.avail) {
			throw new Fail("可用余额不足，请先充值");
		}
		JSONObject reward = null;
		if (!p(params, "incrid").isEmpty()) {
			for (JSONObject r : u.rewards) {
				if (r.getString("id").equals(p(params, "incrid")) && "unused".equals(r.getString("status"))) {
					reward = r;
				}
			}
			if (reward == null || b.optLong("condition") < 0 || amount < b.optLong("condition")) {
				throw new Fail("加息券不可用");
			}
			reward.put("status", "used");
		}
		Invest i = new Invest();
		i.id = newId();
		i.time = now();
		i.borrow = b;
		i.amount = amount;
		i.reward = reward;
		double rate = b.getDouble("interest") + (reward == null ? 0 : reward.getDouble("money"));
		int term = b.getInt("term");
		boolean days = b.getString("termtype").contains("天");
		double monthly = Math.round(amount * rate / 100 / 12 * 100) / 100.0;
		if (days) {
			i.interest = Math.round(amount * rate / 100 * term / 365 * 100) / 100.0;
			i.payments.add(obj("id", newId(), "amount", fmt(amount + i.interest), "time", day(term), "status", "待还"));
		} else {
			for (int m = 1; m <= term; m++) {
				i.interest += monthly;
				i.payments.add(obj("id", newId(), "amount", fmt(m == term ? amount + monthly : monthly), "time",
						day(30L * m), "status", "待还"));
			}
		}
		u.invests.add(0, i);
		a.avail = Math.round((a.avail - amount) * 100) / 100.0;
		a.receivable = Math.round((a.receivable + amount + i.interest) * 100) / 100.0;
		b.put("balance", fmt(b.getDouble("balance") - amount));
		b.put("investtimes", String.valueOf(b.getInt("investtimes") + 1));
		u.tender += amount;
		message(u, "invest", "投资成功", "<p>您已成功投资“" + b.getString("name") + "”" + fmt(amount) + "元。</p>");
		if (u.inviter != null) {
			double profit = amount * seed.getJSONObject("invite").getDouble("rate") / 100;
			u.inviter.inviteRewards.add(0, obj("invester", mask(u.username, 1, 1), "borrowname", b.getString("name"),
					"investtime", i.time, "profit", fmt(profit)));
		}
		if (u.vip) {
			JSONObject level = null;
			JSONArray levels = seed.getJSONObject("vip").getJSONArray("levels");
			for (int l = 0; l < levels.length(); l++) {
				if (u.tender >= levels.getJSONObject(l).getDouble("money")) {
					level = levels.getJSONObject(l);
				}
			}
			if (level != null) {
				u.vipRewards.add(0, obj("type", "now", "time", i.time, "money",
						fmt(amount * level.getDouble("reward") / 100), "title", "投资奖励：" + b.getString("name")));
				u.vipRewards.add(0, obj("type", "month", "time", i.time, "money",
						fmt(amount * level.getDouble("annual") / 100 / 12), "title", "年度奖励：" + b.getString("name")));
			}
		}
		return "投资成功";
	}
}
