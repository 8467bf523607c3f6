/*
 * Feeds the violation-query screen. One handler loads the user's cars into a gallery list, and
 * another loads the violations for the selected car. Two adapter handlers then draw gallery cards
 * and violation rows from the resulting maps. All state lives in ViolationQueryActivity's public
 * lists and views, and the car list must be loaded before a violation response arrives, because
 * the query handler writes its summary into the gallery entry at activity.positionGallery. Each
 * response handler clears its target list first and finishes the pull-down refresh in finally.
 */
package cn.norvotor.myInfo.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.T2.myinfo.T2MyCarDetailActivity;
import cn.norvotor.myInfo.ViolationQueryActivity;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.DataContainer;
import cn.norvotor.utils.adapter.AdapterUtils;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 违章查询相关数据处理的辅助类
 * 
 */
public class ViolationQueryUtils {

	private CommonUtils comUtils;
	/**
	 * The screen whose lists, adapters and views the handlers below change directly; these helpers
	 * keep no data themselves.
	 */
	private ViolationQueryActivity activity;

	public ViolationQueryUtils(CommonUtils comUtils,
			ViolationQueryActivity activity) {
		this.comUtils = comUtils;
		this.activity = activity;
	}

	/**
	 * Volley、拿到我的认证车辆列表
	 */
	public Response.Listener<String> jsonHandlerByVolley4mycarlist = new Response.Listener<String>() {
		public void onResponse(final String response) {
			try {

				// Cleared before parsing, so a repeated load replaces the gallery instead of
				// appending to it.
				activity.dataMapListGallery.clear();

				// Expects a top-level array; anything else throws before the empty-gallery check,
				// so a bad response shows no add prompt.
				JSONArray jsonArr = new JSONArray(response);
				if (jsonArr != null) {
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject jsonObjTmp = jsonArr.getJSONObject(i);
						String id = jsonObjTmp.optString("id");
						String carLicense = jsonObjTmp.optString("carLicense");
						String carStatus = jsonObjTmp.optString("carStatus");
						String paperStatus = jsonObjTmp
								.optString("paperStatus");
						String paperStatusComment = jsonObjTmp
								.optString("paperStatusComment");
						String peccancyStatus = jsonObjTmp
								.optString("peccancyStatus");
						{// brand
							// The brand and region objects are read for every entry, before the
							// status filter is applied; a missing one gives empty fields.
							String brandId = CommonUtils.optString(jsonObjTmp.optJSONObject("brand"),
									"id");
							String brandName = CommonUtils.optString(jsonObjTmp.optJSONObject("brand"),
									"name");
							String brandImageUrl = CommonUtils.optString(jsonObjTmp.optJSONObject(
									"brand"), "imageUrl");
							{// region
								String regionId = CommonUtils.optString(jsonObjTmp
										.optJSONObject("region"), "id");
								String regionName = CommonUtils.optString(jsonObjTmp
										.optJSONObject("region"), "name");

								Map<String, String> dataMap = new HashMap<String, String>();
								dataMap.put("id", id);
								dataMap.put("carLicense", carLicense);
								dataMap.put("carStatus", carStatus);
								dataMap.put("paperStatus", paperStatus);
								dataMap.put("paperStatusComment",
										paperStatusComment);
								dataMap.put("peccancyStatus", peccancyStatus);
								dataMap.put("brandId", brandId);
								dataMap.put("brandName", brandName);
								dataMap.put("brandImageUrl", brandImageUrl);
								dataMap.put("regionId", regionId);
								dataMap.put("regionName", regionName);
								
								//我的认证车辆状态是有效并且违章查询是打开的
								if(paperStatus.equals("VALID") && peccancyStatus.equals("OPEN")){
									activity.dataMapListGallery.add(dataMap);//组装数据完毕
								}
							}
						}
					}
				}
				
				// With no eligible car, the header's right button becomes an add action, and a
				// confirm dialog offers the same action; both open T2MyCarDetailActivity with
				// pagetype "add".
				if(activity.dataMapListGallery.size() == 0){
					activity.right_tv.setText("添加");
					activity.right_tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent in = new Intent(activity,T2MyCarDetailActivity.class);
							CommonUtils.putExtra(in, "pagetype", "add");
							activity.startActivity(in);
						}
					});
					
					// The first button repeats the add action, and the second gets a null
					// listener, so its behaviour is whatever showDialogConfirm1 does without one.
					comUtils.showDialogConfirm1(
							null, 
							"请添加您的爱车并通过认证，才能使用违章查询功能", 
							"添加", 
							"取消", 
							new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									Intent in = new Intent(activity,T2MyCarDetailActivity.class);
									CommonUtils.putExtra(in, "pagetype", "add");
									activity.startActivity(in);
								}
							},
							null);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// also after a failed parse: the gallery list was cleared above
				activity.myAdapterGallery.notifyDataSetChanged();
				activity.mPullDownView.RefreshComplete();
				activity.mPullDownView.notifyDidMore("");// 没有更多隐藏listview的footview
			}
		}
	};
	
	/**
	 * Volley、拿到查询违章的数据
	 */
	public Response.Listener<String> jsonHandlerByVolley4ViolationQuery = new Response.Listener<String>() {
		public void onResponse(final String response) {
			try {

				// Cleared before parsing so that rows from the previously selected car never mix
				// with this response.
				activity.dataMapList.clear();

				// Expects one JSON object that holds the summary fields and the wzList array.
				JSONObject jsonObjwzInfo = new JSONObject(response);
				if (jsonObjwzInfo != null) {
					jsonObjwzInfo.optString("city");
					String totalMoney = jsonObjwzInfo.optString("totalMoney");
					String totalScore = jsonObjwzInfo.optString("totalScore");
					String noHandled = jsonObjwzInfo.optString("noHandled");
					String nowTime = jsonObjwzInfo.optString("nowTime");
					String yearTest = jsonObjwzInfo.optString("yearTest");
					
					// positionGallery must index an existing gallery entry. Otherwise the
					// exception skips the rows and only the finally block runs, which shows the
					// emptied list. Entries built by the car-list handler lack these keys until a
					// query returns, so the gallery adapter treats them as optional.
					activity.dataMapListGallery.get(activity.positionGallery).put("violationUpdatetime", "违章信息更新于:"+nowTime);
					// Unresolved count, yearly-test value, points and money are stored unchanged
					// under the gallery's own key names; only the update time gets a label prefix.
					activity.dataMapListGallery.get(activity.positionGallery).put("waitingNum", noHandled);
					activity.dataMapListGallery.get(activity.positionGallery).put("yearCheck", yearTest);
					activity.dataMapListGallery.get(activity.positionGallery).put("violationPoint", totalScore);
					activity.dataMapListGallery.get(activity.positionGallery).put("violationMoney", totalMoney);
					// Refreshes the gallery at once so that the selected card shows the new
					// summary; the row list is refreshed separately in finally.
					activity.myAdapterGallery.notifyDataSetChanged();
					
					// A missing or non-array wzList gives null here and leaves no rows, while the
					// gallery summary above is still updated.
					JSONArray jsonArr = jsonObjwzInfo.optJSONArray("wzList");
					if (jsonArr != null) {
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject jsonObjTmp = jsonArr.getJSONObject(i);
							
							Map<String, String> dataMap = new HashMap<String, String>();
							dataMap.put("act", CommonUtils.optString(jsonObjTmp, "act"));
							dataMap.put("date", CommonUtils.optString(jsonObjTmp, "date"));
							dataMap.put("area", CommonUtils.optString(jsonObjTmp, "area"));
							// Units are appended as text, so a fen of "3" and money of "200"
							// display as "3分" and "200元".
							dataMap.put("fen", CommonUtils.optString(jsonObjTmp, "fen")+"分");
							dataMap.put("money", CommonUtils.optString(jsonObjTmp, "money")+"元");
							
							// These values travel with each row, but of them adapterhandler
							// displays only handled.
							dataMap.put("code", CommonUtils.optString(jsonObjTmp, "code"));
							dataMap.put("handled", CommonUtils.optString(jsonObjTmp, "handled"));
							dataMap.put("longitude", CommonUtils.optString(jsonObjTmp, "longitude"));
							dataMap.put("latitude", CommonUtils.optString(jsonObjTmp, "latitude"));
							dataMap.put("PayNo", CommonUtils.optString(jsonObjTmp, "PayNo"));
							dataMap.put("CollectOrgan", CommonUtils.optString(jsonObjTmp, "CollectOrgan"));
							
							activity.dataMapList.add(dataMap);//组装数据完毕
						}
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// also after a failed parse: the rows were cleared above
				activity.myAdapter.notifyDataSetChanged();
				activity.mPullDownView.RefreshComplete();
				activity.mPullDownView.notifyDidMore("");// 没有更多隐藏listview的footview
			}
		}
	};
	
	
	/**
	 * 基础里的适配器辅助处理 违章查询
	 */
	public AdapterUtils.AdapterHandler adapterhandler = new AdapterUtils.AdapterHandler() {
		// Reuses rows through the holder tag. Each bind reads six keys that the violation handler
		// always puts; if one is missing, the exception is logged and the row is returned with
		// only the fields bound so far.
		public View getView(int position, View convertView, ViewGroup parent, List<Map<String,String>> dataList, LayoutInflater mInflater, Activity act) {
        	try{
        		ViewHolderItem holder;  
                if (convertView == null) {  
                    holder = new ViewHolderItem();  
                    convertView = mInflater.inflate(R.layout.item_violation_list, null);
                    
                    holder.actV = (TextView) convertView.findViewById(R.id.actV);
                    holder.dateV = (TextView) convertView.findViewById(R.id.dateV);
                    holder.areaV = (TextView) convertView.findViewById(R.id.areaV);
                    
                    holder.fenV = (TextView) convertView.findViewById(R.id.fenV);
                    holder.moneyV = (TextView) convertView.findViewById(R.id.moneyV);
                    holder.handledV = (TextView) convertView.findViewById(R.id.handledV);

                    convertView.setTag(holder);
                } 
                else {  
                    holder = (ViewHolderItem) convertView.getTag();  
                }  
                
                //拿到对应位置数据信息
                holder.actV.setText(dataList.get(position).get("act").toString());
                holder.dateV.setText(dataList.get(position).get("date").toString());
                holder.areaV.setText(dataList.get(position).get("area").toString());
                holder.fenV.setText(dataList.get(position).get("fen").toString());
                holder.moneyV.setText(dataList.get(position).get("money").toString());
                // handled is shown exactly as the server sent it, without being mapped to a label.
                holder.handledV.setText(dataList.get(position).get("handled").toString());
	               
        	}catch(Exception e){  
	            e.printStackTrace();  
	        }
            return convertView;  
        }
	};
	
	/**
	 * 违章列表的ViewHolderItem显示项
	 */
    private final class ViewHolderItem{  
        
        public TextView actV;
        public TextView dateV;
        public TextView areaV;
        
        public TextView fenV;
        public TextView moneyV;
        public TextView handledV;
    }  

    
    
    /**
	 * 我的认证车辆列表  画廊控件的
	 */
	public AdapterUtils.AdapterHandler adapterhandlerGallery = new AdapterUtils.AdapterHandler() {
		// Unlike the row handler, this has no try/catch, so an exception here propagates to the
		// gallery. carLicense is the one value read with toString(), and the car-list handler puts
		// it in every map it adds.
		public View getView(int position, View convertView, ViewGroup parent, List<Map<String,String>> dataList, LayoutInflater mInflater, Activity act) {
        	ViewHolderGallery holder;  
            if (convertView == null) {  
                holder = new ViewHolderGallery();  
                convertView = mInflater.inflate(R.layout.item_violation_gallery, null);
                
                holder.carPlateNumTV = (TextView) convertView.findViewById(R.id.carPlateNumTV);
                holder.violationUpdatetimeTV = (TextView)convertView.findViewById(R.id.violationUpdatetimeTV);
                holder.waitingNumTV = (TextView)convertView.findViewById(R.id.waitingNumTV);
                holder.yearCheckTV = (TextView)convertView.findViewById(R.id.yearCheckTV); 
                holder.violationPointTV = (TextView)convertView.findViewById(R.id.violationPointTV); 
                holder.violationMoneyTV = (TextView)convertView.findViewById(R.id.violationMoneyTV); 
                
                convertView.setTag(holder);  
            } 
            else {  
                holder = (ViewHolderGallery) convertView.getTag();  
            }  
            
            //拿到对应位置数据信息
            Map<String, String> dataMap = dataList.get(position);
            // The card title is the licence plate string from the car-list response, shown
            // unchanged.
            holder.carPlateNumTV.setText(dataMap.get("carLicense").toString());//车的车牌号
            
            holder.violationUpdatetimeTV.setText((dataMap.get("violationUpdatetime") == null)? "":dataMap.get("violationUpdatetime"));
            holder.waitingNumTV.setText((dataMap.get("waitingNum") == null)? "":dataMap.get("waitingNum"));
            holder.yearCheckTV.setText((dataMap.get("yearCheck") == null)? "":dataMap.get("yearCheck"));
            holder.violationPointTV.setText((dataMap.get("violationPoint") == null)? "":dataMap.get("violationPoint"));
            holder.violationMoneyTV.setText((dataMap.get("violationMoney") == null)? "":dataMap.get("violationMoney"));
           
            //设置控件属性
          	Gallery.LayoutParams laParams=new Gallery.LayoutParams(DataContainer.disWidth - 200,500);
      	 	convertView.setLayoutParams(laParams);
            
            
            return convertView;  
        }
	};
	
	
	
	/**
	 * 画廊比例控件利用的item
	 */
    private final class ViewHolderGallery{  
        /**
         * Plate number, filled from carLicense on every bind.
         */
        public TextView carPlateNumTV;
        public TextView violationUpdatetimeTV;
        public TextView waitingNumTV;
        public TextView yearCheckTV;
        public TextView violationPointTV;
        public TextView violationMoneyTV;
       
    }  
    
}
