/*
 * Shows the user's cars in a gallery and, below it, the violations of the selected car. Each
 * resume runs executeVolley, which fetches the car list and then queries the first car. Selecting
 * another car, or pulling to refresh, queries that car's violations. The replies go through
 * ViolationQueryUtils' handlers, and both requests carry the user token in the USER-ACCESS-TOKEN
 * header.
 */
package cn.norvotor.myInfo;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.myInfo.utils.ViolationQueryUtils;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Constant;
import cn.norvotor.utils.adapter.AdapterUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volleyUtils.VolleyUtils1;
import com.core.utils.UserInfo;
import com.solo.pulldown.PullDownActivity;
import com.solo.pulldown.PullDownView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 违章查询: a gallery of the user's reviewed cars with the violation query open, and the
 * violations of the selected car. Parsing, rows and the add-car prompt are ViolationQueryUtils'.
 */
public class ViolationQueryActivity extends PullDownActivity implements PullDownView.OnPullDownListener {

	private CommonUtils comUtils;
	private ViolationQueryUtils violationQueryUtils;

	public TextView right_tv;
	private Gallery gallery;
	public List<Map<String, String>> dataMapListGallery = new ArrayList<Map<String, String>>();
	public AdapterUtils myAdapterGallery;
	/**
	 * Index into dataMapListGallery of the car whose violations are shown.
	 * executeVolley4ViolationQuery reads it, so it must stay below the list size.
	 */
	public int positionGallery = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_violation_query);

		comUtils = new CommonUtils(this, null);
		violationQueryUtils = new ViolationQueryUtils(comUtils, this);

		((TextView) findViewById(R.id.title_tv)).setText("违章查询");
		findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		right_tv = (TextView) findViewById(R.id.right_tv);
		right_tv.setVisibility(View.VISIBLE);

		gallery = (Gallery) findViewById(R.id.carGallery);
		myAdapterGallery = new AdapterUtils(this, dataMapListGallery, violationQueryUtils.adapterhandlerGallery);
		gallery.setAdapter(myAdapterGallery);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Ignores a selection of the position already shown, so one car is not queried
				// twice in a row.
				if (position != positionGallery) {
					positionGallery = position;
					executeVolley4ViolationQuery();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mPullDownView = (PullDownView) findViewById(R.id.pullDownView);
		mPullDownView.setOnPullDownListener(this);
		mListView = mPullDownView.getListView();

		myAdapter = new AdapterUtils(this, dataMapList, violationQueryUtils.adapterhandler);
		mListView.setAdapter(myAdapter);

		mPullDownView.enableAutoFetchMore(true, 1);
		mPullDownView.setShowFooter();
		mPullDownView.setShowHeader();
	}

	/**
	 * 我的车辆 (user/car-owners), then the violations of the first car.
	 */
	public void executeVolley() {
		mPullDownView.notifyDidMore("正在查询，请稍等...");
		mPullDownView.setIsComplete(false);
		Request<String> stringRequestByGet = new StringRequest(Request.Method.GET, VolleyUtils1.getAbsoluteUrl("user/car-owners"),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						violationQueryUtils.jsonHandlerByVolley4mycarlist.onResponse(response);
						dataMapList.clear();
						myAdapter.notifyDataSetChanged();
						// Reset before setSelection(0), so the listener sees the same position and
						// does not query; the call below makes the one query for the first car.
						// With no cars nothing is queried and the rows stay empty.
						positionGallery = 0;
						if (dataMapListGallery.size() > 0) {
							gallery.setSelection(0);
							executeVolley4ViolationQuery();
						}
					}
				}, new VolleyUtils1(comUtils, mPullDownView).errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Puts the current token into the shared header map on each request, so a token
				// set after login is sent.
				VolleyUtils1.getHeaders4String.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
				return VolleyUtils1.getHeaders4String;
			}
		};
		// Volley keeps no cached copy, so each load asks the server again.
		stringRequestByGet.setShouldCache(false);
		VolleyUtils1.getInstance().add(stringRequestByGet);
	}

	/**
	 * 查询选中车辆的违章 (user/violations?id=)
	 */
	public void executeVolley4ViolationQuery() {
		// 行只属于当前选中的车辆，查询被拒时也不留上一辆车的违章
		dataMapList.clear();
		myAdapter.notifyDataSetChanged();
		mPullDownView.notifyDidMore("正在查询，请稍等...");
		// For example, a selected car with id 7 gives user/violations?id=7; the reply goes to the
		// helper's violation handler.
		String url = "user/violations?id=" + dataMapListGallery.get(positionGallery).get("id");
		Request<String> stringRequestByGet = new StringRequest(Request.Method.GET, VolleyUtils1.getAbsoluteUrl(url),
				violationQueryUtils.jsonHandlerByVolley4ViolationQuery, new VolleyUtils1(comUtils, mPullDownView).errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				VolleyUtils1.getHeaders4String.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
				return VolleyUtils1.getHeaders4String;
			}
		};
		stringRequestByGet.setShouldCache(false);
		VolleyUtils1.getInstance().add(stringRequestByGet);
	}

	@Override
	public void onRefresh() {
		mPullDownView.notifyDidMore("");
		QueryStatus = Constant.QueryStatues_Refresh;
		// Refreshes the selected car if it is still in the list; otherwise, for example with no
		// cars loaded, reloads the car list.
		if (dataMapListGallery.size() > positionGallery) {
			executeVolley4ViolationQuery();
		} else {
			executeVolley();
		}
	}

	@Override
	public void onMore() {
		// 没有分页
		comUtils.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullDownView.RefreshComplete();
				mPullDownView.notifyDidMore("");
			}
		}, 500);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// 添加爱车后返回时重新加载
		QueryStatus = Constant.QueryStatues_ALL;
		executeVolley();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
