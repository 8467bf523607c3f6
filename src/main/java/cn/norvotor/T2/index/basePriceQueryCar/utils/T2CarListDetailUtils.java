/*
 * Helper that T2CarListDetailActivity creates and uses as its request listener and row binder,
 * working on that activity's public fields. The listener parses the year array into
 * basePriceCarDataMapAll keyed by year and labels up to five year tabs. It then re-checks tab 1 so
 * the activity shows that year's models. The row binder's action toggles a car in
 * T2DataContainer.selectedMaps, filling the entry with dealer data the activity holds.
 */
package cn.norvotor.T2.index.basePriceQueryCar.utils;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.T2.index.basePriceQueryCar.T2CarListDetailActivity;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.adapter.AdapterUtils;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 车系详情: turns open/cars into the year map and the year tabs, and binds the model rows; a row
 * adds its model to the inquiry list T2DataContainer.selectedMaps or takes it out again.
 */
public class T2CarListDetailUtils {
	private CommonUtils comUtils;
	/**
	 * Source of the tabs, the year map, the dealer data and the adapter that this helper reads and
	 * updates.
	 */
	private T2CarListDetailActivity activity;

	public T2CarListDetailUtils(CommonUtils cUtils, Activity act, T2CarListDetailActivity activity) {
		this.comUtils = cUtils;
		this.activity = activity;
	}

	/**
	 * open/cars?id=<series>: [{year, children:[{id, name, price}]}], newest year
	 * first. Up to five years get a tab; the first tab is checked, which shows its models.
	 */
	public Response.Listener<String> jsonHandlerByVolley = new Response.Listener<String>() {
		@Override
		public void onResponse(String s) {
			try {
				Log.d("-----b", s);
				JSONArray jsonArray = new JSONArray(s);
				// Five fixed tab buttons; a sixth year or later in the response is not shown.
				RadioButton[] tabs = {activity.tabBtn1, activity.tabBtn2, activity.tabBtn3, activity.tabBtn4, activity.tabBtn5};
				// Cleared so that years from an earlier response do not remain.
				activity.basePriceCarDataMapAll.clear();
				for (int i = 0; i < tabs.length; i++) {
					// With three years, for example, tabs 4 and 5 are hidden and tabs 1–3 show the
					// years.
					if (i >= jsonArray.length()) {
						tabs[i].setVisibility(View.GONE);
						continue;
					}
					JSONObject yearObj = jsonArray.getJSONObject(i);
					// The trimmed year is both the map key and the tab label; a repeated year
					// overwrites the earlier entry.
					String year = CommonUtils.optString(yearObj, "year").trim();
					List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
					JSONArray children = yearObj.optJSONArray("children");
					// A missing children array gives that year an empty model list.
					for (int j = 0; children != null && j < children.length(); j++) {
						JSONObject car = children.getJSONObject(j);
						Map<String, String> map = new HashMap<String, String>();
						map.put("id", CommonUtils.optString(car, "id"));
						map.put("name", CommonUtils.optString(car, "name"));
						map.put("price", CommonUtils.optString(car, "price"));
						rows.add(map);
					}
					Map<String, List<Map<String, String>>> yearMap = new HashMap<String, List<Map<String, String>>>();
					yearMap.put("children", rows);
					activity.basePriceCarDataMapAll.put(year, yearMap);
					tabs[i].setText(year);
					tabs[i].setVisibility(View.VISIBLE);
				}
				// Unchecking first makes the check below a change even when the layout pre-checks
				// tab 1, so the group's listener shows that year's models.
				activity.tabBtn1.setChecked(false);
				activity.tabBtn1.setChecked(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public AdapterUtils.AdapterHandler adapterhandler = new AdapterUtils.AdapterHandler() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent, List<Map<String, String>> dataList,
							LayoutInflater mInflater, Activity act) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_seek_row, null);
			}
			final Map<String, String> map = dataList.get(position);
			final String carId = map.get("id");
			((TextView) convertView.findViewById(R.id.titleV)).setText(map.get("name"));
			((TextView) convertView.findViewById(R.id.textV)).setText("厂商指导价：" + map.get("price"));
			((TextView) convertView.findViewById(R.id.subTextV)).setText(
					activity.dealersLen == null ? "" : "可询价经销商 " + activity.dealersLen + " 家");
			TextView actionV = (TextView) convertView.findViewById(R.id.actionV);
			actionV.setVisibility(View.VISIBLE);
			// The label follows whether the car is already in the shared inquiry list.
			actionV.setText(T2DataContainer.selectedMaps.containsKey(carId) ? "移出询价单" : "加入询价单");
			actionV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (T2DataContainer.selectedMaps.containsKey(carId)) {
						T2DataContainer.selectedMaps.remove(carId);
						comUtils.showLong("已移出询价单");
					} else {
						Map<String, String> selected = new HashMap<String, String>();
						selected.put("carId", carId);
						selected.put("carName", map.get("name"));
						// The region comes from the static
						// T2ChooseDistributorListUtils.regionCurrent, "" until it is set.
						selected.put("site", T2ChooseDistributorListUtils.regionCurrent);
						selected.put("price", map.get("price"));
						// Defaults keep the format T2BasePriceQueryCarActivity parses: dealers:[]
						// and a count of "0".
						selected.put("dealers", activity.dealerStr == null ? "dealers:[]" : activity.dealerStr);
						selected.put("dealersLen", activity.dealersLen == null ? "0" : activity.dealersLen);
						selected.put("series", activity.cxid);
						selected.put("seriesName", activity.cxName);
						T2DataContainer.selectedMaps.put(carId, selected);
						comUtils.showLong("已加入询价单");
					}
					// Redraws the rows so the action label shows the new state.
					activity.myAdapter.notifyDataSetChanged();
				}
			});
			return convertView;
		}
	};
}
