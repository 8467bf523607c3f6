package cn.norvotor.T2.index.basePriceQueryCar.utils;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volleyUtils.VolleyUtils1;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 底价寻车的全局数据: the inquiry list, the dealers chosen per series, the last region reply, and
 * the advert query shared by the start, home, login and floating adverts.
 */
public class T2DataContainer {

	/**
	 * 询价单: one entry per chosen car model, keyed by the model; inner keys carId, carName, site,
	 * price, dealers ("dealers:[1,2]"), dealersLen, series, seriesName.
	 */
	public static Map<String, Map<String, String>> selectedMaps = new LinkedHashMap<String, Map<String, String>>();

	/**
	 * 已选经销商: series id -> (region + "##" + regionName + "全部") -> dealer ids.
	 */
	public static Map<String, Map<String, List<String>>> dealersByCXSelected = new HashMap<String, Map<String, List<String>>>();

	/**
	 * Raw JSON of the last open/region reply ({id, name}).
	 */
	public static String regionResponse = null;

	/**
	 * 广告: GET miscellaneous/advertisement?position=<position> (app-user-start, app-user-home,
	 * app-user-login, app-user-float). The listener gets the body, a JSON array
	 * [{imageUrl, url, name}]. A failed request is dropped quietly.
	 */
	public static void executeAdvertisement(Response.Listener<String> listener, String position) {
		String url = VolleyUtils1.getAbsoluteUrl("miscellaneous/advertisement?position=" + position);
		Log.d("advertisement", url);
		Request<String> stringRequestByGet = new StringRequest(Request.Method.GET, url, listener,
				new VolleyUtils1(null, null).errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return VolleyUtils1.getHeaders4String;
			}
		};
		stringRequestByGet.setShouldCache(false);
		VolleyUtils1.getInstance().add(stringRequestByGet);
	}
}
