// Stand-in (test scope) for the app's backend: dealer and region routes.
package cn.norvotor.stub;

import static cn.norvotor.stub.StubServer.abs;
import static cn.norvotor.stub.StubServer.contains;
import static cn.norvotor.stub.StubServer.find;
import static cn.norvotor.stub.StubServer.list;
import static cn.norvotor.stub.StubServer.refuse;
import static cn.norvotor.stub.StubServer.route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in backend (stubs/server): dealer (service outlet) routes and the region lookups. Regions
 * are provinces with cities (seed "regions"); a dealer sits in a city, carries makes (brand ids) and
 * offers services. A brand filter may name a make or a series (the series' make counts).
 */
class DealerRoutes {

	static final int PAGE_SIZE = 4;

	static void register() {
		// GET miscellaneous/services-region -> [{id, name, children: [{id, name}]}]: "全国" (id 0) and
		// the provinces with their cities.
		route("GET", "miscellaneous/services-region", r -> {
			JSONArray out = new JSONArray().put(new JSONObject().put("id", 0).put("name", "全国").put("children", new JSONArray()));
			for (JSONObject p : list("regions")) {
				JSONArray children = new JSONArray();
				JSONArray cs = p.optJSONArray("children");
				for (int i = 0; i < cs.length(); i++) {
					children.put(new JSONObject().put("id", cs.optJSONObject(i).optInt("id")).put("name", cs.optJSONObject(i).optString("name")));
				}
				out.put(new JSONObject().put("id", p.optInt("id")).put("name", p.optString("name")).put("children", children));
			}
			return out;
		});

		// GET miscellaneous/services-brand?region= -> [{id, name, logo, children: [{id, name}] (series)}]:
		// makes carried by the region's dealers (region 0 = everywhere).
		route("GET", "miscellaneous/services-brand", r -> {
			Set<Integer> makes = new LinkedHashSet<Integer>();
			for (JSONObject d : dealers(r.q("region"), "", "")) {
				JSONArray bs = d.optJSONArray("brands");
				for (int i = 0; i < bs.length(); i++) {
					makes.add(bs.optInt(i));
				}
			}
			JSONArray out = new JSONArray();
			for (JSONObject b : list("brands")) {
				if (makes.contains(b.optInt("id"))) {
					JSONArray children = new JSONArray();
					for (JSONObject s : list("series")) {
						if (s.optInt("brandId") == b.optInt("id")) {
							children.put(new JSONObject().put("id", s.optInt("id")).put("name", s.optString("name")));
						}
					}
					out.put(new JSONObject().put("id", b.optInt("id")).put("name", b.optString("name"))
							.put("logo", abs(b.optString("logo"))).put("children", children));
				}
			}
			return out;
		});

		// GET miscellaneous/services?region=&brand= -> [{name (service id), text, ignoreBrand ("true"|"false")}]:
		// services the region's dealers offer for that make/series (brand-free services from any dealer).
		route("GET", "miscellaneous/services", r -> {
			JSONArray out = new JSONArray();
			for (JSONObject s : list("services")) {
				boolean ignoreBrand = s.optBoolean("ignoreBrand");
				if (!dealers(r.q("region"), s.optString("name"), ignoreBrand ? "" : r.q("brand")).isEmpty()) {
					out.put(new JSONObject().put("name", s.optString("name")).put("text", s.optString("text"))
							.put("ignoreBrand", String.valueOf(ignoreBrand)));
				}
			}
			return out;
		});

		// GET miscellaneous/services-dealer?region=&location=<lng>,<lat>&service=<s[,s]>&brand=<id[,id]>&page=N
		// -> {pages: {current, total}, items: [{id, name, phone, rating, region, address, imageUrl,
		// serviceTime, position: [lng, lat], distanceText, serviceList: [text]}]}, 4 a page, nearest
		// first when location is given (else by id).
		route("GET", "miscellaneous/services-dealer", r -> {
			List<JSONObject> ds = dealers(r.q("region"), r.q("service"), r.q("brand"));
			final double[] at = location(r.q("location"));
			if (at != null) {
				Collections.sort(ds, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						return Double.compare(distance(at, a), distance(at, b));
					}
				});
			}
			int page = Math.max(1, AccountRoutes.parseInt(r.q("page"), 1));
			int total = Math.max(1, (ds.size() + PAGE_SIZE - 1) / PAGE_SIZE);
			JSONArray items = new JSONArray();
			for (int i = (page - 1) * PAGE_SIZE; i < Math.min(ds.size(), page * PAGE_SIZE); i++) {
				JSONObject d = ds.get(i);
				JSONArray services = new JSONArray();
				JSONArray names = d.optJSONArray("services");
				for (int j = 0; j < names.length(); j++) {
					services.put(find("services", "name", names.optString(j)).optString("text"));
				}
				String distanceText = "";
				if (at != null) {
					double m = distance(at, d);
					distanceText = m < 1000 ? Math.round(m) + "m" : String.format(java.util.Locale.US, "%.1fkm", m / 1000);
				}
				items.put(new JSONObject().put("id", String.valueOf(d.optInt("id"))).put("name", d.optString("name"))
						.put("phone", d.optString("phone")).put("rating", d.optString("rating"))
						.put("region", region(d.optString("regionId")).optString("name")).put("address", d.optString("address"))
						.put("imageUrl", abs(d.optString("image"))).put("serviceTime", d.optString("serviceTime"))
						.put("position", new JSONArray().put(d.optDouble("lng")).put(d.optDouble("lat")))
						.put("distanceText", distanceText).put("serviceList", services));
			}
			return new JSONObject().put("pages", new JSONObject().put("current", page).put("total", total)).put("items", items);
		});

		// GET open/dealer-in-region-brand-service?region=&series=&service= -> [{id, name}].
		route("GET", "open/dealer-in-region-brand-service", r -> {
			if (find("series", "id", r.q("series")) == null) {
				throw refuse("series", "车系不存在");
			}
			JSONArray out = new JSONArray();
			for (JSONObject d : dealers(r.q("region"), r.q("service"), r.q("series"))) {
				out.put(new JSONObject().put("id", String.valueOf(d.optInt("id"))).put("name", d.optString("name")));
			}
			return out;
		});

		// GET open/region?lat=&lng= -> {id, name}: the nearest city.
		route("GET", "open/region", r -> {
			double[] at = location(r.q("lng") + "," + r.q("lat"));
			if (at == null) {
				throw refuse("lat", "无法获取当前位置");
			}
			JSONObject best = null;
			double bestM = Double.MAX_VALUE;
			for (JSONObject p : list("regions")) {
				JSONArray cs = p.optJSONArray("children");
				for (int i = 0; i < cs.length(); i++) {
					double m = distance(at, cs.optJSONObject(i));
					if (m < bestM) {
						bestM = m;
						best = cs.optJSONObject(i);
					}
				}
			}
			return new JSONObject().put("id", String.valueOf(best.optInt("id"))).put("name", best.optString("name"));
		});
	}

	/** A province or city by id, or null. */
	static JSONObject region(String id) {
		for (JSONObject p : list("regions")) {
			if (String.valueOf(p.optInt("id")).equals(id)) {
				return p;
			}
			JSONArray cs = p.optJSONArray("children");
			for (int i = 0; i < cs.length(); i++) {
				if (String.valueOf(cs.optJSONObject(i).optInt("id")).equals(id)) {
					return cs.optJSONObject(i);
				}
			}
		}
		return null;
	}

	/**
	 * Dealers in the region (0 / "" = all; a province covers its cities) offering one of the
	 * services (comma list, "" / 0 = any) and carrying one of the brands (comma list of make or
	 * series ids, "" / 0 = any), by id.
	 */
	static List<JSONObject> dealers(String regionId, String services, String brands) {
		JSONObject region = region(regionId);
		List<JSONObject> out = new ArrayList<JSONObject>();
		if (region == null && !any(regionId)) {
			return out;
		}
		for (JSONObject d : list("dealers")) {
			if (region != null && region.optInt("id") != d.optInt("regionId")
					&& !contains(cityIds(region), d.optInt("regionId"))) {
				continue;
			}
			if (!any(services) && !matchesAny(services, d.optJSONArray("services"))) {
				continue;
			}
			if (!any(brands)) {
				boolean carried = false;
				for (String b : brands.split(",")) {
					JSONObject s = find("series", "id", b.trim());
					String make = s != null ? String.valueOf(s.optInt("brandId")) : b.trim();
					carried |= contains(d.optJSONArray("brands"), make);
				}
				if (!carried) {
					continue;
				}
			}
			out.add(d);
		}
		return out;
	}

	static boolean any(String param) {
		return param.length() == 0 || "0".equals(param);
	}

	static boolean matchesAny(String commaList, JSONArray values) {
		for (String v : commaList.split(",")) {
			if (contains(values, v.trim())) {
				return true;
			}
		}
		return false;
	}

	static JSONArray cityIds(JSONObject province) {
		JSONArray ids = new JSONArray();
		JSONArray cs = province.optJSONArray("children");
		for (int i = 0; cs != null && i < cs.length(); i++) {
			ids.put(cs.optJSONObject(i).optInt("id"));
		}
		return ids;
	}

	/** "lng,lat" -> {lng, lat}, null when absent or not numbers. */
	static double[] location(String s) {
		String[] p = s.split(",");
		try {
			double lng = Double.parseDouble(p[0].trim()), lat = Double.parseDouble(p[1].trim());
			return lng == 0 && lat == 0 ? null : new double[] { lng, lat };
		} catch (Exception e) {
			return null;
		}
	}

	/** Metres from {lng, lat} to a row with lat/lng (haversine). */
	static double distance(double[] at, JSONObject o) {
		double r = 6378137, dLat = Math.toRadians(o.optDouble("lat") - at[1]), dLng = Math.toRadians(o.optDouble("lng") - at[0]);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(at[1]))
				* Math.cos(Math.toRadians(o.optDouble("lat"))) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.asin(Math.sqrt(a));
	}
}
