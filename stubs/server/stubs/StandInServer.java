// Stand-in, not the real services: one HTTP server on 127.0.0.1 (a free port) in place of WeChat's OAuth web API
// (sns/oauth2/access_token, sns/auth, sns/oauth2/refresh_token, sns/userinfo; a sign-in service) and of the maker's
// backend (miz_login.jsp login and getstatus, wx_do.jsp prepay, test/unreg/accunregii.jsp; a billing service).
// Users and their login codes come from addUser; a user is unpaid until markPaid, a test's own call.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class StandInServer {
	private final HttpServer server;
	private final String payKey;
	private final Map<String, String[]> codes = new HashMap<>(); // login code -> {openid, nickname}
	private final Map<String, String> nicknames = new HashMap<>(); // openid -> nickname
	private final Map<String, String> accessTokens = new HashMap<>(); // token -> openid
	private final Map<String, Long> expiries = new HashMap<>(); // access token -> end, in ms
	private final Map<String, String> refreshTokens = new HashMap<>(); // token -> openid
	private final Set<String> members = new HashSet<>();
	private final Set<String> logins = new HashSet<>();
	private int serial;
	/** Seconds that an access token got for a code lasts; a refreshed one lasts 7200. */
	public volatile long codeTokenSeconds = 7200;
	/** Each request as path?query (GET) or path?body (POST). */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public StandInServer(String payKey) throws Exception {
		this.payKey = payKey;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void addUser(String code, String openid, String nickname) {
		codes.put(code, new String[] {openid, nickname});
		nicknames.put(openid, nickname);
	}

	public synchronized void markPaid(String openid) {
		members.add(openid);
	}

	public synchronized boolean isLoggedIn(String openid) {
		return logins.contains(openid);
	}

	public int count(String pathPart) {
		int n = 0;
		synchronized (requests) {
			for (String r : requests) if (r.contains(pathPart)) n++;
		}
		return n;
	}

	private synchronized void handle(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		boolean post = "POST".equals(ex.getRequestMethod());
		String query = post ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery();
		requests.add(path + "?" + query);
		Map<String, String> p = new HashMap<>();
		for (String pair : (query == null ? "" : query).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String body;
		int status = 200;
		try {
			if (post && !signed(query)) {
				status = 403;
				body = "bad sign";
			} else if (path.startsWith("/sns/")) {
				body = wechat(path.substring(5), p).toString();
			} else {
				body = backend(path, p);
			}
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e);
		}
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	// the body ends in &sign=MD5(rest&key=KEY), upper case
	private boolean signed(String body) throws Exception {
		int at = body.lastIndexOf("&sign=");
		return at >= 0 && md5(body.substring(0, at) + "&key=" + payKey).equals(body.substring(at + 6));
	}

	private JSONObject wechat(String api, Map<String, String> p) throws Exception {
		String token = p.get("access_token");
		boolean valid = token != null && accessTokens.containsKey(token) && accessTokens.get(token).equals(p.get("openid"))
				&& expiries.get(token) > System.currentTimeMillis();
		// Only the code parameter is read here, so appid, secret and grant_type are ignored,
		// whereas WeChat's endpoint checks them and rejects a wrong app secret.
		if (api.equals("oauth2/access_token")) {
			String[] user = codes.remove(p.get("code"));
			return user == null ? error(40029, "invalid code") : issue(user[0], codeTokenSeconds);
		} else if (api.equals("oauth2/refresh_token")) {
			// Refresh tokens in this stub never expire and are not checked against an appid,
			// whereas WeChat's refresh tokens last about 30 days and belong to one app.
			String openid = refreshTokens.get(p.get("refresh_token"));
			return openid == null ? error(40030, "invalid refresh_token") : issue(openid, 7200);
		} else if (api.equals("auth")) {
			return valid ? error(0, "ok") : error(42001, "access_token expired");
		} else if (api.equals("userinfo") && valid) {
			String openid = p.get("openid");
			// Every field except openid, nickname and unionid is a fixed value here, whereas
			// WeChat returns each user's own sex, region and avatar URL.
			return new JSONObject().put("openid", openid).put("nickname", nicknames.get(openid)).put("sex", 1)
					.put("province", "").put("city", "").put("country", "CN").put("headimgurl", "")
					.put("unionid", "union-" + openid);
		}
		return error(40001, "invalid credential");
	}

	private JSONObject issue(String openid, long seconds) throws Exception {
		String access = "AT" + (++serial), refresh = "RT" + serial;
		accessTokens.put(access, openid);
		expiries.put(access, System.currentTimeMillis() + seconds * 1000);
		refreshTokens.put(refresh, openid);
		return new JSONObject().put("access_token", access).put("expires_in", seconds).put("refresh_token", refresh)
				.put("openid", openid).put("scope", "snsapi_userinfo");
	}

	private String backend(String path, Map<String, String> p) throws Exception {
		String openid = p.get("openId"), action = p.get("Action");
		if (path.equals("/miz_login.jsp") && ("loginVI".equals(action) || "getstatusVI".equals(action))) {
			if ("loginVI".equals(action)) logins.add(openid);
			return members.contains(openid) ? "1" : "0";
		} else if (path.equals("/wx_do.jsp") && "wxprepayiii".equals(action)) {
			String order = "PRE" + (++serial);
			if ("NATIVE".equals(p.get("trade_type"))) {
				return new JSONObject().put("stateCode", "0").put("desc", "weixin://wxpay/bizpayurl?pr=" + order).toString();
			}
			JSONObject data = new JSONObject().put("appId", p.get("appid")).put("partnerId", p.get("partnerid"))
					.put("prepayId", order).put("nonceStr", md5(order).substring(0, 16)).put("packageValue", "Sign=WXPay");
			return new JSONObject().put("stateCode", "0").put("desc", "ok").put("data", data).toString();
		} else if (path.equals("/test/unreg/accunregii.jsp")) {
			logins.remove(openid);
			members.remove(openid);
			return "1";
		}
		throw new IllegalArgumentException("no such call: " + path + " " + action);
	}

	private static JSONObject error(int code, String msg) throws Exception {
		return new JSONObject().put("errcode", code).put("errmsg", msg);
	}

	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02X", b));
		return sb.toString();
	}
}
