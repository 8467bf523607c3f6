// Stand-in (test scope) for the app's backend: the user's cars, car review, car catalogue and inquiry routes.
package cn.norvotor.stub;

import static cn.norvotor.stub.StubServer.abs;
import static cn.norvotor.stub.StubServer.find;
import static cn.norvotor.stub.StubServer.list;
import static cn.norvotor.stub.StubServer.nextId;
import static cn.norvotor.stub.StubServer.now;
import static cn.norvotor.stub.StubServer.ok;
import static cn.norvotor.stub.StubServer.owned;
import static cn.norvotor.stub.StubServer.refuse;
import static cn.norvotor.stub.StubServer.route;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in backend (stubs/server): the user's cars (list, detail, add/edit, default, delete,
 * violation reminder and query), the car-review back-office stand-in, and the car catalogue
 * (brands, series, models by year, series images) with the inquiry ("seek car") route.
 */
class CarRoutes {

	static void register() {
		// GET user/car-owners -> [car] (see carJson), the user's cars, default car first.
		route("GET", "user/car-owners", r -> {
			JSONArray out = new JSONArray();
			for (JSONObject c : cars(r.user)) {
				out.put(carJson(c));
			}
			return out;
		});

		// GET user/car-owner?id= -> car (carJson).
		route("GET", "user/car-owner", r -> carJson(owned("cars", "id", r.q("id"), r.user, "id", "车辆不存在")));

		// POST user/car-owner-save {id (absent = add), carLicense, region (city or province id; also
		// regionId / cityId), series (series id; also seriesId / cxId), paperImage (upload uuid(s),
		// "k" or "k0,k1" or an array: 1 licence photo or 2 temporary-plate photos), identityImage (same,
		// optional), carEngine, carIdentification (optional)} -> car (carJson). A new or edited car goes
		// to paperStatus UPLOAD (under review); a car under review can't be edited.
		route("POST", "user/car-owner-save", r -> {
			JSONObject car = null;
			if (r.s("id").length() > 0) {
				car = owned("cars", "id", r.s("id"), r.user, "id", "车辆不存在");
				if ("UPLOAD".equals(car.optString("paperStatus"))) {
					throw refuse("id", "车辆认证中，暂不能修改");
				}
			}
			String license = r.s("carLicense").trim().toUpperCase();
			if (!license.matches("[\\u4e00-\\u9fa5][A-Z][A-Z0-9]{5,6}")) {
				throw refuse("carLicense", "请输入正确的车牌号");
			}
			for (JSONObject other : cars(r.user)) {
				if (other != car && other.optString("carLicense").equals(license)) {
					throw refuse("carLicense", "该车牌已添加");
				}
			}
			String regionId = first(r, "region", "regionId", "cityId");
			if (DealerRoutes.region(regionId) == null) {
				throw refuse("region", "请选择所在城市");
			}
			String seriesId = first(r, "series", "seriesId", "cxId");
			if (find("series", "id", seriesId) == null) {
				throw refuse("series", "请选择车型");
			}
			JSONArray paper = keys(r, "paperImage");
			if (paper.length() < 1 || paper.length() > 2) {
				throw refuse("paperImage", "请上传行驶证照片");
			}
			JSONArray identity = keys(r, "identityImage");
			if (car == null) {
				car = new JSONObject().put("id", nextId("cars", "id")).put("uid", r.user.optInt("id"))
						.put("carStatus", cars(r.user).isEmpty() ? "DEFAULT" : "NORMAL").put("peccancyStatus", "CLOSE")
						.put("carEngine", "").put("carIdentification", "").put("yearTest", "").put("violations", new JSONArray());
				StubServer.table("cars").put(car);
			}
			car.put("carLicense", license).put("regionId", Integer.parseInt(regionId)).put("seriesId", Integer.parseInt(seriesId))
					.put("paperImage", paper).put("identityImage", identity).put("paperStatus", "UPLOAD").put("failtext", "");
			if (r.s("carEngine").length() > 0) {
				car.put("carEngine", r.s("carEngine"));
			}
			if (r.s("carIdentification").length() > 0) {
				car.put("carIdentification", r.s("carIdentification"));
			}
			return carJson(car);
		});

		// GET user/car-owner-default?id= -> {success, message}: makes the car the default one.
		route("GET", "user/car-owner-default", r -> {
			JSONObject car = owned("cars", "id", r.q("id"), r.user, "id", "车辆不存在");
			for (JSONObject c : cars(r.user)) {
				c.put("carStatus", c == car ? "DEFAULT" : "NORMAL");
			}
			return ok("已设为默认车辆");
		});

		// GET user/car-owner-delete?id= -> {success, message}; refused while the car is under review.
		route("GET", "user/car-owner-delete", r -> {
			JSONObject car = owned("cars", "id", r.q("id"), r.user, "id", "车辆不存在");
			if ("UPLOAD".equals(car.optString("paperStatus"))) {
				throw refuse("id", "车辆认证中，请勿删除");
			}
			StubServer.remove("cars", car);
			List<JSONObject> rest = cars(r.user);
			if ("DEFAULT".equals(car.optString("carStatus")) && !rest.isEmpty()) {
				rest.get(0).put("carStatus", "DEFAULT");
			}
			if (r.user.optInt("daijiaoCarId") == car.optInt("id")) {
				r.user.remove("daijiaoCarId");
			}
			return ok("删除成功");
		});

		// POST user/car-owner-remind {id, remind: 1|0} -> {success, message, peccancyStatus (OPEN|CLOSE)};
		// only for a certified (VALID) car.
		route("POST", "user/car-owner-remind", r -> {
			JSONObject car = owned("cars", "id", r.s("id"), r.user, "id", "车辆不存在");
			if (!"VALID".equals(car.optString("paperStatus"))) {
				throw refuse("id", "爱车通过认证后才能开启违章提醒");
			}
			boolean on = "1".equals(r.s("remind")) || "true".equals(r.s("remind"));
			car.put("peccancyStatus", on ? "OPEN" : "CLOSE");
			return ok(on ? "违章提醒已开启" : "违章提醒已关闭").put("peccancyStatus", car.optString("peccancyStatus"));
		});

		// GET daijiao/set-default?id= -> {success, message, carId}: the certified car whose violations
		// the user pays through the app (the H5 page ya/fine follows).
		route("GET", "daijiao/set-default", r -> {
			JSONObject car = owned("cars", "id", r.q("id"), r.user, "id", "车辆不存在");
			if (!"VALID".equals(car.optString("paperStatus"))) {
				throw refuse("id", "请上传行驶证照片进行认证，才可处理违章代缴");
			}
			r.user.put("daijiaoCarId", car.optInt("id"));
			return ok("已设为违章代缴车辆").put("carId", String.valueOf(car.optInt("id")));
		});

		// GET user/violations?id=<car id> -> {city, totalMoney, totalScore, noHandled, nowTime, yearTest,
		// wzList: [{act, date, area, fen, money, code, handled (已处理|未处理), longitude, latitude, PayNo,
		// CollectOrgan}]}; totals count the unhandled ones. Only for a certified (VALID) car.
		route("GET", "user/violations", r -> {
			JSONObject car = owned("cars", "id", r.q("id"), r.user, "id", "车辆不存在");
			if (!"VALID".equals(car.optString("paperStatus"))) {
				throw refuse("id", "爱车通过认证后才能查询违章");
			}
			int money = 0, score = 0, open = 0;
			JSONArray list = new JSONArray();
			JSONArray vs = car.optJSONArray("violations");
			for (int i = 0; vs != null && i < vs.length(); i++) {
				JSONObject v = vs.optJSONObject(i);
				boolean handled = v.optBoolean("handled");
				if (!handled) {
					open++;
					money += v.optInt("money");
					score += v.optInt("fen");
				}
				list.put(new JSONObject().put("act", v.optString("act")).put("date", v.optString("date"))
						.put("area", v.optString("area")).put("fen", v.optString("fen")).put("money", v.optString("money"))
						.put("code", v.optString("code")).put("handled", handled ? "已处理" : "未处理")
						.put("longitude", v.optString("longitude")).put("latitude", v.optString("latitude"))
						.put("PayNo", v.optString("PayNo")).put("CollectOrgan", v.optString("CollectOrgan")));
			}
			JSONObject region = DealerRoutes.region(car.optString("regionId"));
			return new JSONObject().put("city", region == null ? "" : region.optString("name"))
					.put("totalMoney", String.valueOf(money)).put("totalScore", String.valueOf(score))
					.put("noHandled", String.valueOf(open)).put("nowTime", now("yyyy-MM-dd HH:mm"))
					.put("yearTest", car.optString("yearTest")).put("wzList", list);
		});

		// Back-office stand-in: GET admin/car-owner-review?id=&status=VALID|REFUSE[&failtext=][&carEngine=]
		// [&carIdentification=] -> car (carJson); only a car under review (UPLOAD).
		route("GET", "admin/car-owner-review", r -> {
			JSONObject car = find("cars", "id", r.q("id"));
			if (car == null) {
				throw refuse("id", "车辆不存在");
			}
			if (!"UPLOAD".equals(car.optString("paperStatus"))) {
				throw refuse("id", "该车辆不在待审核状态");
			}
			String status = r.q("status");
			if ("VALID".equals(status)) {
				car.put("paperStatus", "VALID").put("failtext", "");
				if (car.optString("yearTest").length() == 0) {
					car.put("yearTest", (Integer.parseInt(now("yyyy")) + 1) + now("-MM"));
				}
			} else if ("REFUSE".equals(status)) {
				car.put("paperStatus", "REFUSE").put("peccancyStatus", "CLOSE")
						.put("failtext", r.q("failtext").length() > 0 ? r.q("failtext") : "行驶证照片不清晰，请重新上传");
			} else {
				throw refuse("status", "审核结果应为VALID或REFUSE");
			}
			if (r.q("carEngine").length() > 0) {
				car.put("carEngine", r.q("carEngine"));
			}
			if (r.q("carIdentification").length() > 0) {
				car.put("carIdentification", r.q("carIdentification"));
			}
			return carJson(car);
		});

		// GET open/car-brands -> [{id, name, logo}], brands that have series.
		route("GET", "open/car-brands", r -> {
			JSONArray out = new JSONArray();
			for (JSONObject b : list("brands")) {
				if (find("series", "brandId", b.optInt("id")) != null) {
					out.put(new JSONObject().put("id", String.valueOf(b.optInt("id"))).put("name", b.optString("name"))
							.put("logo", abs(b.optString("logo"))));
				}
			}
			return out;
		});

		// GET open/car-series?brandId= -> [{id, name, price (range), logo}].
		route("GET", "open/car-series", r -> {
			if (find("brands", "id", r.q("brandId")) == null) {
				throw refuse("brandId", "品牌不存在");
			}
			JSONArray out = new JSONArray();
			for (JSONObject s : list("series")) {
				if (String.valueOf(s.optInt("brandId")).equals(r.q("brandId"))) {
					out.put(new JSONObject().put("id", String.valueOf(s.optInt("id"))).put("name", s.optString("name"))
							.put("price", s.optString("price")).put("logo", abs(s.optString("logo"))));
				}
			}
			return out;
		});

		// GET open/cars?id=<series id> -> [{year, children: [{id, name, price, year}]}], model years
		// newest first (the year tabs of the series screen).
		route("GET", "open/cars", r -> {
			if (find("series", "id", r.q("id")) == null) {
				throw refuse("id", "车系不存在");
			}
			TreeMap<String, JSONArray> years = new TreeMap<String, JSONArray>(java.util.Collections.reverseOrder());
			for (JSONObject m : list("models")) {
				if (String.valueOf(m.optInt("seriesId")).equals(r.q("id"))) {
					if (!years.containsKey(m.optString("year"))) {
						years.put(m.optString("year"), new JSONArray());
					}
					years.get(m.optString("year")).put(new JSONObject().put("id", String.valueOf(m.optInt("id")))
							.put("name", m.optString("name")).put("price", m.optString("price")).put("year", m.optString("year")));
				}
			}
			JSONArray out = new JSONArray();
			for (String y : years.keySet()) {
				out.put(new JSONObject().put("year", y).put("children", years.get(y)));
			}
			return out;
		});

		// GET open/car-brand-images?id=<series id> -> [{imageUrl}].
		route("GET", "open/car-brand-images", r -> {
			JSONObject s = find("series", "id", r.q("id"));
			if (s == null) {
				throw refuse("id", "车系不存在");
			}
			JSONArray out = new JSONArray();
			JSONArray imgs = s.optJSONArray("images");
			for (int i = 0; i < imgs.length(); i++) {
				out.put(new JSONObject().put("imageUrl", abs(imgs.optString(i))));
			}
			return out;
		});

		// POST user/inquiry {cars: [{carId (model id), carName, dealers (ids: array or "a,b")}], any
		// other fields (name, phone, ...)} -> {message, id}; kept for the user in "inquiries".
		route("POST", "user/inquiry", r -> {
			JSONArray cars = r.body().optJSONArray("cars");
			if (cars == null || cars.length() == 0) {
				throw refuse("cars", "请选择车型");
			}
			for (int i = 0; i < cars.length(); i++) {
				JSONObject c = cars.optJSONObject(i);
				if (c == null || find("models", "id", c.optString("carId")) == null) {
					throw refuse("cars", "车型不存在");
				}
			}
			if (!StubServer.db.has("inquiries")) {
				StubServer.db.put("inquiries", new JSONArray());
			}
			JSONObject inquiry = new JSONObject(r.body().toString());
			int id = nextId("inquiries", "id");
			inquiry.put("id", id).put("uid", r.user.optInt("id")).put("created", now("yyyy-MM-dd HH:mm:ss"));
			StubServer.table("inquiries").put(inquiry);
			return new JSONObject().put("message", "询价已提交，经销商将尽快与您联系").put("id", String.valueOf(id));
		});
	}

	/** The user's cars, the default one first. */
	static List<JSONObject> cars(JSONObject user) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject c : list("cars")) {
			if (c.optInt("uid") == user.optInt("id")) {
				if ("DEFAULT".equals(c.optString("carStatus"))) {
					out.add(0, c);
				} else {
					out.add(c);
				}
			}
		}
		return out;
	}

	/**
	 * {id, carLicense, carStatus (DEFAULT|NORMAL), paperStatus (NONE|UPLOAD|REFUSE|VALID),
	 * paperStatusComment, peccancyStatus (OPEN|CLOSE), carEngine, carIdentification, failtext,
	 * brand: {id, name, imageUrl} (the series), brandParent: {id, name, imageUrl} (the make),
	 * region: {id, name}, paperImage: [{key, imageurl}], identityImage: [{key, imageurl}]}
	 */
	static JSONObject carJson(JSONObject c) throws Exception {
		JSONObject s = find("series", "id", c.optInt("seriesId"));
		JSONObject b = find("brands", "id", s.optInt("brandId"));
		JSONObject region = DealerRoutes.region(c.optString("regionId"));
		String status = c.optString("paperStatus");
		String comment = "VALID".equals(status) ? "已认证" : "UPLOAD".equals(status) ? "认证中"
				: "REFUSE".equals(status) ? "认证失败" : "未认证";
		return new JSONObject().put("id", String.valueOf(c.optInt("id"))).put("carLicense", c.optString("carLicense"))
				.put("carStatus", c.optString("carStatus")).put("paperStatus", status).put("paperStatusComment", comment)
				.put("peccancyStatus", c.optString("peccancyStatus")).put("carEngine", c.optString("carEngine"))
				.put("carIdentification", c.optString("carIdentification")).put("failtext", c.optString("failtext"))
				.put("brand", new JSONObject().put("id", String.valueOf(s.optInt("id"))).put("name", s.optString("name"))
						.put("imageUrl", abs(s.optString("logo"))))
				.put("brandParent", new JSONObject().put("id", String.valueOf(b.optInt("id"))).put("name", b.optString("name"))
						.put("imageUrl", abs(b.optString("logo"))))
				.put("region", new JSONObject().put("id", String.valueOf(region.optInt("id"))).put("name", region.optString("name")))
				.put("paperImage", images(c.optJSONArray("paperImage"))).put("identityImage", images(c.optJSONArray("identityImage")));
	}

	static JSONArray images(JSONArray keys) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = 0; keys != null && i < keys.length(); i++) {
			String k = keys.optString(i);
			JSONObject up = StubServer.uploads.get(k);
			String url = up != null ? up.optString("link") : abs(StubServer.db.optJSONObject("images").optString(k));
			out.put(new JSONObject().put("key", k).put("imageurl", url));
		}
		return out;
	}

	/** Image keys from a string "k" / "k0,k1" or an array; each must be a known image or an upload of this user. */
	static JSONArray keys(StubServer.Req r, String field) throws Exception {
		JSONArray in = r.body().optJSONArray(field);
		if (in == null) {
			in = new JSONArray();
			for (String k : r.s(field).split(",")) {
				if (k.trim().length() > 0) {
					in.put(k.trim());
				}
			}
		}
		for (int i = 0; i < in.length(); i++) {
			String k = in.optString(i);
			if (!StubServer.db.optJSONObject("images").has(k) && AccountRoutes.uploadOf(k, r.user) == null) {
				throw refuse(field, "图片不存在，请重新上传");
			}
		}
		return in;
	}

	static String first(StubServer.Req r, String... names) throws Exception {
		for (String n : names) {
			if (r.s(n).length() > 0) {
				return r.s(n);
			}
		}
		return "";
	}
}
