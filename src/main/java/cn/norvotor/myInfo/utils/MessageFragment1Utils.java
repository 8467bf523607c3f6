/*
 * Fetches and shows paged messages for MessageFragment1, and deletes single messages.
 * jsonHandlerByVolley parses a page response and writes the current page, page count and
 * hasNextPage into the fragment. It then hands the parsed rows to the fragment's mUIHandler with a
 * message code chosen by its QueryStatus, and adapterhandler draws each row from those maps.
 * executeVolleyDeleteMsg sends a delete request and, on success, afterDeleteRefresh drops the row
 * from the fragment's list. jsonHandlerByVolley, executeVolleyDeleteMsg and afterDeleteRefresh
 * read fragment1, which only the constructor taking a MessageFragment1 sets.
 */
package cn.norvotor.myInfo.utils;

import android.app.Activity;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.myInfo.MessageActivity;
import cn.norvotor.myInfo.MessageFragment1;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Constant;
import cn.norvotor.utils.adapter.AdapterUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volleyUtils.VolleyUtils1;
import com.core.utils.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageFragment1Utils { 
	private CommonUtils comUtils;
	private MessageActivity activity;
	private MessageFragment1 fragment1;
	

	public MessageFragment1Utils(CommonUtils comUtils, MessageActivity act){
		this.comUtils = comUtils;
		this.activity = act;
	}
	public MessageFragment1Utils(CommonUtils comUtils, MessageFragment1 fragment1){
		this.comUtils = comUtils;
		this.fragment1 = fragment1;
	}  
 
	 

	public Response.Listener<String> jsonHandlerByVolley = new Response.Listener<String>(){
		// One list is reused for every response: it is cleared at the start of each one and the
		// same instance goes out in every message, so a later response empties what an earlier
		// message carried.
		private List<Map<String, String>> dataListCurrentPage = new ArrayList<Map<String, String>>();
		@Override
		public void onResponse(String response) {
			try {
				Log.d("-----b", response);
				dataListCurrentPage.clear();
				
				JSONObject jsonObjectIn = new JSONObject(response);
				// A response without a "pages" object throws here. The catch leaves the fragment's
				// page fields at their old values, and the code after the finally still builds its
				// text from them.
				int pageNo = jsonObjectIn.optJSONObject("pages").optInt("current");
				int pageCount = jsonObjectIn.optJSONObject("pages").optInt("total");
         
				
				// For example, current 2 of total 3 gives true, and 3 of 3 gives false.
				boolean hasNextPage = pageNo < pageCount ? true : false;
				
				fragment1.pageNo = pageNo;
				fragment1.hasNextPage = hasNextPage;
				fragment1.pageCount = pageCount;
				
				 
				 
				JSONArray jsonArrayItems = jsonObjectIn.optJSONArray("items");
				if(jsonArrayItems != null){

					for(int i = 0; i < jsonArrayItems.length(); i++){ 
						JSONObject jsonObjTmp = jsonArrayItems.getJSONObject(i);
					    
					    Map<String,String> map = new HashMap<String,String>();
					    map.put("id", CommonUtils.optString(jsonObjTmp,"id")); 
					    map.put("time", CommonUtils.optString(jsonObjTmp,"time")); 
					    map.put("message", CommonUtils.optString(jsonObjTmp,"message")); 
					    map.put("type", CommonUtils.optString(jsonObjTmp,"type")); 
					    map.put("typeText", CommonUtils.optString(jsonObjTmp,"typeText")); 
					    map.put("typeImage", CommonUtils.optString(jsonObjTmp,"typeImage")); 
					    map.put("read", CommonUtils.optString(jsonObjTmp,"read"));  
					    
					    // An item without an "extras" object gets empty extras.
					    map.put("extras_act", CommonUtils.optString(jsonObjTmp.optJSONObject("extras"), "act"));  
					    map.put("extras_page", CommonUtils.optString(jsonObjTmp.optJSONObject("extras"), "page"));  
					    map.put("extras_params", CommonUtils.optString(jsonObjTmp.optJSONObject("extras"), "params"));  
					    map.put("extras_image", CommonUtils.optString(jsonObjTmp.optJSONObject("extras"), "image"));
					    dataListCurrentPage.add(map);
					}
				}
				
				
				
				// The result is the smaller of pageNo and pageCount: 2 of 5 shows 2, while 5 of 3
				// shows 3.
				int pageNoShow = (fragment1.pageNo + 1) > fragment1.pageCount ? fragment1.pageCount : (fragment1.pageNo);
					
					if(!fragment1.hasNextPage){
						fragment1.notifyDidMoreText = "已经到结尾了 [第"+pageNoShow+"页/共"+fragment1.pageCount+"页]";
					}
					else{

						fragment1.notifyDidMoreText = "显示更多信息 [第"+pageNoShow+"页/共"+fragment1.pageCount+"页]";
					}

				// The code sent to mUIHandler depends on the query: 0 for QueryStatues_ALL, 2 for
				// QueryStatues_More and 1 for QueryStatues_Refresh. Any other status sends no
				// rows.
				switch (fragment1.QueryStatus) {
				case Constant.QueryStatues_ALL:
				{
					Message resultMsg = fragment1.mUIHandler.obtainMessage(0);
					 
					resultMsg.obj = dataListCurrentPage;
					resultMsg.sendToTarget(); 
					break;
				}
				case Constant.QueryStatues_More: 
				{
					Message msg =  fragment1.mUIHandler.obtainMessage(2); 

					msg.obj = dataListCurrentPage;
					msg.sendToTarget();	
					break;
				}
				case Constant.QueryStatues_Refresh:
				{
					Message msg =  fragment1.mUIHandler.obtainMessage(1); 
					msg.obj = dataListCurrentPage;
					msg.sendToTarget();	
					
					fragment1.mPullDownView.RefreshComplete();
					break;
				}
				default:
					break;
				}
 
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				// Runs after success and after any parse failure, so the pull-down view leaves its
				// refreshing state either way, even when the Refresh case has already ended it.
				fragment1.mPullDownView.RefreshComplete();
			}
			
			// Repeats the text choice above but passes it to notifyDidMore. This also runs after a
			// failed parse, using whatever page fields the fragment held.
			int pageNoShow = (fragment1.pageNo + 1) > fragment1.pageCount ? fragment1.pageCount : (fragment1.pageNo);
			
				if(!fragment1.hasNextPage){
					fragment1.mPullDownView.notifyDidMore("已经到结尾了 [第"+pageNoShow+"页/共"+fragment1.pageCount+"页]");
				}
				else{

					fragment1.mPullDownView.notifyDidMore("显示更多信息 [第"+pageNoShow+"页/共"+fragment1.pageCount+"页]");
				}

			
		}
	};

	

	private class ViewHold{
		public ImageView typeImageV; 
		public ImageView hongdianV; 
		public TextView typeTextV; 
		public TextView timeV; 
		public TextView messageV;
		 
		public ImageView arrowIV;   
	}  

 
 
	

	public AdapterUtils.AdapterHandler adapterhandler= new AdapterUtils.AdapterHandler(){

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent, List<Map<String, String>> dataList, LayoutInflater mInflater,Activity act) {
			final ViewHold holder ;
			try {
				if(convertView == null){
					holder = new ViewHold();
					convertView = mInflater.inflate(R.layout.activity_message_frag1_item, null); 
					holder.typeImageV = (ImageView)convertView.findViewById(R.id.typeImageV);  
					holder.hongdianV = (ImageView)convertView.findViewById(R.id.hongdianV);  
					holder.typeTextV = (TextView)convertView.findViewById(R.id.typeTextV); 
					holder.timeV = (TextView)convertView.findViewById(R.id.timeV); 
					holder.messageV = (TextView)convertView.findViewById(R.id.messageV); 
					holder.arrowIV = (ImageView)convertView.findViewById(R.id.arrowIV);  
					convertView.setTag(holder);
				}
				else{
					holder = (ViewHold)convertView.getTag();
				}

				final Map<String,String> map = dataList.get(position); 
				
				// the placeholder is only used while the view has no image yet
				int adv_default = 0;
				if(holder.typeImageV.getDrawable() == null){
					adv_default = R.drawable.adv_default;
				}
				VolleyUtils1.loadImg(map.get("typeImage"), holder.typeImageV, adv_default);
 
				// Visibility is reset to VISIBLE first because a recycled row may have been hidden
				// for an earlier item; only an "extras_act" of "none" hides the arrow.
				holder.arrowIV.setVisibility(View.VISIBLE);
				if(map.get("extras_act").equals("none")){
					holder.arrowIV.setVisibility(View.GONE);
				}
				
				holder.typeTextV.setText(map.get("typeText"));
				holder.timeV.setText(map.get("time"));

				holder.messageV.setText(map.get("message"));
				
				// Only a "read" value of exactly "true" hides hongdianV; any other value shows it,
				// and both branches are set because rows are recycled.
				if(map.get("read").equals("true")){
					holder.hongdianV.setVisibility(View.GONE);
				}
				else{
					holder.hongdianV.setVisibility(View.VISIBLE);
				} 

				
			} catch (Exception e) {
				// A failure while binding is logged, and the row is still returned with whichever
				// fields were set before it.
				e.printStackTrace();
			}
			return convertView;
		}
		
	};



	public void executeVolleyDeleteMsg(final String msgId) {
		 
		
		// The dialog opens at once, while the request itself is only built and queued 500
		// milliseconds later on comUtils.handler.
		comUtils.waitingDialogShow("正在删除，请稍等...");
		
		comUtils.handler.postDelayed(new Runnable() { 
			@Override
			public void run() {

				StringBuilder urlSb = new StringBuilder(VolleyUtils1.getAbsoluteUrl("user/message-delete"));
				
				{
					urlSb.append("?");
					 
					urlSb.append("id=").append(msgId);
				}
				
				Log.d("urlSb", urlSb.toString());
				// The request is a GET whose only query parameter is the message id. Errors go to
				// the error listener of a VolleyUtils1 built with the fragment's pull-down view.
				Request<String> stringRequestByGet = new StringRequest(Request.Method.GET, urlSb.toString(), new Response.Listener<String>(){

					@Override
					public void onResponse(String response) { 
						try {
							Log.d("-----delete:", response);
							JSONObject jsonObjectIn =  new JSONObject(response);
							 
							boolean success = jsonObjectIn.optBoolean("success"); 
							
							if (success) {
								comUtils.showLong("删除成功");
								
								afterDeleteRefresh(msgId);
							}
							else{
								comUtils.showLong("删除失败");
							} 
						} catch (Exception e) {
							e.printStackTrace();
						} 
						finally{
							// Closes the dialog for any response reaching this listener,
							// unparsable text included; only a true "success" field removes the
							// row.
							comUtils.waitingDialogClose();
						} 
						
					}}, new VolleyUtils1(comUtils, fragment1.mPullDownView).errorListener){

							@Override
						public Map<String,String> getHeaders() throws AuthFailureError {
							// Puts the current token into the shared
							// VolleyUtils1.getHeaders4String map before returning it, so the
							// request carries the token held when headers are read.
							VolleyUtils1.getHeaders4String.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
							return VolleyUtils1.getHeaders4String;
						}};
						stringRequestByGet.setShouldCache(false); 
				 
						VolleyUtils1.getInstance().add(stringRequestByGet);
		
			}
		}, 500);
	}
	 

	/**
	 * Matches are gathered first and removed afterwards, because removing from dataMapList inside
	 * the for-each loop would throw ConcurrentModificationException. Every row with the id is
	 * removed, duplicates included, and notifyDataSetChanged then redraws the list.
	 */
	private void afterDeleteRefresh(String msgIdParam){
		List<Map<String, String>> listDelete = new ArrayList<Map<String,String>>();
		
		for(Map<String, String> map : fragment1.dataMapList){
			String msgId = map.get("id");
			if(msgId.equals(msgIdParam)){
				listDelete.add(map);
			}
		}
		fragment1.dataMapList.removeAll(listDelete);
		fragment1.myAdapter.notifyDataSetChanged();
	}

}
