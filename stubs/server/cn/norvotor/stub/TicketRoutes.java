// Stand-in (test scope) for the app's backend: coupon routes and the dealer-scanner stand-in.
package cn.norvotor.stub;

import static cn.norvotor.stub.StubServer.find;
import static cn.norvotor.stub.StubServer.list;
import static cn.norvotor.stub.StubServer.nextId;
import static cn.norvotor.stub.StubServer.now;
import static cn.norvotor.stub.StubServer.ok;
import static cn.norvotor.stub.StubServer.owned;
import static cn.norvotor.stub.StubServer.refuse;
import static cn.norvotor.stub.StubServer.route;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in backend (stubs/server): coupon (ticket) routes, and the dealer-scanner stand-in that
 * marks a coupon used.
 */
class TicketRoutes {

	static void register() {
		// GET user/coupons?dealer=0&brand=0[&filter=outed|used] -> [coupon] (see couponJson): no filter =
		// unused and not expired (not-yet-started included), outed = unused and expired, used = used.
		// dealer / brand (series id) other than 0 keep coupons valid there.
		route("GET", "user/coupons", r -> {
			String filter = r.q("filter");
			JSONArray out = new JSONArray();
			for (JSONObject c : list("coupons")) {
				if (c.optInt("uid") != r.user.optInt("id")) {
					continue;
				}
				JSONObject t = template(c);
				boolean used = isUsed(c), outed = !used && timeout(t);
				boolean keep = "used".equals(filter) ? used : "outed".equals(filter) ? outed : !used && !outed;
				String dealer = r.q("dealer"), brand = r.q("brand");
				if (dealer.length() > 0 && !"0".equals(dealer) && t.optJSONArray("couponDealerIds").length() > 0
						&& !StubServer.contains(t.optJSONArray("couponDealerIds"), dealer)) {
					keep = false;
				}
				if (brand.length() > 0 && !"0".equals(brand) && t.optJSONArray("couponSeriesIds").length() > 0
						&& !StubServer.contains(t.optJSONArray("couponSeriesIds"), brand)) {
					keep = false;
				}
				if (keep) {
					out.put(couponJson(c));
				}
			}
			return out;
		});

		// GET user/coupon?id= -> the coupon (couponJson) of this user.
		route("GET", "user/coupon", r -> couponJson(owned("coupons", "id", r.q("id"), r.user, "id", "优惠券不存在")));

		// POST user/coupon-exchange {code: exchange code} -> {success, message, id}: a new coupon for the
		// user from the code's template; each exchange code works once.
		route("POST", "user/coupon-exchange", r -> {
			String code = r.s("code").trim().toUpperCase();
			JSONObject ex = find("exchangeCodes", "code", code);
			if (code.length() == 0) {
				throw refuse("code", "请输入编号");
			}
			if (ex == null) {
				throw refuse("code", "兑换码无效");
			}
			if (ex.optInt("usedBy") != 0) {
				throw refuse("code", "该兑换码已被使用");
			}
			ex.put("usedBy", r.user.optInt("id"));
			int id = nextId("coupons", "id");
			String couponCode;
			do {
				couponCode = "NV" + StubServer.randomDigits(8);
			} while (find("coupons", "code", couponCode) != null);
			StubServer.table("coupons").put(new JSONObject().put("id", id).put("uid", r.user.optInt("id"))
					.put("tid", ex.optInt("tid")).put("code", couponCode).put("usedAt", "").put("usedDealerId", 0));
			return ok("兑换成功，已放入我的票券").put("id", String.valueOf(id));
		});

		// GET user/coupon-qr-code?code=&license= -> image/png: QR code of {"code","license"} for an unused
		// coupon of this user.
		route("GET", "user/coupon-qr-code", r -> {
			JSONObject c = owned("coupons", "code", r.q("code"), r.user, "code", "优惠券不存在");
			if (isUsed(c)) {
				throw refuse("code", "该优惠券已使用");
			}
			String text = new JSONObject().put("code", c.optString("code")).put("license", r.q("license")).toString();
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(EncodeHintType.MARGIN, 1);
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300, hints);
			BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < m.getHeight(); y++) {
				for (int x = 0; x < m.getWidth(); x++) {
					img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
				}
			}
			return new StubServer.Reply(200, "image/png", StubServer.toPng(img));
		});

		// GET user/coupon-check?code= -> {used: 0|1, dealerName, couponTitle, couponMoney, usedAt}.
		route("GET", "user/coupon-check", r -> {
			JSONObject c = owned("coupons", "code", r.q("code"), r.user, "code", "优惠券不存在");
			JSONObject t = template(c);
			JSONObject d = find("dealers", "id", c.optInt("usedDealerId"));
			return new JSONObject().put("used", isUsed(c) ? 1 : 0).put("dealerName", d == null ? "" : d.optString("name"))
					.put("couponTitle", t.optString("couponTitle")).put("couponMoney", t.optString("couponMoney"))
					.put("usedAt", c.optString("usedAt"));
		});

		// Back-office stand-in (the dealer's scanner): GET admin/coupon-use?code=[&dealer=id] -> {success,
		// message, code, dealerName, usedAt}; marks the coupon used at the dealer (default: the first
		// dealer it is valid at, or offering its service). Refused when used, expired or not started.
		route("GET", "admin/coupon-use", r -> {
			JSONObject c = find("coupons", "code", r.q("code"));
			if (c == null) {
				throw refuse("code", "优惠券不存在");
			}
			JSONObject t = template(c);
			if (isUsed(c)) {
				throw refuse("code", "该优惠券已使用");
			}
			if (timeout(t)) {
				throw refuse("code", "该优惠券已过期");
			}
			if (!started(t)) {
				throw refuse("code", "该券还未到使用时间");
			}
			JSONArray ids = t.optJSONArray("couponDealerIds");
			String dealerId = r.q("dealer");
			if (dealerId.length() == 0) {
				List<JSONObject> at = DealerRoutes.dealers("0", join(t.optJSONArray("couponServices")), "");
				dealerId = ids.length() > 0 ? ids.opt(0).toString() : at.isEmpty() ? "" : String.valueOf(at.get(0).optInt("id"));
			}
			JSONObject d = find("dealers", "id", dealerId);
			if (d == null || (ids.length() > 0 && !StubServer.contains(ids, dealerId))) {
				throw refuse("dealer", "该网点不能使用此优惠券");
			}
			c.put("usedAt", now("yyyy-MM-dd HH:mm:ss")).put("usedDealerId", d.optInt("id"));
			return ok("核销成功").put("code", c.optString("code")).put("dealerName", d.optString("name"))
					.put("usedAt", c.optString("usedAt"));
		});
	}

	static String join(JSONArray a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.length(); i++) {
			sb.append(i == 0 ? "" : ",").append(a.optString(i));
		}
		return sb.toString();
	}

	static JSONObject template(JSONObject coupon) {
		return find("couponTemplates", "id", coupon.optInt("tid"));
	}

	static boolean isUsed(JSONObject c) {
		return c.optString("usedAt").length() > 0;
	}

	static boolean timeout(JSONObject t) {
		return t.optString("end").length() > 0 && t.optString("end").compareTo(now("yyyy-MM-dd")) < 0;
	}

	static boolean started(JSONObject t) {
		return t.optString("start").compareTo(now("yyyy-MM-dd")) <= 0;
	}

	/**
	 * {id, code, used, usedAt, couponName, couponTitle, couponMoney, couponKindName, couponTimeLimit:
	 * {start, end}, couponTimeout, couponStarted, couponCanRepeat, couponCanShare, couponUsageCycle,
	 * couponCarValid (NONE|HAS|IS), couponDescription, couponDetails: [text], couponDirectUse,
	 * couponUseChooseDealer, couponServices: [{name, text}], couponDealerIds: [id], couponSeriesIds: [id]}
	 */
	static JSONObject couponJson(JSONObject c) throws Exception {
		JSONObject t = template(c);
		JSONArray services = new JSONArray();
		JSONArray names = t.optJSONArray("couponServices");
		for (int i = 0; i < names.length(); i++) {
			JSONObject s = find("services", "name", names.optString(i));
			services.put(new JSONObject().put("name", names.optString(i)).put("text", s == null ? "" : s.optString("text")));
		}
		return new JSONObject().put("id", String.valueOf(c.optInt("id"))).put("code", c.optString("code"))
				.put("used", isUsed(c)).put("usedAt", c.optString("usedAt"))
				.put("couponName", t.optString("couponName")).put("couponTitle", t.optString("couponTitle"))
				.put("couponMoney", t.optString("couponMoney")).put("couponKindName", t.optString("couponKindName"))
				.put("couponTimeLimit", new JSONObject().put("start", t.optString("start")).put("end", t.optString("end")))
				.put("couponTimeout", timeout(t)).put("couponStarted", started(t))
				.put("couponCanRepeat", t.optBoolean("couponCanRepeat")).put("couponCanShare", t.optBoolean("couponCanShare"))
				.put("couponUsageCycle", t.optString("couponUsageCycle")).put("couponCarValid", t.optString("couponCarValid"))
				.put("couponDescription", t.optString("couponDescription")).put("couponDetails", t.optJSONArray("couponDetails"))
				.put("couponDirectUse", t.optBoolean("couponDirectUse"))
				.put("couponUseChooseDealer", t.optBoolean("couponUseChooseDealer"))
				.put("couponServices", services).put("couponDealerIds", t.optJSONArray("couponDealerIds"))
				.put("couponSeriesIds", t.optJSONArray("couponSeriesIds"));
	}
}
