// Stand-in (test scope) for the app's backend: start-up, account, profile, upload, advert and message routes.
package cn.norvotor.stub;

import static cn.norvotor.stub.StubServer.abs;
import static cn.norvotor.stub.StubServer.find;
import static cn.norvotor.stub.StubServer.h5;
import static cn.norvotor.stub.StubServer.list;
import static cn.norvotor.stub.StubServer.nextId;
import static cn.norvotor.stub.StubServer.ok;
import static cn.norvotor.stub.StubServer.owned;
import static cn.norvotor.stub.StubServer.refuse;
import static cn.norvotor.stub.StubServer.route;

import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in backend (stubs/server): start-up, account, profile, upload, advert and message routes.
 */
class AccountRoutes {

	static void register() {
		// GET open/timestamp (no headers) -> {yuncarstm}: the server time in seconds.
		route("GET", "open/timestamp", r -> {
			return new JSONObject().put("yuncarstm", String.valueOf(System.currentTimeMillis() / 1000));
		});

		// GET miscellaneous/app-navbar-maintain -> {html}: the maintenance page that replaces the
		// dealer tab, "" while the native tab is in service.
		route("GET", "miscellaneous/app-navbar-maintain", r -> {
			return new JSONObject().put("html", h5(StubServer.db.optString("navbarMaintainHtml")));
		});

		// GET open/app-version?type=android -> {type, versionName, versionCode, url, description}.
		route("GET", "open/app-version", r -> {
			JSONObject v = StubServer.db.optJSONObject("appVersions").optJSONObject(r.q("type"));
			if (v == null) {
				throw refuse("type", "不支持的客户端类型");
			}
			return new JSONObject().put("type", r.q("type")).put("versionName", v.optString("versionName"))
					.put("versionCode", v.optInt("versionCode")).put("url", abs(v.optString("url")))
					.put("description", v.optString("description"));
		});

		// GET miscellaneous/advertisement?position=app-user-start|app-user-home|app-user-login|app-user-float
		// -> [{id, imageUrl, url, name}] of that position.
		route("GET", "miscellaneous/advertisement", r -> {
			if (!r.q("position").matches("app-user-(start|home|login|float)")) {
				throw refuse("position", "广告位不存在");
			}
			JSONArray out = new JSONArray();
			for (JSONObject a : list("adverts")) {
				if (a.optString("position").equals(r.q("position"))) {
					out.put(new JSONObject().put("id", a.optInt("id")).put("imageUrl", abs(a.optString("image")))
							.put("url", h5(a.optString("url"))).put("name", a.optString("name")));
				}
			}
			return out;
		});

		// POST miscellaneous/sms-code {phone, type: TEXT|AUDIO|any} -> {message}. The code is printed on
		// stdout ("SMS code for <phone>: <code>") and kept for login/register/find-password.
		route("POST", "miscellaneous/sms-code", r -> {
			String phone = r.s("phone");
			if (!phone.matches("1\\d{10}")) {
				throw refuse("phone", "手机号码有误");
			}
			String code = StubServer.randomDigits(4);
			StubServer.smsCodes.put(phone, code);
			System.out.println("SMS code for " + phone + ": " + code);
			String masked = phone.substring(0, 3) + "****" + phone.substring(7);
			return new JSONObject().put("message",
					"AUDIO".equals(r.s("type")) ? "语音验证码已发出，请注意接听" + masked + "的来电" : "验证码已发送至" + masked);
		});

		// POST user/login {account (phone or username), password} -> {token, user: <user/info fields>}.
		route("POST", "user/login", r -> {
			String account = r.s("account");
			if (account.length() == 0) {
				throw refuse("account", "请输入手机号");
			}
			JSONObject u = find("users", "phone", account);
			if (u == null) {
				u = find("users", "username", account);
			}
			if (u == null || !u.optString("password").equals(r.s("password"))) {
				throw refuse("password", "账号或密码错误");
			}
			return loginReply(u);
		});

		// POST user/fast-login {phone, code (from miscellaneous/sms-code)} -> {token, user}.
		route("POST", "user/fast-login", r -> {
			String phone = r.s("phone");
			JSONObject u = find("users", "phone", phone);
			if (u == null) {
				throw refuse("phone", "该手机号尚未注册");
			}
			useCode(phone, r.s("code"));
			return loginReply(u);
		});

		// POST user/register {phone, code, password} -> {message}; the new user then logs in with user/login.
		route("POST", "user/register", r -> {
			String phone = r.s("phone");
			if (!phone.matches("1\\d{10}")) {
				throw refuse("phone", "手机号码有误");
			}
			if (find("users", "phone", phone) != null) {
				throw refuse("phone", "该手机号已注册");
			}
			checkPassword(r.s("password"), "password");
			useCode(phone, r.s("code"));
			int id = nextId("users", "id");
			StubServer.table("users").put(new JSONObject().put("id", id).put("username", "nv" + phone)
					.put("phone", phone).put("password", r.s("password")).put("displayName", "用户" + phone.substring(7))
					.put("realName", "").put("gender", "0").put("birthday", "").put("avatar", "img/avatar-default.png")
					.put("jpushAlias", "u" + phone).put("credit", 0).put("signin", "1"));
			return new JSONObject().put("message", "注册成功");
		});

		// POST user/find-password {phone, code, password} -> {message}: sets a new password.
		route("POST", "user/find-password", r -> {
			JSONObject u = find("users", "phone", r.s("phone"));
			if (u == null) {
				throw refuse("phone", "该手机号尚未注册");
			}
			checkPassword(r.s("password"), "password");
			useCode(r.s("phone"), r.s("code"));
			u.put("password", r.s("password"));
			return new JSONObject().put("message", "密码已重置，请使用新密码登录");
		});

		// POST user/password-update {oldPassword, password} -> {message}.
		route("POST", "user/password-update", r -> {
			if (!r.user.optString("password").equals(r.s("oldPassword"))) {
				throw refuse("oldPassword", "原密码错误");
			}
			checkPassword(r.s("password"), "password");
			r.user.put("password", r.s("password"));
			return new JSONObject().put("message", "密码修改成功");
		});

		// GET user/info -> {id, username, phone, avatarUrl, jpushAlias, displayName, realName, birthday,
		// gender ("0" 保密 | "1" 男 | "2" 女), credit, signin ("1" shows the sign-in entry)}.
		route("GET", "user/info", r -> {
			return userJson(r.user);
		});

		// POST user/update-info {"<key>": value}, key one of nickname, name, sex (0|1|2 or 保密|男|女),
		// birthday (yyyy-MM-dd) -> the user as user/info answers.
		route("POST", "user/update-info", r -> {
			JSONObject b = r.body();
			boolean any = false;
			if (b.has("nickname")) {
				String v = r.s("nickname").trim();
				if (v.length() == 0 || v.length() > 20) {
					throw refuse("nickname", "昵称需为1-20个字");
				}
				r.user.put("displayName", v);
				any = true;
			}
			if (b.has("name")) {
				String v = r.s("name").trim();
				if (v.length() == 0 || v.length() > 20) {
					throw refuse("name", "姓名需为1-20个字");
				}
				r.user.put("realName", v);
				any = true;
			}
			if (b.has("sex")) {
				String v = r.s("sex").trim();
				int g = "保密".equals(v) ? 0 : "男".equals(v) ? 1 : "女".equals(v) ? 2 : -1;
				if (g < 0 && v.matches("[012]")) {
					g = Integer.parseInt(v);
				}
				if (g < 0) {
					throw refuse("sex", "请选择性别");
				}
				r.user.put("gender", String.valueOf(g));
				any = true;
			}
			if (b.has("birthday")) {
				String v = r.s("birthday").trim();
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
				f.setLenient(false);
				try {
					if (!v.matches("\\d{4}-\\d{2}-\\d{2}") || f.parse(v).getTime() > System.currentTimeMillis()) {
						throw new ParseException(v, 0);
					}
				} catch (ParseException e) {
					throw refuse("birthday", "生日格式应为yyyy-MM-dd");
				}
				r.user.put("birthday", v);
				any = true;
			}
			if (!any) {
				throw refuse("key", "没有要修改的资料");
			}
			return userJson(r.user);
		});

		// GET miscellaneous/upload-url -> {success: true, url}: an absolute URL for one user's multipart
		// upload (files[0..n]); the POST there answers [{uuid, link, name}].
		route("GET", "miscellaneous/upload-url", r -> {
			String ticket = StubServer.randomHex(12);
			StubServer.uploadTickets.put(ticket, r.user == null ? 0 : r.user.optInt("id"));
			return new JSONObject().put("success", true).put("url", StubServer.ip + "upload/" + ticket);
		});

		// POST user/update-avatar {avatar: uuid of an upload} -> {success, message, avatarUrl}.
		route("POST", "user/update-avatar", r -> {
			JSONObject up = uploadOf(r.s("avatar"), r.user);
			if (up == null) {
				throw refuse("avatar", "头像图片不存在，请重新上传");
			}
			r.user.put("avatar", up.optString("link"));
			return ok("头像修改成功").put("avatarUrl", up.optString("link"));
		});

		// GET miscellaneous/user-center-items -> {icons: [{icon, name, type: app|html, action}] (slots
		// 0-3: tickets, free check, my cars, violations), menus: [same]}.
		route("GET", "miscellaneous/user-center-items", r -> {
			JSONObject uc = StubServer.db.optJSONObject("userCenter");
			return new JSONObject().put("icons", items(uc.optJSONArray("icons"))).put("menus", items(uc.optJSONArray("menus")));
		});

		// GET user/message-number -> {number}: the user's unread messages.
		route("GET", "user/message-number", r -> {
			int n = 0;
			for (JSONObject m : list("messages")) {
				if (m.optInt("uid") == r.user.optInt("id") && !m.optBoolean("read")) {
					n++;
				}
			}
			return new JSONObject().put("number", n);
		});

		// GET user/messages?page=N&type=all|system -> {items: [{id, time, message, type, typeText,
		// typeImage, read ("true"|"false"), extras: {act (none|app|html), page, params, image}}],
		// pages: {current, total}}, 10 a page, newest first. Reading page 1 marks the listed type read.
		route("GET", "user/messages", r -> {
			String type = r.q("type").length() == 0 ? "all" : r.q("type");
			int page = Math.max(1, parseInt(r.q("page"), 1));
			List<JSONObject> mine = new ArrayList<JSONObject>();
			for (JSONObject m : list("messages")) {
				if (m.optInt("uid") == r.user.optInt("id") && ("all".equals(type) || type.equals(m.optString("type")))) {
					mine.add(m);
				}
			}
			java.util.Collections.sort(mine, new java.util.Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					int c = b.optString("time").compareTo(a.optString("time"));
					return c != 0 ? c : b.optInt("id") - a.optInt("id");
				}
			});
			int size = 10;
			int total = Math.max(1, (mine.size() + size - 1) / size);
			JSONObject types = StubServer.db.optJSONObject("messageTypes");
			JSONArray items = new JSONArray();
			for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) {
				JSONObject m = mine.get(i);
				JSONObject t = types.optJSONObject(m.optString("type"));
				JSONObject ex = m.optJSONObject("extras");
				items.put(new JSONObject().put("id", String.valueOf(m.optInt("id"))).put("time", m.optString("time"))
						.put("message", m.optString("message")).put("type", m.optString("type"))
						.put("typeText", t == null ? "" : t.optString("text")).put("typeImage", t == null ? "" : abs(t.optString("image")))
						.put("read", String.valueOf(m.optBoolean("read")))
						.put("extras", new JSONObject().put("act", ex.optString("act"))
								.put("page", "html".equals(ex.optString("act")) ? h5(ex.optString("page")) : ex.optString("page"))
								.put("params", ex.optString("params")).put("image", abs(ex.optString("image")))));
			}
			if (page == 1) {
				for (JSONObject m : mine) {
					m.put("read", true);
				}
			}
			return new JSONObject().put("items", items).put("pages", new JSONObject().put("current", page).put("total", total));
		});

		// GET user/message-delete?id= -> {success, message}.
		route("GET", "user/message-delete", r -> {
			JSONObject m = owned("messages", "id", r.q("id"), r.user, "id", "消息不存在");
			StubServer.remove("messages", m);
			return ok("删除成功");
		});
	}

	// POST /upload/<ticket> multipart: files[0..n] (+ nowtime, va, deviceno, devtype, apptype) ->
	// [{uuid, link, name}]; link is served back by GET.
	static Object upload(StubServer.Req r, String ticket) throws Exception {
		Integer uid = StubServer.uploadTickets.get(ticket);
		if (uid == null || !"POST".equals(r.method)) {
			throw refuse("url", "上传地址无效");
		}
		JSONArray out = new JSONArray();
		for (StubServer.Part p : StubServer.multipart(r.header("Content-Type"), r.body)) {
			if (p.filename == null || p.name == null || !p.name.startsWith("files[")) {
				continue;
			}
			String name = p.filename.substring(Math.max(p.filename.lastIndexOf('/'), p.filename.lastIndexOf('\\')) + 1);
			String ext = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')).toLowerCase() : "";
			String uuid = StubServer.randomHex(16);
			String type = URLConnection.guessContentTypeFromName(name);
			if (type == null) {
				type = p.type == null ? "application/octet-stream" : p.type;
			}
			String link = StubServer.ip + "files/" + uuid + ext;
			StubServer.uploads.put(uuid, new JSONObject().put("uuid", uuid).put("uid", uid).put("name", name)
					.put("type", type).put("link", link));
			StubServer.uploadBytes.put(uuid, p.data);
			out.put(new JSONObject().put("uuid", uuid).put("link", link).put("name", name));
		}
		if (out.length() == 0) {
			throw refuse("files", "请选择要上传的文件");
		}
		return out;
	}

	/** GET /files/<uuid>.<ext>: an uploaded file. */
	static Object file(String name) throws Exception {
		String uuid = name.indexOf('.') > 0 ? name.substring(0, name.indexOf('.')) : name;
		JSONObject up = StubServer.uploads.get(uuid);
		if (up == null) {
			return new StubServer.Reply(404, "text/plain; charset=utf-8", "文件不存在".getBytes(StubServer.UTF8));
		}
		return new StubServer.Reply(200, up.optString("type"), StubServer.uploadBytes.get(uuid));
	}

	/** An upload made by this user (or without a user token), or null. */
	static JSONObject uploadOf(String uuid, JSONObject user) {
		JSONObject up = StubServer.uploads.get(uuid);
		if (up == null || (up.optInt("uid") != 0 && up.optInt("uid") != user.optInt("id"))) {
			return null;
		}
		return up;
	}

	static JSONObject userJson(JSONObject u) throws Exception {
		return new JSONObject().put("id", String.valueOf(u.optInt("id"))).put("username", u.optString("username"))
				.put("phone", u.optString("phone")).put("avatarUrl", abs(u.optString("avatar")))
				.put("jpushAlias", u.optString("jpushAlias")).put("displayName", u.optString("displayName"))
				.put("realName", u.optString("realName")).put("birthday", u.optString("birthday"))
				.put("gender", u.optString("gender")).put("credit", String.valueOf(u.optInt("credit")))
				.put("signin", u.optString("signin"));
	}

	static JSONObject loginReply(JSONObject u) throws Exception {
		String token = StubServer.randomHex(20);
		StubServer.tokens.put(token, u.optInt("id"));
		return new JSONObject().put("token", token).put("user", userJson(u));
	}

	/** The SMS code must be the last one issued for the phone; it is used up. */
	static void useCode(String phone, String code) {
		String issued = StubServer.smsCodes.get(phone);
		if (code.length() == 0) {
			throw refuse("code", "请输入验证码");
		}
		if (issued == null || !issued.equals(code)) {
			throw refuse("code", "验证码错误");
		}
		StubServer.smsCodes.remove(phone);
	}

	static void checkPassword(String p, String field) {
		if (p.length() < 6 || p.length() > 20) {
			throw refuse(field, "密码需为6-20位");
		}
	}

	static JSONArray items(JSONArray in) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = 0; i < in.length(); i++) {
			JSONObject o = in.optJSONObject(i);
			out.put(new JSONObject().put("icon", abs(o.optString("icon"))).put("name", o.optString("name"))
					.put("type", o.optString("type")).put("action", h5(o.optString("action"))));
		}
		return out;
	}

	static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}
}
