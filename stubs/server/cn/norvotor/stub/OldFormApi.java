// Stand-in (test scope) for the app's backend: the old form-POST API (Config.URL).
package cn.norvotor.stub;

import static cn.norvotor.stub.StubServer.find;
import static cn.norvotor.stub.StubServer.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in backend (stubs/server): the old form-POST API under Config.URL (HttpClientUtils). The app
 * posts to Config.URL + "method=<name>" a form with the caller's fields plus nowtime, va, deviceno,
 * devtype, apptype. va must be Base64(DESede/ECB/PKCS5Padding(url + nowtime)) with
 * default3DESKey, url being the exact string the app passed ("method=hongDian"). Every reply is
 * {nowtime (echoed), responseCode ("1" ok, "0" refused, "-1" bad signature), responseComment, ...}.
 */
class OldFormApi {

	static Object handle(StubServer.Req r, String rest) throws Exception {
		String raw = StubServer.rawQuery(r.ex);
		String signed = rest + (raw == null ? "" : "?" + raw);
		JSONObject f = r.body();
		String nowtime = f.optString("nowtime");
		JSONObject out = new JSONObject().put("nowtime", nowtime);
		String sent = f.optString("va").replace("\r", "").replace("\n", "").replace(' ', '+');
		if (nowtime.length() == 0 || !va(signed, nowtime).equals(sent)) {
			return out.put("responseCode", "-1").put("responseComment", "签名校验失败");
		}
		String method = f.optString("method");
		for (String piece : signed.split("[?&]")) {
			if (piece.startsWith("method=")) {
				method = piece.substring(7);
			}
		}
		JSONObject user = find("users", "id", f.optString("uid"));
		if ("hongDian".equals(method)) {
			// method=hongDian {htype: 1 (Q&A), hread: 1 marks read | 0, uid} -> {hnum}: unread answers to
			// the user's questions (0 after hread=1).
			if (user == null) {
				return out.put("responseCode", "0").put("responseComment", "请先登录");
			}
			int n = 0;
			for (JSONObject q : list("questions")) {
				if (q.optInt("uid") != user.optInt("id")) {
					continue;
				}
				JSONArray as = q.optJSONArray("answers");
				for (int i = 0; i < as.length(); i++) {
					if (!as.optJSONObject(i).optBoolean("read")) {
						if ("1".equals(f.optString("hread"))) {
							as.optJSONObject(i).put("read", true);
						} else {
							n++;
						}
					}
				}
			}
			return out.put("responseCode", "1").put("responseComment", "成功").put("hnum", n);
		}
		if ("myQuestionAsk".equals(method) || "myQuestionAnswer".equals(method)) {
			// method=myQuestionAsk {uid, pageNo (1-based), pageSize (default 10)} -> paged {pageNo, pageSize,
			// pageCount, pageTotal (= pageCount; no "total", so HttpClientUtils calls back once), data:
			// [{qid, title, cat, qname, acontent (latest answer), create_time, reply_num, class, date, url}]}:
			// questions the user asked, newest first.
			// method=myQuestionAnswer {uid, pageNo, pageSize} -> paged, data: [{qid, qname (asker), title,
			// acontent (the user's answer), date (question), adate (answer), num (answers), class}]:
			// questions the user answered, latest answer first.
			if (user == null) {
				return out.put("responseCode", "0").put("responseComment", "请先登录");
			}
			final boolean ask = "myQuestionAsk".equals(method);
			final int uid = user.optInt("id");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject q : list("questions")) {
				JSONArray as = q.optJSONArray("answers");
				JSONObject mine = null;
				for (int i = 0; i < as.length(); i++) {
					if (as.optJSONObject(i).optInt("uid") == uid) {
						mine = as.optJSONObject(i);
					}
				}
				JSONObject asker = find("users", "id", q.optInt("uid"));
				String qname = asker == null ? "" : asker.optString("displayName");
				if (ask && q.optInt("uid") == uid) {
					JSONObject last = as.length() == 0 ? null : as.optJSONObject(as.length() - 1);
					rows.add(new JSONObject().put("qid", String.valueOf(q.optInt("qid"))).put("title", q.optString("title"))
							.put("cat", q.optString("cat")).put("qname", qname)
							.put("acontent", last == null ? "" : last.optString("content"))
							.put("create_time", q.optString("create_time")).put("reply_num", String.valueOf(as.length()))
							.put("class", q.optString("class")).put("date", q.optString("create_time"))
							.put("url", StubServer.h5("ya/question/detail?qid=" + q.optInt("qid"))));
				} else if (!ask && mine != null) {
					rows.add(new JSONObject().put("qid", String.valueOf(q.optInt("qid"))).put("qname", qname)
							.put("title", q.optString("title")).put("acontent", mine.optString("content"))
							.put("date", q.optString("create_time")).put("adate", mine.optString("date"))
							.put("num", String.valueOf(as.length())).put("class", q.optString("class")));
				}
			}
			Collections.sort(rows, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					String k = ask ? "date" : "adate";
					return b.optString(k).compareTo(a.optString(k));
				}
			});
			int size = Math.max(1, AccountRoutes.parseInt(f.optString("pageSize"), 10));
			int page = Math.max(1, AccountRoutes.parseInt(f.optString("pageNo"), 1));
			int count = Math.max(1, (rows.size() + size - 1) / size);
			JSONArray data = new JSONArray();
			for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) {
				data.put(rows.get(i));
			}
			return out.put("responseCode", "1").put("responseComment", "查询成功").put("pageNo", page).put("pageSize", size)
					.put("pageCount", count).put("pageTotal", count).put("data", data);
		}
		return out.put("responseCode", "0").put("responseComment", "未知的方法: " + method);
	}

	/** Base64 of DESede/ECB/PKCS5Padding over url + nowtime with default3DESKey. */
	static String va(String url, String nowtime) throws Exception {
		Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(StubServer.desKey.getBytes(StubServer.UTF8), "DESede"));
		return java.util.Base64.getEncoder().encodeToString(c.doFinal((url + nowtime).getBytes(StubServer.UTF8)));
	}
}
