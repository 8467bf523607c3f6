/*
 * Shows the user's cars in a pull-down list and reloads the whole list from user/car-owners on
 * each resume and each pull refresh. mPullDownView, mListView, myAdapter, dataMapList and
 * QueryStatus are inherited from PullDownActivity. This class sets them up in onCreate and sets
 * QueryStatus before each load, while T2MyCarListUtils supplies both the row handler and the
 * response listener. There is no paging, so onMore only ends the footer's loading state.
 */
package cn.norvotor.T2.myinfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.T2.myinfo.utils.T2MyCarListUtils;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Constant;
import cn.norvotor.utils.adapter.AdapterUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volleyUtils.VolleyUtils1;
import com.core.utils.UserInfo;
import com.solo.pulldown.PullDownActivity;
import com.solo.pulldown.PullDownView;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

/**
 * 我的爱车: the user's cars (user/car-owners). Rows, their default/delete/edit/violation actions
 * and the list messages are T2MyCarListUtils'; "添加" opens T2MyCarDetailActivity to add a car.
 */
public class T2MyCarListActivity extends PullDownActivity implements PullDownView.OnPullDownListener {

	private CommonUtils comUtils;
	private T2MyCarListUtils t2MyCarListUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_t2_mycar_list);

		comUtils = new CommonUtils(this, null);
		t2MyCarListUtils = new T2MyCarListUtils(comUtils, this);

		((TextView) findViewById(R.id.title_tv)).setText("我的爱车");
		findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView right_tv = (TextView) findViewById(R.id.right_tv);
		right_tv.setText("添加");
		right_tv.setVisibility(View.VISIBLE);
		right_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(T2MyCarListActivity.this, T2MyCarDetailActivity.class);
				CommonUtils.putExtra(intent, "pagetype", "add");
				startActivity(intent);
			}
		});

		mPullDownView = (PullDownView) findViewById(R.id.pullDownView);
		mPullDownView.setOnPullDownListener(this);
		mListView = mPullDownView.getListView();
		mListView.setDivider(null);

		// The inherited dataMapList is drawn with the helper's row handler; the helper's listener
		// fills the same list.
		myAdapter = new AdapterUtils(this, dataMapList, t2MyCarListUtils.adapterhandler);
		mListView.setAdapter(myAdapter);

		mPullDownView.enableAutoFetchMore(true, 1);
		mPullDownView.setShowFooter();
		mPullDownView.setShowHeader();
	}

	/**
	 * Loads the whole list; the helper also calls it (QueryStatus 0) after a default or delete.
	 */
	public void executeVolley() {
		// Footer text and the incomplete flag are set before each load; the listener works on them
		// once the reply arrives.
		mPullDownView.notifyDidMore("正在查询，请稍等...");
		mPullDownView.setIsComplete(false);
		Request<String> stringRequestByGet = new StringRequest(Request.Method.GET, VolleyUtils1.getAbsoluteUrl("user/car-owners"),
				t2MyCarListUtils.jsonHandlerCarListByVolley, new VolleyUtils1(comUtils, mPullDownView).errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Adds the current token to the shared string header map just before sending.
				VolleyUtils1.getHeaders4String.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
				return VolleyUtils1.getHeaders4String;
			}
		};
		stringRequestByGet.setShouldCache(false);
		VolleyUtils1.getInstance().add(stringRequestByGet);
	}

	@Override
	public void onRefresh() {
		// Rows are cleared and the adapter notified before the request, so the list shows empty
		// while it reloads.
		mPullDownView.notifyDidMore("");
		dataMapList.clear();
		myAdapter.notifyDataSetChanged();
		// QueryStatus is set before the request, so it is in place when the shared listener runs.
		QueryStatus = Constant.QueryStatues_Refresh;
		executeVolley();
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
		// 从编辑、添加页返回时刷新
		QueryStatus = Constant.QueryStatues_ALL;
		// onResume follows onCreate, so this is also the first load; onCreate itself starts none.
		executeVolley();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
