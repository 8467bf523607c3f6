/*
 * Turns the coupon-list JSON response into row maps and binds those maps to list rows for
 * MyTicketActivity. jsonHandlerByVolley4CouponList parses one page and derives display strings for
 * the validity period and the car rule. It then passes the page to the activity's mUIHandler with
 * a message code chosen by activity.QueryStatus. adapterhandler later reads the same map keys to
 * fill each row. Both reach straight into the activity's public fields (myAdapter, mUIHandler,
 * mPullDownView, QueryStatus, filter), so the activity must set these up before a response arrives
 * or a row is drawn.
 */
package cn.norvotor.myInfo.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.myInfo.MyTicketActivity;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Constant;
import cn.norvotor.utils.adapter.AdapterUtils;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的优惠券相关数据处理的辅助类
 * 
 */
public class MyTicketUtils {

	private CommonUtils comUtils;
	/**
	 * The owning screen; the handlers read its query state and filter and drive its adapter,
	 * handler and pull-down view, so this helper holds no list data of its own.
	 */
	private MyTicketActivity activity;

	public MyTicketUtils(CommonUtils comUtils, MyTicketActivity activity) {
		this.comUtils = comUtils;
		this.activity = activity;
	}

	/**
	 * Volley、我的优惠券列表数据处理
	 */
	public Response.Listener<String> jsonHandlerByVolley4CouponList = new Response.Listener<String>() {
		public void onResponse(final String response) {
			try {

				Log.d("ssss", response);
				// A fresh list holds this page only; joining it with earlier pages is left to
				// whoever handles the posted message.
				List<Map<String, String>> dataListCurrentPage = new ArrayList<Map<String, String>>();
				new StringBuilder();
				// The body must be a top-level JSON array; an object or malformed text throws, no
				// message is sent, and only the finally block runs.
				JSONArray jsonArr = new JSONArray(response);
				if (jsonArr != null) {
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject jsonObjTmp = jsonArr.getJSONObject(i);
						// org.json optString yields an empty string for an absent key, so these
						// map values are never null.
						String id = jsonObjTmp.optString("id");
						String code = jsonObjTmp.optString("code");
						String usedAt = jsonObjTmp.optString("usedAt");

						{// couponObj
							String couponName = jsonObjTmp
									.optString("couponName");
							String couponTitle = jsonObjTmp
									.optString("couponTitle");
							String couponMoney = jsonObjTmp
									.optString("couponMoney");

							String couponKindName = jsonObjTmp
									.optString("couponKindName");

							String couponTimeLimitStart = CommonUtils.optString(
									jsonObjTmp.optJSONObject("couponTimeLimit"),
									"start");

							String couponTimeLimitEnd = CommonUtils.optString(
									jsonObjTmp.optJSONObject("couponTimeLimit"),
									"end");

							String couponTimeout = jsonObjTmp
									.optString("couponTimeout");

							String couponCanRepeat = jsonObjTmp
									.optString("couponCanRepeat");

							String couponCanShare = jsonObjTmp
									.optString("couponCanShare");

							String couponUsageCycle = jsonObjTmp
									.optString("couponUsageCycle");

							String couponCarValid = jsonObjTmp
									.optString("couponCarValid");

							// The label depends on which ends exist. Start "S" and end "E" give
							// "有效期：<br/>S~<br/>E", and only "S" gives "有效期：<br/>S". Otherwise the
							// "valid until" form holds just the end, which leaves a bare label
							// when both are empty. The <br/> tags are rendered later through
							// Html.fromHtml.
							String couponTimeLimit;
							if (couponTimeLimitStart.length() != 0
									&& couponTimeLimitEnd.length() != 0) {
								couponTimeLimit = "有效期：<br/>"
										+ couponTimeLimitStart + "~<br/>"
										+ couponTimeLimitEnd;
							} else if (couponTimeLimitStart.length() != 0
									&& couponTimeLimitEnd.length() == 0) {
								couponTimeLimit = "有效期：<br/>"
										+ couponTimeLimitStart;
							} else {
								couponTimeLimit = "有效期至：<br/>"
										+ couponTimeLimitEnd;
							}
							// Every hyphen in the assembled text becomes a dot, so "1-2" displays
							// as "1.2"; the raw start and end values stored below keep their
							// hyphens.
							couponTimeLimit = couponTimeLimit.replaceAll("-",
									".");

							// Any value other than the three known codes, including empty, leaves
							// the description as an empty string rather than null, so the row
							// binder's toString() call still works.
							String couponCarValidString = "";
							if (couponCarValid.equals("NONE")) {
								couponCarValidString = "所有车辆都可使用";
							} else if (couponCarValid.equals("HAS")) {
								couponCarValidString = "需要拥有认证车辆才能使用";
							} else if (couponCarValid.equals("IS")) {
								couponCarValidString = "需要认证车辆才能使用";
							}

							Map<String, String> dataMap = new HashMap<String, String>();
							dataMap.put("id", id);
							dataMap.put("code", code);
							dataMap.put("usedAt", usedAt);
							dataMap.put("couponName", couponName);
							dataMap.put("couponTitle", couponTitle);
							dataMap.put("couponMoney", couponMoney);
							dataMap.put("couponKindName", couponKindName);
							dataMap.put("couponTimeLimitStart",
									couponTimeLimitStart);
							dataMap.put("couponTimeLimitEnd",
									couponTimeLimitEnd);
							dataMap.put("couponTimeout", couponTimeout);
							dataMap.put("couponCanRepeat", couponCanRepeat);
							dataMap.put("couponCanShare", couponCanShare);
							dataMap.put("couponUsageCycle", couponUsageCycle);
							dataMap.put("couponCarValid", couponCarValid);
							dataMap.put("couponTimeLimit", couponTimeLimit);
							dataMap.put("couponCarValidString",
									couponCarValidString);
							dataListCurrentPage.add(dataMap);
						}
					}
				}

				activity.myAdapter.notifyDataSetChanged();
				

				// Each query mode maps to its own message code: 0 for a full load, 2 for loading
				// more and 1 for a refresh. An unknown status sends nothing, and the parsed page
				// is dropped.
				switch (activity.QueryStatus) {
				case Constant.QueryStatues_ALL:
					Message msg = activity.mUIHandler.obtainMessage(0);
					msg.obj = dataListCurrentPage;
					msg.sendToTarget();
					break;
				case Constant.QueryStatues_More:
					Message moreMsg = activity.mUIHandler.obtainMessage(2);
					moreMsg.obj = dataListCurrentPage;
					moreMsg.sendToTarget();
					break;
				case Constant.QueryStatues_Refresh:
					Message refreshMsg = activity.mUIHandler.obtainMessage(1);
					refreshMsg.obj = dataListCurrentPage;
					refreshMsg.sendToTarget();
					activity.mPullDownView.RefreshComplete();
					break;
				default:
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs after success and after any exception, so the pull-down view leaves its
				// loading state even when parsing fails.
				activity.mPullDownView.RefreshComplete();
				activity.mPullDownView.notifyDidMore("");// 没有更多隐藏listview的footview
			}
		}
	};

	/**
	 * 基础里的适配器辅助处理 我的优惠券列表
	 */
	public AdapterUtils.AdapterHandler adapterhandler = new AdapterUtils.AdapterHandler() {
		// Reuses inflated rows through the tag holder, so child views are looked up only when
		// convertView is null.
		public View getView(int position, View convertView, ViewGroup parent,
				List<Map<String, String>> dataList, LayoutInflater mInflater,
				Activity act) {
			try {
				ViewHolderItem holder;

				if (convertView == null) {
					holder = new ViewHolderItem();
					convertView = mInflater.inflate(
							R.layout.item_my_ticket_list, null);

					holder.layoutBG = (LinearLayout) convertView
							.findViewById(R.id.layoutBG);
					holder.couponTitleV = (TextView) convertView
							.findViewById(R.id.couponTitleV);
					holder.couponCarValidStringV = (TextView) convertView
							.findViewById(R.id.couponCarValidStringV);

					holder.couponMoneyBV = (TextView) convertView
							.findViewById(R.id.couponMoneyBV);
					holder.couponMoneyV = (TextView) convertView
							.findViewById(R.id.couponMoneyV);
					holder.couponTimeLimitV = (TextView) convertView
							.findViewById(R.id.couponTimeLimitV);
					holder.couponServicesV = (TextView) convertView
							.findViewById(R.id.couponServicesV);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolderItem) convertView.getTag();
				}

				Map<String, String> dataMap = dataList.get(position);
				// Each lookup calls toString() on the map value, so a map lacking one of these
				// keys throws; the catch logs it, and the row is returned with only the fields set
				// before the failure.
				holder.couponTitleV.setText(dataMap.get("couponTitle")
						.toString());
				holder.couponCarValidStringV
						.setText(dataMap.get("couponCarValidString").toString());
				holder.couponMoneyV.setText(dataMap.get("couponMoney")
						.toString());
				holder.couponTimeLimitV.setText(Html.fromHtml(dataMap.get(
						"couponTimeLimit").toString()));// 用fromHtml来显示html格式文本内容
				// The kind name also goes through fromHtml, so any markup it contains is rendered
				// rather than shown literally.
				holder.couponServicesV.setText(Html.fromHtml("业务类型："
						+ dataMap.get("couponKindName").toString()));

				// Styling depends only on the activity-wide filter, not on the coupon. An empty
				// filter gives every row the red-named background and the matching amount color,
				// and any other filter gives the grey-named one. Both branches set all three
				// properties, so a recycled row never keeps the previous style.
				if (activity.filter.equals("")) {

					holder.couponMoneyBV.setTextColor(Color
							.parseColor("#CD3943"));
					holder.couponMoneyV.setTextColor(Color
							.parseColor("#CD3943"));
					holder.layoutBG
							.setBackgroundResource(R.drawable.myticket_item_red);

				} else {
					holder.couponMoneyBV.setTextColor(Color
							.parseColor("#B4B4B4"));
					holder.couponMoneyV.setTextColor(Color
							.parseColor("#B4B4B4"));
					holder.layoutBG
							.setBackgroundResource(R.drawable.myticket_item_grey);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returned even when binding threw, so the list still receives a view for this
			// position.
			return convertView;
		}
	};

	/**
	 * 优惠券列表的ViewHolderItem显示项
	 */
	private final class ViewHolderItem {
		public TextView couponTitleV;
		public TextView couponCarValidStringV;

		/**
		 * Only its text color is changed here; its text comes from the layout.
		 */
		public TextView couponMoneyBV;
		public TextView couponMoneyV;
		public TextView couponTimeLimitV;
		public TextView couponServicesV;
		public LinearLayout layoutBG;
	}

}
