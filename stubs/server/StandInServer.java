// Stand-in for the app's backend: an in-process HTTP server on 127.0.0.1 speaking the app's RSA-wrapped protocol.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the main API (/modules/app/index.php?v=…&mod=…&fun=…), the update service
 * (/modules/app/index.php?&mod=app…), the web pages and the images from one port. State lives in memory.
 */
public class StandInServer {
	private static final String SUCCESS = "http://www.company.example/success";
	/** Pages that do an operation on the posted reqdata and lead to the success address. */
	private static final List<String> OPERATIONS = Arrays.asList("user/recharge", "user/withdraw", "user/bindbankcard",
			"user/resetPassword", "borrow/invest");
	private static StandInServer running;

	private final KeyPair keys;
	private final HttpServer http;
	private final String address;
	private final Backend backend;

	/** Starts the server, or returns the one already running. */
	public static synchronized StandInServer start() {
		if (running == null) {
			try {
				running = new StandInServer();
			} catch (Exception e) {
				throw new IllegalStateException("stand-in server did not start", e);
			}
		}
		return running;
	}

	private StandInServer() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		address = "http://127.0.0.1:" + http.getAddress().getPort();
		backend = new Backend(new JSONObject(readSeed().replace("{base}", address)), address);
		ExecutorService executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		http.createContext("/", this::handle);
		http.setExecutor(executor);
		http.start();
		System.out.println("[StandInServer] listening at " + address);
	}

	/** The seed data the answers are made from; a test may change it, as an operator changes the site's content. */
	public JSONObject seed() {
		return backend.seed;
	}

	/** http://127.0.0.1:PORT, without a trailing slash. */
	public String baseAddress() {
		return address;
	}

	/** Base64 of the X.509 encoding of the public half of the key pair made at start. */
	public String publicKey() {
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	/** The last SMS code issued for that phone, or null. */
	public String smsCode(String mobile) {
		synchronized (backend) {
			return backend.smsCodes.get(mobile);
		}
	}

	/** stubs/server/seed.json, looked up from the working directory and its parents. */
	private static String readSeed() throws IOException {
		for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			File f = new File(dir, "stubs/server/seed.json");
			if (f.isFile()) {
				return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			}
		}
		throw new FileNotFoundException("stubs/server/seed.json");
	}

	/** Parses k1=v1&k2=v2; values stay raw (the app does not URL-encode them). */
	private static Map<String, String> query(String text, Map<String, String> into) {
		if (text != null) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					into.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return into;
	}

	private byte[] rsa(int mode, byte[] data, int block) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, keys.getPrivate());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i += block) {
			out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
		}
		return out.toByteArray();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			// read as text: a path starting with "//" (the msg.php addresses) is no authority here
			String uri = ex.getRequestURI().toString();
			int q = uri.indexOf('?');
			String path = (q < 0 ? uri : uri.substring(0, q)).replaceAll("/+", "/");
			Map<String, String> params = query(q < 0 ? null : uri.substring(q + 1), new HashMap<String, String>());
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			if (body.startsWith("reqdata=")) {
				String data = body.substring(8);
				data = (data.contains("%") ? URLDecoder.decode(data, "UTF-8") : data).replace(' ', '+');
				byte[] plain = rsa(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(data), 128);
				query(new String(plain, StandardCharsets.UTF_8), params);
			}
			if (path.startsWith("/images/")) {
				image(ex, path);
			} else if (!path.equals("/modules/app/index.php")) {
				String page = infoPage(path, params);
				send(ex, page == null ? 404 : 200, "text/html; charset=utf-8",
						page == null ? html("页面不存在", "<p>您访问的页面不存在。</p>") : page);
			} else {
				String mod = Backend.p(params, "mod"), fun = Backend.p(params, "fun");
				if (OPERATIONS.contains(mod + "/" + fun)) {
					send(ex, 200, "text/html; charset=utf-8", operation(mod, fun, params));
				} else if (Arrays.asList("sign", "store", "lottery", "reg_agreement", "help_list").contains(mod)
						|| fun.equals("agreement") || fun.equals("vipAgreement")) {
					send(ex, 200, "text/html; charset=utf-8", infoPage(mod + "/" + fun, params));
				} else {
					JSONObject res = json(mod, fun, params);
					System.out.println("[StandInServer] " + mod + "/" + fun + " -> " + res.optString("code"));
					String json = res.toString();
					boolean plain = mod.equals("finance") && fun.equals("category");
					send(ex, 200, "text/plain; charset=utf-8", plain ? json
							: Base64.getEncoder().encodeToString(
									rsa(Cipher.ENCRYPT_MODE, json.getBytes(StandardCharsets.UTF_8), 117)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
		}
	}

	private JSONObject json(String mod, String fun, Map<String, String> params) {
		synchronized (backend) {
			try {
				return backend.call(mod, fun, params);
			} catch (Backend.Fail f) {
				return Backend.obj("code", f.code, "desc", f.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				return Backend.obj("code", "1", "desc", "系统错误，请稍后再试！");
			}
		}
	}

	private String operation(String mod, String fun, Map<String, String> params) {
		synchronized (backend) {
			try {
				String done = backend.page(mod, fun, params);
				return html(done, "<p>" + done + "</p><p><a id=\"done\" href=\"" + SUCCESS + "\">完成</a></p>"
						+ "<script>window.location.href='" + SUCCESS + "';</script>");
			} catch (Backend.Fail f) {
				return html("操作失败", "<p>" + f.getMessage() + "</p><p><a href=\"javascript:android.back()\">返回</a></p>");
			} catch (Exception e) {
				e.printStackTrace();
				return html("操作失败", "<p>系统错误，请稍后再试！</p><p><a href=\"javascript:android.back()\">返回</a></p>");
			}
		}
	}

	/** The page at a path of the site, or null where there is none. */
	private String infoPage(String page, Map<String, String> params) throws Exception {
		JSONObject seed = backend.seed;
		String back = "<p><a href=\"javascript:android.back()\">返回</a></p>";
		switch (page) {
		case "/modules/app/msg.php": {
			String type = Backend.p(params, "type_msg");
			String title = type.equals("invest_yes") ? "投资成功" : type.equals("realname_yes") ? "实名认证成功"
					: type.equals("cash_success") ? "提现申请已提交" : type.equals("recharge_success") ? "充值成功" : "操作成功";
			return html(title, "<p>" + title + "</p>"
					+ (type.equals("invest_yes") ? "<p><a href=\"javascript:android.invest()\">继续投资</a></p>" : "") + back);
		}
		case "/modules/app/news.php": {
			StringBuilder sb = new StringBuilder();
			JSONArray notice = seed.getJSONArray("notice");
			for (int i = 0; i < notice.length(); i++) {
				sb.append("<h4>").append(notice.getJSONObject(i).getString("title")).append("</h4>")
						.append(notice.getJSONObject(i).getString("value"));
			}
			return html("平台新闻", sb.toString());
		}
		case "help_list/": {
			StringBuilder sb = new StringBuilder();
			JSONArray help = seed.getJSONArray("help");
			for (int i = 0; i < help.length(); i++) {
				sb.append("<h4>").append(help.getJSONObject(i).getString("title")).append("</h4><p>")
						.append(help.getJSONObject(i).getString("content")).append("</p>");
			}
			return html("帮助中心", sb.toString());
		}
		case "borrow/agreement": {
			String name;
			synchronized (backend) {
				name = backend.borrow(Backend.p(params, "id")).getString("name");
			}
			return html("投标协议", "<p>本协议为出借人投资“" + name + "”项目所签订的借款协议。</p>" + back);
		}
		case "reg_agreement/":
			return html("注册协议", "<p>用户注册即表示同意平台的服务条款与隐私政策。</p>" + back);
		case "user/vipAgreement":
			return html("VIP服务协议", "<p>VIP会员按等级享受投资奖励与年度奖励。</p>" + back);
		case "sign/":
		case "store/":
		case "lottery/": {
			String title = page.equals("sign/") ? "每日签到" : page.equals("store/") ? "积分商城" : "幸运抽奖";
			Backend.User u;
			synchronized (backend) {
				u = backend.sessions.get(Backend.p(params, "token"));
			}
			return html(title, "<p>" + (u == null ? "请先登录" : u.username + "，欢迎参与" + title) + "</p>" + back);
		}
		case "/modules/app/activity.php": {
			// the activities the seed links to; without an id, the list of them
			JSONArray all = new JSONArray(seed.getJSONArray("banners").toString());
			all.put(seed.getJSONObject("invite").getJSONObject("activity"));
			all.put(seed.getJSONObject("invite").getJSONObject("info"));
			all.put(seed.getJSONObject("vip").getJSONObject("page"));
			StringBuilder list = new StringBuilder();
			for (int i = 0; i < all.length(); i++) {
				String title = all.getJSONObject(i).getString("title"), link = all.getJSONObject(i).getString("linkurl");
				if (link.endsWith("?id=" + Backend.p(params, "id"))) {
					return html(title, back);
				}
				list.append("<p><a href=\"").append(link).append("\">").append(title).append("</a></p>");
			}
			if (!params.containsKey("id")) {
				return html("热门活动", list.toString());
			}
		}
		// fall through: an unknown activity
		default:
			return null;
		}
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
				+ title + "</h3>" + body + "</body></html>";
	}

	/** An uploaded avatar, or a plain square coloured by the path. */
	private void image(HttpExchange ex, String path) throws IOException {
		byte[] png;
		synchronized (backend) {
			png = backend.images.get(path);
		}
		if (png == null) {
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			int rgb = new Color(path.hashCode() | 0x404040).getRGB();
			for (int x = 0; x < 64; x++) {
				for (int y = 0; y < 64; y++) {
					img.setRGB(x, y, rgb);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			png = out.toByteArray();
		}
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(png);
		}
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}
}
