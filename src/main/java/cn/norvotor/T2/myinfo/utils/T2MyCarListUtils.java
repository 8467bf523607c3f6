/*
 * Backs the car-list screen for T2MyCarListActivity. A Volley listener parses the server's JSON
 * array of cars into flat string maps and passes them to the activity's UI handler. An adapter
 * handler binds each map to a recycled row and wires its buttons to request helpers for setting
 * the default car, deleting a car and paying violations. The class reads and writes the activity's
 * fields directly (QueryStatus, myAdapter, mUIHandler, mPullDownView). After a successful delete
 * or default change it resets QueryStatus to the full-load value and calls executeVolley, so the
 * response comes back through jsonHandlerCarListByVolley.
 */
package cn.norvotor.T2.myinfo.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.T2.myinfo.T2MyCarDetailActivity;
import cn.norvotor.T2.myinfo.T2MyCarListActivity;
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

public class T2MyCarListUtils {

	/**
	 * Used for toasts, dialogs, the waiting spinner and its handler; every request helper depends
	 * on it.
	 */
	private CommonUtils comUtils;
	/**
	 * The owning screen, whose fields this class reads and writes and whose reload method it
	 * calls.
	 */
	private T2MyCarListActivity activity;
	
	public T2MyCarListUtils(CommonUtils comUtils,T2MyCarListActivity act){
		this.comUtils = comUtils;
		this.activity = act;
	}


	/**
	 * 车辆列表
	 */
	public Response.Listener<String> jsonHandlerCarListByVolley = new Response.Listener<String>() {
		// A field of the listener, so one list instance is reused: it is cleared on each response
		// and the same object is sent as msg.obj every time.
		List<Map<String, String>> dataListCurrentPage = new ArrayList<Map<String, String>>();
		@Override
		public void onResponse(String response) {
			try {
				Log.d("ssss",response);
				dataListCurrentPage.clear();
				// A body that is not a JSON array throws here; the catch skips sending any
				// message, but the finally block still resets the pull-down view.
				JSONArray jsonArray = new JSONArray(response);

				if (jsonArray != null) {

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						// 车辆信息
						String id = jsonObject.optString("id");
						String carLicense = jsonObject.optString("carLicense");
						String carStatus = jsonObject.optString("carStatus");
						String paperStatus = jsonObject.optString("paperStatus");
						String paperStatusComment = jsonObject.optString("paperStatusComment");
						String peccancyStatus = jsonObject.optString("peccancyStatus");
						// 车型
						String brandId = jsonObject.optJSONObject("brand").optString("id");
						String brandName = jsonObject.optJSONObject("brand").optString("name");
						String brandImageUrl = jsonObject.optJSONObject("brand").optString("imageUrl");
						// 城市
						String regionId = jsonObject.optJSONObject("region").optString("id");
						String regionName = jsonObject.optJSONObject("region").optString("name");


						// These keys must match the ones getView reads back; optString yields an
						// empty string for a missing field, so later equals calls never see null
						// from this parser.
						Map<String, String> map = new HashMap<String, String>();
						//车辆信息
						map.put("id", id);
						map.put("carLicense", carLicense);
						map.put("carStatus", carStatus);
						map.put("paperStatus", paperStatus);
						map.put("paperStatusComment", paperStatusComment);
						map.put("peccancyStatus", peccancyStatus);
						//车型信息
						map.put("brandId", brandId);
						map.put("brandName", brandName);
						map.put("brandImageUrl", brandImageUrl);
						//城市信息
						map.put("regionId", regionId);
						map.put("regionName", regionName);

						dataListCurrentPage.add(map);
					}

				}
				//刷新列表
				activity.myAdapter.notifyDataSetChanged();

				// Picks the handler message code from the request mode: full load sends what 0,
				// pull-up load-more sends 2 and pull-down refresh sends 1. Any other QueryStatus
				// sends nothing.
				switch (activity.QueryStatus) {
					case Constant.QueryStatues_ALL:// 首次加载
						Message msg = activity.mUIHandler.obtainMessage(0);
						msg.obj = dataListCurrentPage;
						msg.sendToTarget();
						break;
					case Constant.QueryStatues_More:// 上拉加载
						Message moreMsg = activity.mUIHandler.obtainMessage(2);
						moreMsg.obj = dataListCurrentPage;
						moreMsg.sendToTarget();
						break;
					case Constant.QueryStatues_Refresh:// 下拉刷新
						Message refreshMsg = activity.mUIHandler.obtainMessage(1);
						refreshMsg.obj = dataListCurrentPage;
						refreshMsg.sendToTarget();
						activity.mPullDownView.RefreshComplete(); // headerView恢复初始状态
						break;
				
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				activity.mPullDownView.RefreshComplete();
				activity.mPullDownView.notifyDidMore("");
			}

		}
	};
	
	/**
	 * 具体的每条子项
	 */
	private class ViewHold {
		/**
		 * Caches the row's child views in the row's tag, so findViewById runs only when a row is
		 * first inflated.
		 */
		public ImageView brandImageUrlV;
		public TextView carLicenseV;
		public TextView paperStatusCommentV;
		public TextView brandNameV;
		public CheckBox defaultCarCB;
		
		public CheckBox breakRuleRemindCB;
		public View breakRuleRemindLayout;
		
		public View carEditLayout;
		public View carDeleteLayout;
		
		public ImageView deleteImgV;
	}
	
	/*
	 * 每一个子项的具体布局及处理
	 */
	public AdapterUtils.AdapterHandler adapterhandler = new AdapterUtils.AdapterHandler() {
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent, List<Map<String, String>> dataList,
				LayoutInflater mInflater, Activity act) {
			
			try{
				ViewHold holder;
				// A null convertView means a new row to inflate (with no parent); otherwise the
				// holder saved by setTag is reused.
				if (convertView == null) {
					holder = new ViewHold();
					convertView = mInflater.inflate(R.layout.activity_t2_mycar_item, null);
					
					holder.brandImageUrlV = (ImageView) convertView.findViewById(R.id.brandImageUrlV);
					holder.carLicenseV = (TextView) convertView.findViewById(R.id.carLicenseV);
					holder.paperStatusCommentV = (TextView) convertView.findViewById(R.id.paperStatusCommentV);
					holder.brandNameV = (TextView) convertView.findViewById(R.id.brandNameV);
					holder.defaultCarCB = (CheckBox) convertView.findViewById(R.id.defaultCarCB);
					
					holder.breakRuleRemindCB = (CheckBox) convertView.findViewById(R.id.breakRuleRemindCB);
					holder.breakRuleRemindLayout = convertView.findViewById(R.id.breakRuleRemindLayout);
					
					holder.carEditLayout = convertView.findViewById(R.id.carEditLayout);
					holder.carDeleteLayout = convertView.findViewById(R.id.carDeleteLayout);
					holder.deleteImgV=(ImageView)convertView.findViewById(R.id.deleteImgV);

					
					convertView.setTag(holder);
				} else {
					holder = (ViewHold) convertView.getTag();
				}
				
				//获取当前数据
				final Map<String, String> map = dataList.get(position);
				//车辆信息
				final String id = map.get("id");
				final String carLicense = map.get("carLicense");
				final String carStatus = map.get("carStatus");
				final String paperStatus = map.get("paperStatus");
				final String paperStatusComment = map.get("paperStatusComment");
				final String peccancyStatus = map.get("peccancyStatus");
				//车型信息
				final String brandId = map.get("brandId");
				final String brandName = map.get("brandName");
				final String brandImageUrl = map.get("brandImageUrl");
				//城市信息
				final String regionId = map.get("regionId");
				final String regionName = map.get("regionName");


				//图片
				int defaultImgId = 0;
				// A fresh row with no drawable gets the adv_default placeholder id. A recycled row
				// still showing an earlier image passes 0 instead.
				if(holder.brandImageUrlV.getDrawable()==null){
					defaultImgId = R.drawable.adv_default;
				}
				VolleyUtils1.loadImg(brandImageUrl, holder.brandImageUrlV,defaultImgId);


				//文字描述
				holder.carLicenseV.setText(carLicense);
				holder.paperStatusCommentV.setText(paperStatusComment);
				holder.brandNameV.setText(brandName);


				//设置背景颜色
				if (paperStatus.equals("VALID")) {
					holder.paperStatusCommentV.setBackgroundColor(Color.parseColor("#ff006600"));
				}else {
					holder.paperStatusCommentV.setBackgroundColor(Color.parseColor("#ffc91623"));
				}
				//删除按钮相关
				if ("UPLOAD".equals(paperStatus)) {
					holder.deleteImgV.setImageResource(R.drawable.icon_delete_grey);
				}else {
					holder.deleteImgV.setImageResource(R.drawable.icon_delete);;
				}

				//设为默认车辆
				if (carStatus.equals("DEFAULT")) {
					//默认车辆
					holder.defaultCarCB.setChecked(true);
					holder.defaultCarCB.setEnabled(false);//不能更改是否默认车辆
				}else {
					//不是默认车辆
					holder.defaultCarCB.setChecked(false);
					holder.defaultCarCB.setEnabled(true);

				}

				//编辑车辆
				holder.carEditLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(activity, T2MyCarDetailActivity.class);//修改车辆信息
						CommonUtils.putExtra(intent, "carId", id);
						activity.startActivity(intent);
					}
				});
				
				//违章处理代缴
				if (paperStatus.equals("VALID")) {
					holder.breakRuleRemindCB.setChecked(true);
				}else {
					holder.breakRuleRemindCB.setChecked(false);
				}
				// A final local copy lets the anonymous listener below reach this row's checkbox.
				final CheckBox breakRuleRemindCBTmp = holder.breakRuleRemindCB;
				holder.breakRuleRemindLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Toggling first makes a tap on the surrounding layout act like a tap on
						// the box; peccancy then overwrites the checked state in every branch.
						breakRuleRemindCBTmp.toggle();//状态改变
						peccancy(paperStatus, breakRuleRemindCBTmp,id);

					}
				});

				//代缴中 
				holder.breakRuleRemindCB.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// Android has already toggled the box before this runs; peccancy sets the
						// state it should really show.
						peccancy(paperStatus, (CheckBox)v,id);
						
					}
				});
				
				//设为默认车辆
				holder.defaultCarCB.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The id is appended to the query string as is, with no encoding.
						String url = "user/car-owner-default?id="+id;
						executeVolley4Default(url);
					}
				});

				//删除车辆
				holder.carDeleteLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {						
						// Deletion is blocked while the licence upload is being verified; every
						// other status sends the delete request.
						if (paperStatus.equals("UPLOAD")) {
							comUtils.showLong("车辆认证中，请勿删除!");
						}else{
							String url = "user/car-owner-delete?id="+id;
							executeVolley4Delete(url);
						}
					}
					
				});
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// The row is returned even if binding threw partway, so it may show partly bound data.
			return convertView;
		}

	};


	/**
	 * Three cases: UPLOAD shows a wait toast and unchecks the box. Any other status except VALID
	 * asks the user to upload papers, offers a button that opens the detail screen, and unchecks
	 * the box. VALID keeps it checked and starts the violation-payment request.
	 */
	private void peccancy(String paperStatus,CheckBox breakRuleRemindCBTmp, final String id){
		
		if (paperStatus.equals("UPLOAD")) {						
			comUtils.showLong("爱车认证中，请耐心等待");
			breakRuleRemindCBTmp.setChecked(false);
		}else if (!paperStatus.equals("VALID")) {
			comUtils.showDialogConfirm1("提示", "请上传行驶证照片进行认证，才可处理违章代缴", "立即认证", "取消", new View.OnClickListener() {
								
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(activity, T2MyCarDetailActivity.class);//修改车辆信息
					CommonUtils.putExtra(intent, "carId", id);
					activity.startActivity(intent);
				}
			}, null);

			breakRuleRemindCBTmp.setChecked(false);
		}else{
			breakRuleRemindCBTmp.setChecked(true);
			executeVolley4Peccancy(id);
		}			
	}
	/**
	 * The waiting dialog is closed only in the success listener; failures go to VolleyUtils1's
	 * error listener. The response body is not read: any success just opens the web page
	 * "ya/fine".
	 */
	public void executeVolley4Peccancy(String carId) {
		comUtils.waitingDialogShow();

		final StringRequest stringRequestByGet = new StringRequest(Request.Method.GET, VolleyUtils1.getAbsoluteUrl("daijiao/set-default?id=" + carId),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						comUtils.waitingDialogClose();
						comUtils.openWebBridge("ya/fine", null);
					}
				}, new VolleyUtils1(comUtils, null).errorListener){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError{
				// Puts the token straight into the map held in VolleyUtils1.getHeaders4String and
				// returns that same map, not a new one.
				Map<String, String> getHeaders4String = VolleyUtils1.getHeaders4String;
				getHeaders4String.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
				return getHeaders4String;
			}
		};
		// Caching is off so each tap reaches the server instead of replaying an earlier response.
		stringRequestByGet.setShouldCache(false);
		// The request is queued 50 ms later through comUtils.handler, not added at once as in the
		// other helpers.
		comUtils.handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				VolleyUtils1.getInstance().add(stringRequestByGet);
			}
		}, 50);
	}

	/**
	 * 删除车辆
	 */
	public void executeVolley4Delete(String url) {
		// Expects a body like {"success":true,"message":"..."}. The message is always shown; on
		// success the list reloads, with QueryStatus set so the list listener sends what 0 and
		// replaces the whole list.
		Request<String> stringRequestByGet = new StringRequest(Request.Method.GET,VolleyUtils1.getAbsoluteUrl(url),
				new Response.Listener<String>(){

					@Override
					public void onResponse(String response) {
						Log.d("-----oo",response);
						try {
							JSONObject jsonObject = new JSONObject(response);
							boolean success = jsonObject.optBoolean("success");
							String message = jsonObject.optString("message");
							
							comUtils.showLong(message);
							
							if(success){
								///刷新列表
								activity.QueryStatus = Constant.QueryStatues_ALL;//QueryStatus=0刚进入页面初始化0
								activity.executeVolley();
								
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						
					}
					
				},new VolleyUtils1(comUtils,null).errorListener){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError{
				Map<String, String> getHeaders4String = VolleyUtils1.getHeaders4String;
				getHeaders4String.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
				return getHeaders4String;
			}
		};


		stringRequestByGet.setShouldCache(false);
		VolleyUtils1.getInstance().add(stringRequestByGet);
	}

	/**
	 * 设为默认车辆
	 */
	public void executeVolley4Default(String url) {
		Request<String> stringRequestByGet = new StringRequest(Request.Method.GET,VolleyUtils1.getAbsoluteUrl(url),
				new Response.Listener<String>(){

					@Override
					public void onResponse(String response) {
						Log.d("-----oo",response);
						try {
							JSONObject jsonObject = new JSONObject(response);
							boolean success = jsonObject.optBoolean("success");
							String message = jsonObject.optString("message");
							
							comUtils.showLong(message);
							
							if(success){
								///刷新列表
								activity.QueryStatus = Constant.QueryStatues_ALL;//QueryStatus=0刚进入页面初始化0
								activity.executeVolley();
								
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						
					}
					
				},new VolleyUtils1(comUtils,null).errorListener){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError{
				Map<String, String> getHeaders4String = VolleyUtils1.getHeaders4String;
				getHeaders4String.put("USER-ACCESS-TOKEN",UserInfo.T2_token);
				return getHeaders4String;
			}
		};


		stringRequestByGet.setShouldCache(false);
		VolleyUtils1.getInstance().add(stringRequestByGet);
	}
	

	/**
	 * 代缴中
	 */
	public void executeVolley4BreakRuleRemind(String url) {
		Request<String> stringRequestByGet = new StringRequest(Request.Method.GET,VolleyUtils1.getAbsoluteUrl(url),
				new Response.Listener<String>(){

					@Override
					public void onResponse(String response) {
						Log.d("-----oo",response);
						try {
							JSONObject jsonObject = new JSONObject(response);
							jsonObject.optString("success");
							String message = jsonObject.optString("message");
							
							comUtils.showLong(message);
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						
					}
					
				},new VolleyUtils1(comUtils,null).errorListener){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError{
				Map<String, String> getHeaders4String = VolleyUtils1.getHeaders4String;
				getHeaders4String.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
				return getHeaders4String;
			}
		};


		stringRequestByGet.setShouldCache(false);
		VolleyUtils1.getInstance().add(stringRequestByGet);
	}

}
