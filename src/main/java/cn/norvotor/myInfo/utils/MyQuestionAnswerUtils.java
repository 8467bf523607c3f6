/*
 * Loads and shows the user's question-and-answer list for a PullDownActivity. jsonResultHandler
 * receives paged results and stores the current page, page count and hasNextPage in the activity.
 * It parses the "data" array into maps and sends them to the activity's mUIHandler, and
 * adapterhandler then draws each map as a row with title, answer, section and date. The short
 * success overload and failureLoad only show the response comment and end the refresh.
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

public class MyQuestionAnswerUtils {
	
	private CommonUtils comUtils;
	 
	private PullDownActivity activity;
	 
	public MyQuestionAnswerUtils(CommonUtils comUtils, PullDownActivity activity) { 
		this.comUtils = comUtils;
		this.activity = activity;
	} 
	private final class ViewHold{ 
		public TextView titleV;  
		public TextView acontentV;
		public TextView classV; 
		public TextView dateV; 
	} 

	public HttpClientUtils.JsonResultHandler jsonResultHandler = new HttpClientUtils.JsonResultHandler(){
		// Shared across calls: cleared at the start of each accepted page and sent as the same
		// instance in every message.
		private List<Map<String, String>> dataListCurrentPage = new ArrayList<Map<String, String>>();
		@Override
		public void success(JSONObject jsonObj, int responseCode, String responseComment, int addPoint) {
			
			activity.mPullDownView.notifyDidMore(responseComment);
			activity.mPullDownView.RefreshComplete();
		}

		@Override
		public void success(JSONObject jsonObj, int responseCode, String responseComment, int pageNo,
				int pageSize, int pageCount, int total, boolean hasNextPage, String result) {
			try {
				// Codes -1 and 0 both stop here after showing responseComment. This leaves the
				// activity's page fields unchanged and skips the page text shown at the end of the
				// method.
				if(responseCode == -1){
					activity.mPullDownView.notifyDidMore(responseComment);
					activity.mPullDownView.RefreshComplete();
					return;
				}
				if(responseCode == 0){
					activity.mPullDownView.notifyDidMore(responseComment);
					activity.mPullDownView.RefreshComplete();
					return;
				}

				activity.pageNo = pageNo;
				activity.hasNextPage = hasNextPage;
				activity.pageCount = pageCount;
				 
				
				
				// Cleared only after the code checks, so a rejected response leaves the previous
				// rows in the list.
				dataListCurrentPage.clear();
				
				JSONArray jsonArray = jsonObj.optJSONArray("data");
				if(jsonArray != null){

					for(int i = 0; i < jsonArray.length(); i++){ 
						JSONObject jsonObjTmp = jsonArray.getJSONObject(i);
					    
					    Map<String,String> map = new HashMap<String,String>();
					    map.put("qid", CommonUtils.optString(jsonObjTmp,"qid")); 
					    map.put("qname", CommonUtils.optString(jsonObjTmp,"qname")); 
					    map.put("title", CommonUtils.optString(jsonObjTmp,"title")); 
					    map.put("acontent", CommonUtils.optString(jsonObjTmp,"acontent")); 
					    map.put("date", CommonUtils.optString(jsonObjTmp,"date"));  
					    map.put("adate", CommonUtils.optString(jsonObjTmp,"adate"));  
					    map.put("num", CommonUtils.optString(jsonObjTmp,"num"));  
					    map.put("class", CommonUtils.optString(jsonObjTmp,"class"));  
					    dataListCurrentPage.add(map);
					}
				} 
				
				
				
				int pageNoShow = (activity.pageNo + 1) > activity.pageCount ? activity.pageCount : (activity.pageNo);
					
					if(!activity.hasNextPage){
						activity.notifyDidMoreText = "已经到结尾了 [第"+pageNoShow+"页/共"+activity.pageCount+"页]";
					}
					else{

						activity.notifyDidMoreText = "显示更多信息 [第"+pageNoShow+"页/共"+activity.pageCount+"页]";
					}

				 
				
				// QueryStatues_ALL and QueryStatues_More both send code 2, so a full query reaches
				// the handler like a further page; only QueryStatues_Refresh sends 1 and ends the
				// refresh.
				switch (activity.QueryStatus) {
				case Constant.QueryStatues_ALL:
				case Constant.QueryStatues_More:
				{
					Message msg =  activity.mUIHandler.obtainMessage(2); 
					msg.obj = dataListCurrentPage;
					msg.sendToTarget();	
					break;
				}
				case Constant.QueryStatues_Refresh: 
				{
					Message msg =  activity.mUIHandler.obtainMessage(1); 
					msg.obj = dataListCurrentPage;
					msg.sendToTarget();	
					
					activity.mPullDownView.RefreshComplete();
					break;
				}
				default:
					break;
				}
				
 
			} catch (Exception e) {
				// The refresh ends here on failure; on the ALL and More paths nothing in this
				// method calls RefreshComplete.
				activity.mPullDownView.RefreshComplete();
				e.printStackTrace();
			}
			 
			// Same clamping as above: pageNo 4 with pageCount 4 shows 4, and pageNo 6 with
			// pageCount 4 also shows 4. This runs after a caught exception too, with the page
			// fields as they stood.
			int pageNoShow = (activity.pageNo + 1) > activity.pageCount ? activity.pageCount : (activity.pageNo);
			
				if(!activity.hasNextPage){
					activity.mPullDownView.notifyDidMore("已经到结尾了 [第"+pageNoShow+"页/共"+activity.pageCount+"页]");
				}
				else{

					activity.mPullDownView.notifyDidMore("显示更多信息 [第"+pageNoShow+"页/共"+activity.pageCount+"页]");
				}

			 
		}

		@Override
		public void failureLoad(int responseCode, String responseComment) {
			activity.mPullDownView.notifyDidMore(responseComment);
			activity.mPullDownView.RefreshComplete();
			 
		}
		 
		
	};

	

	public AdapterUtils.AdapterHandler adapterhandler= new AdapterUtils.AdapterHandler(){

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent, List<Map<String, String>> dataList, LayoutInflater mInflater,Activity act) {
			final ViewHold holder ;
			try {
				if(convertView == null){
					holder = new ViewHold();
					convertView = mInflater.inflate(R.layout.activity_myquestion_answer_item, null); 
					holder.titleV = (TextView)convertView.findViewById(R.id.titleV);  
					holder.acontentV = (TextView)convertView.findViewById(R.id.acontentV);  
					holder.classV = (TextView)convertView.findViewById(R.id.classV); 
					holder.dateV = (TextView)convertView.findViewById(R.id.dateV); 


					convertView.setTag(holder);
				}
				else{
					holder = (ViewHold)convertView.getTag();
				}

				final Map<String,String> map = dataList.get(position); 

				holder.titleV.setText(map.get("title"));
				
				holder.acontentV.setText(map.get("acontent"));

				holder.classV.setText("所属板块："+map.get("class"));
				// Keeps the first 10 characters of "date". A shorter value throws, and the catch
				// returns the row with title, answer and section already set.
				holder.dateV.setText(map.get("date").substring(0, 10)); 
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
	};

}
