package com.solo.pulldown;

import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.norvotor.utils.Constant;

import com.utils.MyActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Base of the list screens that use a PullDownView. The screen's utils class parses a reply and
 * sends the rows through mUIHandler: what 0 (first load) and 1 (refresh) replace the shown rows,
 * what 2 (more) appends them. The rows are copied, since the senders reuse their list.
 */
public class PullDownActivity extends MyActivity {

	public PullDownView mPullDownView;
	public ListView mListView;
	public BaseAdapter myAdapter;
	public List<Map<String, String>> dataMapList = new ArrayList<Map<String, String>>();

	/** Last page the server reported (pages.current); the next request asks for pageNo + 1. */
	public int pageNo = 0;
	public int pageCount = 0;
	public boolean hasNextPage = false;
	/** Footer text prepared by the utils class for the page just parsed. */
	public String notifyDidMoreText = "";
	/** 0 first load, 1 more, 2 refresh (Constant.QueryStatues_*). */
	public int QueryStatus = Constant.QueryStatues_ALL;

	/** Form data for the old form API, rebuilt by initCondition. */
	public Properties pdata = new Properties();

	/**
	 * 年款 -> {"children": 车型 rows}, filled from open/cars by T2CarListDetailUtils and read by
	 * T2CarListDetailActivity.getMapList.
	 */
	public Map<String, Map<String, List<Map<String, String>>>> basePriceCarDataMapAll = new LinkedHashMap<String, Map<String, List<Map<String, String>>>>();

	public Handler mUIHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			List<Map<String, String>> rows = (List<Map<String, String>>) msg.obj;
			switch (msg.what) {
				case 0: // 第一次加载
				case 1: // 下拉刷新
					dataMapList.clear();
					if (rows != null) {
						dataMapList.addAll(rows);
					}
					break;
				case 2: // 加载更多
					if (rows != null) {
						dataMapList.addAll(rows);
					}
					break;
				default:
					return;
			}
			if (myAdapter != null) {
				myAdapter.notifyDataSetChanged();
			}
		}
	};

	public void initCondition() {
		pdata = new Properties();
	}
}
