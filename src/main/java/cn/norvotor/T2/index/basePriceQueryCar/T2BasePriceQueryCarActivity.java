/*
 * Keeps the inquiry list view in step with the shared T2DataContainer.selectedMaps: refreshList
 * copies the map's values into dataMapList on each resume and after each change. A row's delete
 * action removes its car from the shared map. Sending builds one JSON body from every selected car
 * and clears the shared map only after the server replies with success.
 */
package cn.norvotor.T2.index.basePriceQueryCar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.T2.index.basePriceQueryCar.utils.T2DataContainer;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.adapter.AdapterUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volleyUtils.VolleyUtils1;
import com.core.utils.UserInfo;
import com.utils.MyActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 询价单 (type "1" or no extras): the models in T2DataContainer.selectedMaps with their dealer
 * counts; remove one, add more (T2ChooseCarActivity), send the inquiry (POST user/inquiry, login
 * first). The list empties once the server has it.
 */
public class T2BasePriceQueryCarActivity extends MyActivity {

	private CommonUtils comUtils;
	/**
	 * The same list object is handed to the adapter, so refreshList must clear and refill it
	 * rather than replace it.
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
		((TextView) findViewById(R.id.title_tv)).setText("询价单");
		TextView right = (TextView) findViewById(R.id.right_tv);
		right.setVisibility(View.VISIBLE);
		right.setText("添加车型");
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getBaseContext(), T2ChooseCarActivity.class));
			}
		});
		emptyTV = (TextView) findViewById(R.id.emptyTV);
		emptyTV.setText("询价单是空的，点右上角“添加车型”");
		TextView sendBtn = (TextView) findViewById(R.id.bottomBtn);
		sendBtn.setVisibility(View.VISIBLE);
		sendBtn.setText("发送询价");
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				executeVolley4Inquiry();
			}
		});

		ListView listView = (ListView) findViewById(R.id.listView);
		myAdapter = new AdapterUtils(this, dataMapList, adapterhandler);
		listView.setAdapter(myAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on resume picks up models added on other screens while this one was paused.
		refreshList();
	}

	private void refreshList() {
		dataMapList.clear();
		// Rows follow the iteration order of selectedMaps, not the order the cars were added in.
		dataMapList.addAll(T2DataContainer.selectedMaps.values());
		myAdapter.notifyDataSetChanged();
		// The hint is shown only when no car is selected.
		emptyTV.setVisibility(dataMapList.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * POST user/inquiry {cars:[{carId, carName, dealers:[dealer ids]}]} -> {message}.
	 */
	private void executeVolley4Inquiry() {
		// An empty list sends nothing and only shows a hint.
		if (T2DataContainer.selectedMaps.isEmpty()) {
			comUtils.showLong("请先添加车型");
			return;
		}
		// When the login check fails, nothing is sent and the list stays as it is.
		if (!CommonUtils.isLoginSuccess(this)) {
			return;
		}
		try {
			JSONArray cars = new JSONArray();
			for (Map<String, String> map : T2DataContainer.selectedMaps.values()) {
				JSONObject car = new JSONObject();
				car.put("carId", map.get("carId"));
				car.put("carName", map.get("carName"));
				// "dealers" holds a text fragment such as dealers:[] (the default put by
				// T2CarListDetailUtils); wrapped in braces it parses as an object whose "dealers"
				// array goes into the body, here an empty one.
				car.put("dealers", new JSONObject("{" + map.get("dealers") + "}").optJSONArray("dealers"));
				cars.put(car);
			}
			JSONObject body = new JSONObject();
			body.put("cars", cars);
			Log.d("inquiry", body.toString());
			// The dialog is closed in the success listener below.
			comUtils.waitingDialogShow();
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
					VolleyUtils1.getAbsoluteUrl("user/inquiry"), body, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					comUtils.waitingDialogClose();
					comUtils.showLong(CommonUtils.optString(response, "message"));
					// The shared list is cleared only on success, so after an error the same cars
					// can be sent again.
					T2DataContainer.selectedMaps.clear();
					refreshList();
				}
			}, new VolleyUtils1(comUtils, null).errorListener) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					VolleyUtils1.getHeaders4Json.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
					return VolleyUtils1.getHeaders4Json;
				}
			};
			request.setShouldCache(false);
			VolleyUtils1.getInstance().add(request);
		} catch (Exception e) {
			// A JSON error while building the body is only printed; the list is left as it was.
			e.printStackTrace();
		}
	}

	private AdapterUtils.AdapterHandler adapterhandler = new AdapterUtils.AdapterHandler() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent, List<Map<String, String>> dataList,
							LayoutInflater mInflater, Activity act) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_seek_row, null);
			}
			final Map<String, String> map = dataList.get(position);
			((TextView) convertView.findViewById(R.id.titleV)).setText(map.get("seriesName") + " " + map.get("carName"));
			((TextView) convertView.findViewById(R.id.textV)).setText("厂商指导价：" + map.get("price"));
			((TextView) convertView.findViewById(R.id.subTextV)).setText("询价经销商 " + map.get("dealersLen") + " 家");
			TextView actionV = (TextView) convertView.findViewById(R.id.actionV);
			actionV.setVisibility(View.VISIBLE);
			actionV.setText("删除");
			actionV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The key is the carId under which T2CarListDetailUtils stored the car, so
					// this removes the whole row.
					T2DataContainer.selectedMaps.remove(map.get("carId"));
					refreshList();
				}
			});
			return convertView;
		}
	};
}
