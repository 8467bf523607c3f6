/*
 * Two-level car picker: open/car-brands fills the brand list once on create. Tapping a brand
 * highlights it and loads open/car-series for that brand into the series list, replacing the
 * previous brand's series. Tapping a series goes to onSeriesSelected, which either opens the
 * detail screen or returns the series to the caller. Both requests use the shared plain header map
 * and the common error listener.
 */
package cn.norvotor.T2.index.basePriceQueryCar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.myInfo.utils.CityListView1Adapter;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.adapter.AdapterUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volleyUtils.VolleyUtils1;
import com.utils.MyActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选车：品牌，然后该品牌的车系。
 * Without extras a series opens T2CarListDetailActivity (cxid, title, price, logo). With type "3"
 * (YC_OpenSeries sends fromH5 "1" too; T2MyCarDetailActivity picks a series the same way) or when
 * started for a result, the series goes back as RESULT_OK with cxid, price, logo, title and
 * YC_OpenSeries, the JSON object text WebBridgeActivity hands to the page.
 */
public class T2ChooseCarActivity extends MyActivity {

	private CommonUtils comUtils;
	/**
	 * Launch type from the extras; only "3" changes behaviour here.
	 */
	private String type;

	/**
	 * Brand rows and series rows, both as filled by jsonToList; the adapters hold these same list
	 * objects.
	 */
	public List<Map<String, String>> brandList = new ArrayList<Map<String, String>>();
	public List<Map<String, String>> seriesList = new ArrayList<Map<String, String>>();
	public CityListView1Adapter brandAdapter;
	public AdapterUtils seriesAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_t2_choose_car);
		comUtils = new CommonUtils(this, null);
		type = CommonUtils.getExtra(getIntent(), "type");

		findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.title_tv)).setText("选择车系");

		ListView brandListView = (ListView) findViewById(R.id.brandListView);
		brandAdapter = new CityListView1Adapter(this, brandList);
		brandListView.setAdapter(brandAdapter);
		brandListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Marks the tapped brand in the adapter so that row is drawn as selected.
				brandAdapter.setSelectPostion(position);
				brandAdapter.notifyDataSetChanged();
				// Every brand tap sends a new request; each response replaces the series list.
				executeVolley4Series(brandList.get(position).get("id"));
			}
		});

		ListView seriesListView = (ListView) findViewById(R.id.seriesListView);
		seriesAdapter = new AdapterUtils(this, seriesList, seriesHandler);
		seriesListView.setAdapter(seriesAdapter);
		seriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onSeriesSelected(seriesList.get(position));
			}
		});

		executeVolley4Brands();
	}

	private void onSeriesSelected(Map<String, String> map) {
		// Result mode holds when type is "3" or when a caller used startActivityForResult; for
		// example type "3" returns a result even if the screen was started normally.
		boolean forResult = "3".equals(type) || getCallingActivity() != null;
		// In result mode the intent carries data only; otherwise it targets
		// T2CarListDetailActivity.
		Intent intent = forResult ? new Intent() : new Intent(getBaseContext(), T2CarListDetailActivity.class);
		CommonUtils.putExtra(intent, "cxid", map.get("id"));
		CommonUtils.putExtra(intent, "title", map.get("name"));
		CommonUtils.putExtra(intent, "price", map.get("price"));
		CommonUtils.putExtra(intent, "logo", map.get("logo"));
		if (!forResult) {
			startActivity(intent);
			return;
		}
		try {
			// The JSON uses seriesId/seriesName, while the plain extras above use cxid/title for
			// the same values.
			JSONObject series = new JSONObject();
			series.put("seriesId", map.get("id"));
			series.put("seriesName", map.get("name"));
			series.put("price", map.get("price"));
			series.put("logo", map.get("logo"));
			CommonUtils.putExtra(intent, "YC_OpenSeries", series.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The result goes back to the caller, and this screen closes.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void executeVolley4Brands() {
		Request<String> stringRequestByGet = new StringRequest(Request.Method.GET,
				VolleyUtils1.getAbsoluteUrl("open/car-brands"), new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				try {
					brandList.clear();
					brandList.addAll(jsonToList(s));
					brandAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new VolleyUtils1(comUtils, null).errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Only the shared plain headers are sent; no user token is added.
				return VolleyUtils1.getHeaders4String;
			}
		};
		VolleyUtils1.getInstance().add(stringRequestByGet);
	}

	private void executeVolley4Series(String brandId) {
		// The brand id is appended to the query as it is, without encoding.
		String url = VolleyUtils1.getAbsoluteUrl("open/car-series?brandId=" + brandId);
		Log.d("urlSb", url);
		Request<String> stringRequestByGet = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				try {
					// Clearing first drops the previous brand's series.
					seriesList.clear();
					seriesList.addAll(jsonToList(s));
					seriesAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new VolleyUtils1(comUtils, null).errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return VolleyUtils1.getHeaders4String;
			}
		};
		VolleyUtils1.getInstance().add(stringRequestByGet);
	}

	/** [{id,name,price,logo}] -> rows with those keys ("" when absent). */
	private List<Map<String, String>> jsonToList(String s) throws Exception {
		// For example [{"id":7,"name":"A"}] gives one row with id "7", name "A", and price and
		// logo filled by CommonUtils.optString.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// Text that is not a JSON array throws here, and the caller only prints it.
		JSONArray jsonArray = new JSONArray(s);
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", CommonUtils.optString(jsonObj, "id"));
			map.put("name", CommonUtils.optString(jsonObj, "name"));
			map.put("price", CommonUtils.optString(jsonObj, "price"));
			map.put("logo", CommonUtils.optString(jsonObj, "logo"));
			list.add(map);
		}
		return list;
	}

	private AdapterUtils.AdapterHandler seriesHandler = new AdapterUtils.AdapterHandler() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent, List<Map<String, String>> dataList,
							LayoutInflater mInflater, Activity act) {
			// Reuses the recycled row view when there is one; the logo view is made visible
			// because the shared row layout is also used elsewhere.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_seek_row, null);
			}
			Map<String, String> map = dataList.get(position);
			ImageView imgV = (ImageView) convertView.findViewById(R.id.imgV);
			imgV.setVisibility(View.VISIBLE);
			VolleyUtils1.loadImg(map.get("logo"), imgV, R.drawable.adv_default);
			((TextView) convertView.findViewById(R.id.titleV)).setText(map.get("name"));
			((TextView) convertView.findViewById(R.id.textV)).setText("指导价：" + map.get("price"));
			return convertView;
		}
	};
}
