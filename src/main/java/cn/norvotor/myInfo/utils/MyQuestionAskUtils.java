/*
 * Turns a paged JSON response of the user's asked questions into a list of string maps, and binds
 * those maps into list rows. The result handler reads and writes the paging fields of the
 * PullDownActivity passed in (pageNo, hasNextPage, pageCount and notifyDidMoreText). It picks the
 * UI handler message from QueryStatus, so that field must be set before the request. getView
 * renders one map per row and reuses row views through a ViewHold tag.
 */
package cn.norvotor.myInfo.utils;

import android.app.Activity;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Constant;
import cn.norvotor.utils.adapter.AdapterUtils;
import cn.norvotor.utils.httpclient.HttpClientUtils;

import com.solo.pulldown.PullDownActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyQuestionAskUtils {

	private CommonUtils comUtils;
	private PullDownActivity activity;

	public MyQuestionAskUtils(CommonUtils comUtils, PullDownActivity activity) {
		this.comUtils = comUtils;
		this.activity = activity;
	}

	public HttpClientUtils.JsonResultHandler jsonResultHandler = new HttpClientUtils.JsonResultHandler() {

		// One list instance serves every response. It is cleared before each page is parsed, and
		// the same object is sent in the message, so its contents change when the next page
		// arrives.
		private List<Map<String, String>> dataListCurrentPage = new ArrayList<Map<String, String>>();

		@Override
		public void success(JSONObject jsonObj, int responseCode,
				String responseComment, int pageNo, int pageSize,
				int pageCount, int total, boolean hasNextPage,
				String resultStatus) {

			try {
				// Codes -1 and 0 both stop here: the server's comment goes to the footer and the
				// refresh ends. Neither the paging fields nor the UI handler are touched.
				if (responseCode == -1) {
					activity.mPullDownView
							.notifyDidMore(responseComment);
					activity.mPullDownView.RefreshComplete();
					return;
				}
				if (responseCode == 0) {
					activity.mPullDownView
							.notifyDidMore(responseComment);
					activity.mPullDownView.RefreshComplete();
					return;
				}
				activity.pageNo = pageNo;
				activity.hasNextPage = hasNextPage;
				activity.pageCount = pageCount;
				dataListCurrentPage.clear();
				// A missing or non-array data key gives null, which carries an empty page through
				// the rest of the method.
				JSONArray jsonArray = jsonObj.optJSONArray("data");
				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObjTmp = jsonArray.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();

						map.put("qid", CommonUtils.optString(jsonObjTmp, "qid"));
	                    map.put("title", CommonUtils.optString(jsonObjTmp, "title"));
	                    map.put("cat", CommonUtils.optString(jsonObjTmp, "cat"));
	                    map.put("qname", CommonUtils.optString(jsonObjTmp, "qname"));
	                    map.put("acontent", CommonUtils.optString(jsonObjTmp, "acontent"));
	                    map.put("create_time", CommonUtils.optString(jsonObjTmp, "create_time"));
	                    map.put("reply_num", CommonUtils.optString(jsonObjTmp, "reply_num"));
	                    map.put("class", CommonUtils.optString(jsonObjTmp, "class"));
	                    map.put("date", CommonUtils.optString(jsonObjTmp, "date"));
	                    map.put("url", CommonUtils.optString(jsonObjTmp, "url"));

						dataListCurrentPage.add(map);
					}
				}

				// This yields the smaller of pageNo and pageCount: page 2 of 3 shows 2, and page 4
				// of 3 shows 3.
				int pageNoShow = (activity.pageNo + 1) > activity.pageCount ? activity.pageCount
						: activity.pageNo;
				if (!activity.hasNextPage) {
					activity.notifyDidMoreText = "已经到结尾了 [第"
							+ pageNoShow + "页/共" + activity.pageCount
							+ "页]";
				} else {
					activity.notifyDidMoreText = "显示更多信息 [第"
							+ pageNoShow + "页/共" + activity.pageCount
							+ "页]";
				}

				// All and More send code 2. Refresh sends code 1 and also ends the refresh. Any
				// other status sends nothing, though the paging fields are already updated.
				switch (activity.QueryStatus) {
				case Constant.QueryStatues_ALL:
				case Constant.QueryStatues_More:
					Message msg = activity.mUIHandler
							.obtainMessage(2);
					msg.obj = dataListCurrentPage;
					msg.sendToTarget();
					break;
				case Constant.QueryStatues_Refresh:
					Message refreshMsg = activity.mUIHandler
							.obtainMessage(1);
					refreshMsg.obj = dataListCurrentPage;
					refreshMsg.sendToTarget();
					activity.mPullDownView.RefreshComplete();
					break;
				}

			} catch (Exception e) {
				// A parse error drops the page and ends the refresh. The footer text below is
				// still built from whatever paging fields the activity holds.
				activity.mPullDownView.RefreshComplete();
				e.printStackTrace();
			}
			// Runs on every path that did not return above, including after an exception, and
			// writes the same end-of-list or show-more text straight into the footer.
			int pageNoShow = (activity.pageNo + 1) > activity.pageCount ? activity.pageCount
					: activity.pageNo;
			if (!activity.hasNextPage) {		
				activity.mPullDownView.notifyDidMore(
						"已经到结尾了 [第"
								+ pageNoShow + "页/共" + activity.pageCount + "页]");
			} else {
				activity.mPullDownView.notifyDidMore(
						"显示更多信息 [第"
								+ pageNoShow + "页/共" + activity.pageCount + "页]");
			}
		}

		// Ignores the JSON and addPoint, and behaves like failureLoad.
		public void success(JSONObject jsonObj, int responseCode,
				String responseComment, int addPoint) {
			activity.mPullDownView.notifyDidMore(responseComment);
			activity.mPullDownView.RefreshComplete();
		}

		public void failureLoad(int responseCode, String responseComment) {
			
			activity.mPullDownView.notifyDidMore(responseComment);
			activity.mPullDownView.RefreshComplete();
		}

	};

	private final class ViewHold {
		public TextView 
		         reply_numV,
		         titleV,
		         classV,
		         dateV;
	}

	public AdapterUtils.AdapterHandler adapterhandler = new AdapterUtils.AdapterHandler() {

		public View getView(int position, View convertView, ViewGroup parent,
				List<Map<String, String>> dataList,
				LayoutInflater mInflater, Activity act) {
			try {
				ViewHold holder = null;
				if (convertView == null) {
					holder = new ViewHold();
					convertView = mInflater.inflate(R.layout.activity_myquestion_ask_item, null);
					
					holder.reply_numV = (TextView) convertView.findViewById(R.id.reply_numV);
					holder.titleV = (TextView) convertView.findViewById(R.id.titleV);
					holder.classV = (TextView) convertView.findViewById(R.id.classV);
					holder.dateV = (TextView) convertView.findViewById(R.id.dateV);

					convertView.setTag(holder);
				} else {
					holder = (ViewHold) convertView.getTag();
				}
				Map<String, String> map = dataList.get(position);
				
				// reply_num must parse as an integer, or the catch leaves this row's views showing
				// their previous text. 0 shows the unanswered label; 3 shows the answer label with
				// 3.
				int numInt = Integer.parseInt(map.get("reply_num"));
				String numStr;
				if(numInt== 0){
					numStr = "未回答";
				}else{
					numStr = "回答:" + numInt;
				}
				holder.reply_numV.setText(numStr);
				holder.titleV.setText(map.get("title"));
				holder.classV.setText("所属板块："+map.get("class"));
				
				// Keeps the first ten characters of date. A shorter value throws after the other
				// fields are set, so only the date view keeps its old text.
				holder.dateV.setText(map.get("date").substring(0, 10));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	};
}
