/*
 * Shows the signed-in user's cars and, when one is tapped, opens the dealer list filtered to
 * repair and maintenance services for that car's brand pair. onCreate wires the add button and the
 * empty-state text to open the car detail page in add mode, and binds dataMapList to an
 * AdapterUtils that draws rows through adapterhandler. onResume reloads the list from
 * user/car-owners whenever a token is present, so the list is fetched on first start and again on
 * every return. The response listener rebuilds dataMapList in place, so the adapter, the item
 * click handler and the empty text all read the same list.
 */
package cn.norvotor.T2.index.repairUpkeep;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.T2.dealer.T2DealerListActivity;
import cn.norvotor.T2.myinfo.T2MyCarDetailActivity;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.adapter.AdapterUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volleyUtils.VolleyUtils1;
import com.core.utils.UserInfo;
import com.utils.MyActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 维修保养：选择爱车 (type "2", isAuto2Next false from a ticket, or no extras; all the same here).
 * A car opens T2DealerListActivity filtered to repair and upkeep and to the car's brand and series,
 * through the filter extra the dealer list reads (filterFromMyTicketDetails).
 */
public class T2ChooseCar4FepairUpkeepActivity extends MyActivity {

	private CommonUtils comUtils;
	/**
	 * Shared by reference with the adapter: it is cleared and refilled, never replaced, so the
	 * adapter keeps seeing the current rows and click positions index straight into it.
	 */
	public List<Map<String, String>> dataMapList = new ArrayList<Map<String, String>>();
	public AdapterUtils myAdapter;
	private TextView emptyTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seek_list);
		comUtils = new CommonUtils(this, null);

		findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.title_tv)).setText("选择爱车");
		TextView right = (TextView) findViewById(R.id.right_tv);
		right.setVisibility(View.VISIBLE);
		right.setText("添加");
		// One listener serves both the title-bar button and the empty text, so tapping the
		// "请添加您的爱车" prompt also opens the add page.
		View.OnClickListener addCar = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), T2MyCarDetailActivity.class);
				CommonUtils.putExtra(intent, "pagetype", "add");
				startActivity(intent);
			}
		};
		right.setOnClickListener(addCar);
		emptyTV = (TextView) findViewById(R.id.emptyTV);
		emptyTV.setOnClickListener(addCar);

		ListView listView = (ListView) findViewById(R.id.listView);
		myAdapter = new AdapterUtils(this, dataMapList, adapterhandler);
		listView.setAdapter(myAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// No header view is added to this ListView, so the click position is a direct
				// index into dataMapList.
				gotoDealerList(dataMapList.get(position));
			}
		});

		CommonUtils.isLoginSuccess(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every return, so a car just added shows up.
		if (UserInfo.T2_token != null && !UserInfo.T2_token.equals("")) {
			executeVolley();
		} else {
			emptyTV.setText("请先登录");
			emptyTV.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The dealer list's filter: services REPAIR and MAINTAIN, no dealer restriction, the car's brand
	 * and series as the brand filter.
	 */
	private void gotoDealerList(Map<String, String> car) {
		// JSONObject.put declares JSONException, hence the try; if building the filter fails, no
		// activity is started.
		try {
			JSONArray services = new JSONArray();
			services.put(new JSONObject().put("name", "REPAIR").put("text", "维修"));
			services.put(new JSONObject().put("name", "MAINTAIN").put("text", "保养"));
			JSONObject filter = new JSONObject();
			filter.put("couponServices", services);
			filter.put("couponDealerIds", new JSONArray());
			// Parent id goes first, then the brand id; a car whose reply lacked brandParent or
			// brand contributes "" here. Example: brandParent 12 and brand 345 give
			// couponSeriesIds ["12","345"].
			filter.put("couponSeriesIds", new JSONArray().put(car.get("brandParentId")).put(car.get("brandId")));
			Intent intent = new Intent(getBaseContext(), T2DealerListActivity.class);
			CommonUtils.putExtra(intent, "filterFromMyTicketDetails", filter.toString());
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * GET user/car-owners: [{id, carLicense, carStatus, brand{id,name,imageUrl}, brandParent{id,name}}].
	 */
	private void executeVolley() {
		Request<String> stringRequestByGet = new StringRequest(Request.Method.GET,
				VolleyUtils1.getAbsoluteUrl("user/car-owners"), new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				try {
					// Cleared before parsing, so a reply that fails halfway leaves only the rows
					// parsed before the error.
					dataMapList.clear();
					JSONArray jsonArray = new JSONArray(s);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						JSONObject brand = jsonObj.optJSONObject("brand");
						JSONObject brandParent = jsonObj.optJSONObject("brandParent");
						Map<String, String> map = new HashMap<String, String>();
						map.put("id", CommonUtils.optString(jsonObj, "id"));
						map.put("carLicense", CommonUtils.optString(jsonObj, "carLicense"));
						map.put("carStatus", CommonUtils.optString(jsonObj, "carStatus"));
						// optJSONObject gives null for a missing or non-object field, and each
						// brand value then falls back to "", so rows and the dealer filter never
						// read null for these keys.
						map.put("brandId", brand == null ? "" : CommonUtils.optString(brand, "id"));
						map.put("brandName", brand == null ? "" : CommonUtils.optString(brand, "name"));
						map.put("imageUrl", brand == null ? "" : CommonUtils.optString(brand, "imageUrl"));
						map.put("brandParentId", brandParent == null ? "" : CommonUtils.optString(brandParent, "id"));
						map.put("brandParentName", brandParent == null ? "" : CommonUtils.optString(brandParent, "name"));
						dataMapList.add(map);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs after the catch as well, so the list and the empty text always match what
				// dataMapList holds, even after a parse error.
				myAdapter.notifyDataSetChanged();
				emptyTV.setText("请添加您的爱车");
				emptyTV.setVisibility(dataMapList.isEmpty() ? View.VISIBLE : View.GONE);
			}
		}, new VolleyUtils1(comUtils, null).errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Puts the current token into the static header map at send time and returns that
				// same map, so the header stays in it for later requests that use it.
				VolleyUtils1.getHeaders4String.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
				return VolleyUtils1.getHeaders4String;
			}
		};
		stringRequestByGet.setShouldCache(false);
		VolleyUtils1.getInstance().add(stringRequestByGet);
	}

	private AdapterUtils.AdapterHandler adapterhandler = new AdapterUtils.AdapterHandler() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent, List<Map<String, String>> dataList,
							LayoutInflater mInflater, Activity act) {
			if (convertView == null) {
				// A recycled row is reused as is; only a first-time row is inflated.
				convertView = mInflater.inflate(R.layout.item_seek_row, null);
			}
			Map<String, String> map = dataList.get(position);
			ImageView imgV = (ImageView) convertView.findViewById(R.id.imgV);
			imgV.setVisibility(View.VISIBLE);
			// Every field is set on every bind, so a recycled row keeps nothing from its last car;
			// only carStatus DEFAULT shows 默认车辆, any other value writes an empty string.
			VolleyUtils1.loadImg(map.get("imageUrl"), imgV, R.drawable.adv_default);
			((TextView) convertView.findViewById(R.id.titleV)).setText(map.get("carLicense"));
			((TextView) convertView.findViewById(R.id.textV)).setText(map.get("brandParentName") + " " + map.get("brandName"));
			((TextView) convertView.findViewById(R.id.subTextV)).setText("DEFAULT".equals(map.get("carStatus")) ? "默认车辆" : "");
			return convertView;
		}
	};
}
