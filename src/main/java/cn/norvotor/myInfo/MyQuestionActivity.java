/*
 * Shows the user's consultations in two tabs, questions asked and questions answered, as a pulled
 * and paged list. Each tab swaps the request method, the reply handler and the row adapter, while
 * the row list and page counter inherited from PullDownActivity serve both tabs. executeQuery
 * posts uid, pageSize and the next page number to the current method, and the current tab's
 * handler receives the reply. Tapping a row opens that question's page in the web bridge.
 */
package cn.norvotor.myInfo;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.myInfo.utils.MyQuestionAnswerUtils;
import cn.norvotor.myInfo.utils.MyQuestionAskUtils;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Constant;
import cn.norvotor.utils.adapter.AdapterUtils;
import cn.norvotor.utils.httpclient.HttpClientUtils;

import com.core.utils.UserInfo;
import com.solo.pulldown.PullDownActivity;
import com.solo.pulldown.PullDownView;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

/**
 * 我的咨询: two tabs, my questions (method=myQuestionAsk, MyQuestionAskUtils) and my answers
 * (method=myQuestionAnswer, MyQuestionAnswerUtils), paged through the old form API with uid,
 * pageNo and pageSize. A row opens its question page.
 */
public class MyQuestionActivity extends PullDownActivity implements
		PullDownView.OnPullDownListener, AdapterView.OnItemClickListener,
		View.OnClickListener {

	/**
	 * Made once in onCreate and handed to both tab helpers, so they use this screen's toasts,
	 * dialogs and main-thread handler.
	 */
	private CommonUtils comUtils;

	private MyQuestionAskUtils myQuestionAskUtils;
	private MyQuestionAnswerUtils myQuestionAnswerUtils;

	/**
	 * The current request method; showTab sets it before any request is made.
	 */
	private String URL = "method=myQuestionAsk";
	/**
	 * The current tab's reply handler, passed to every post from executeQuery.
	 */
	private HttpClientUtils.JsonResultHandler jsonResultHandler;

	private TextView tv0, tv1;
	private ImageView iv0, iv1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myquestion);

		comUtils = new CommonUtils(this, null);
		myQuestionAskUtils = new MyQuestionAskUtils(comUtils, this);
		myQuestionAnswerUtils = new MyQuestionAnswerUtils(comUtils, this);

		((TextView) findViewById(R.id.title_tv)).setText("我的咨询");
		findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tv0 = (TextView) findViewById(R.id.tv0);
		tv1 = (TextView) findViewById(R.id.tv1);
		iv0 = (ImageView) findViewById(R.id.iv0);
		iv1 = (ImageView) findViewById(R.id.iv1);
		tv0.setOnClickListener(this);
		tv1.setOnClickListener(this);

		mPullDownView = (PullDownView) findViewById(R.id.pullDownView);
		mPullDownView.setOnPullDownListener(this);
		mListView = mPullDownView.getListView();
		mListView.setOnItemClickListener(this);

		mPullDownView.enableAutoFetchMore(true, 1);
		mPullDownView.setShowFooter();
		mPullDownView.setShowHeader();

		showTab(0);
	}

	/**
	 * Chooses the tab's method, helper and rows (setAdapter drops the other tab's row views), then
	 * loads its first page.
	 */
	private void showTab(int tab) {
		// The chosen tab turns red and shows its underline image; the other turns black and its
		// image is hidden but still keeps its space.
		tv0.setTextColor(getResources().getColor(tab == 0 ? R.color.red : R.color.black));
		iv0.setVisibility(tab == 0 ? View.VISIBLE : View.INVISIBLE);
		tv1.setTextColor(getResources().getColor(tab == 1 ? R.color.red : R.color.black));
		iv1.setVisibility(tab == 1 ? View.VISIBLE : View.INVISIBLE);

		if (tab == 0) {
			URL = "method=myQuestionAsk";
			jsonResultHandler = myQuestionAskUtils.jsonResultHandler;
			myAdapter = new AdapterUtils(this, dataMapList, myQuestionAskUtils.adapterhandler);
		} else {
			URL = "method=myQuestionAnswer";
			jsonResultHandler = myQuestionAnswerUtils.jsonResultHandler;
			myAdapter = new AdapterUtils(this, dataMapList, myQuestionAnswerUtils.adapterhandler);
		}
		// The new adapter wraps the same list, so clearing it empties the rows before the first
		// page arrives. Tapping the tab already shown reloads it from page one.
		dataMapList.clear();
		mListView.setAdapter(myAdapter);

		// 第一次加载：助手把第一页也当作“更多”追加，所以先清空
		pageNo = 0;
		hasNextPage = false;
		QueryStatus = Constant.QueryStatues_ALL;
		executeQuery();
	}

	@Override
	public void initCondition() {
		super.initCondition();

		// Runs after the base setup on every query, so uid and a page size of 10 go with each
		// request.
		pdata.setProperty("uid", UserInfo.uid);
		pdata.setProperty("pageSize", "10");
	}

	/**
	 * Asks for page pageNo + 1 of the current tab.
	 */
	public void executeQuery() {
		mPullDownView.notifyDidMore("正在查询，请稍等...");
		mPullDownView.setIsComplete(false);

		// initCondition runs first so pageNo is set after it: with pageNo 0 the request asks for
		// page 1, with pageNo 2 for page 3.
		initCondition();
		pdata.setProperty("pageNo", String.valueOf(pageNo + 1));
		HttpClientUtils.post(URL, pdata, comUtils, false, jsonResultHandler);
	}

	@Override
	public void onRefresh() {
		mPullDownView.notifyDidMore("");
		dataMapList.clear();
		myAdapter.notifyDataSetChanged();
		pageNo = 0;
		QueryStatus = Constant.QueryStatues_Refresh;
		executeQuery();
	}

	@Override
	public void onMore() {
		if (hasNextPage) {
			QueryStatus = Constant.QueryStatues_More;
			executeQuery();
		} else {
			// With nothing more to load, the pull ends after 500 ms and the footer shows
			// notifyDidMoreText, without any request.
			comUtils.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mPullDownView.RefreshComplete();
					mPullDownView.notifyDidMore(notifyDidMoreText);
				}
			}, 500);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the list header.
		int index = position - 1;
		// Taps outside the data rows do nothing; for example, position 3 is row 2.
		if (index < 0 || index >= dataMapList.size()) {
			return;
		}
		Map<String, String> map = dataMapList.get(index);
		// 提问有 url，回答只有 qid
		String url = map.get("url");
		if (url == null || url.equals("")) {
			// For example, qid 42 gives the relative page ya/question/detail?qid=42.
			url = "ya/question/detail?qid=" + map.get("qid");
		}
		comUtils.openWebBridge(url, "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv0:
			showTab(0);
			break;
		case R.id.tv1:
			showTab(1);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session tracking for this screen, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
