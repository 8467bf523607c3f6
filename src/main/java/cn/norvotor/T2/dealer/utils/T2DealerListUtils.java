/*
 * Parses the server's JSON replies for a dealer list screen and writes the results into fields of
 * the T2DealerListActivity passed to the constructor. Each public Response.Listener field handles
 * one kind of reply: paged dealers, provinces, their areas, brands, a brand's series, or service
 * items. The two service listeners share getServiceList. Dealer pages go to the activity's
 * mUIHandler as a message chosen by its QueryStatus, while the other listeners fill the activity's
 * lists in place and notify its adapters. The area and series listeners depend on provinceId or
 * brandId already being set on the activity, and coupon id strings on the activity narrow what
 * gets added.
 */
package cn.norvotor.T2.dealer.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.T2.dealer.T2DealerListActivity;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Constant;
import cn.norvotor.utils.Distance;
import cn.norvotor.utils.adapter.AdapterUtils;

import com.android.volley.Response;
import com.android.volleyUtils.VolleyUtils1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every listener reads and writes the activity's views and adapters directly, so it relies on
 * Volley delivering responses on the main thread, which is Volley's default.
 */
public class T2DealerListUtils {
    private CommonUtils comUtils;
    private T2DealerListActivity activity;

    /**
     * Static, so one value is shared by every instance of this class.
     */
    public static String regionCurrent = "";
    public static String regionNameCurrent = "";

    public T2DealerListUtils(CommonUtils cUtils, T2DealerListActivity act) {
        this.comUtils = cUtils;
        this.activity = act;

    }

    public void checkHtmlOrNative() {

    }

    public Response.Listener<String> jsonHandlerByVolley = new Response.Listener<String>(){
        // This single list is reused for every response. It is cleared at the start and then sent
        // as the message payload, so the handler gets the same object that the next response will
        // clear.
        private List<Map<String, String>> dataListCurrentPage = new ArrayList<Map<String, String>>();

        @Override
        public void onResponse(String s) {
            try {
                Log.d("-----b", s);
                dataListCurrentPage.clear();
                JSONObject jsonObjectIn = new JSONObject(s);

                // A reply without a "pages" object makes optJSONObject return null, which throws
                // here. The catch then skips the whole page, but the pull-down view is still
                // completed.
                int pageNo = jsonObjectIn.optJSONObject("pages").optInt("current");
                int pageCount = jsonObjectIn.optJSONObject("pages").optInt("total");

                boolean hasNextPage = false;
                // The next-page flag is true only while current < total; for example, page 3 of 3
                // gives false.
                if (pageNo < pageCount) {
                    hasNextPage = true;
                }

                activity.pageNo = pageNo;
                activity.hasNextPage = hasNextPage;
                activity.pageCount = pageCount;

                JSONArray jsonArrayItems = jsonObjectIn.optJSONArray("items");
                if (jsonArrayItems != null) {
                    for (int i = 0; i < jsonArrayItems.length(); i++) {
                        JSONObject jsonObjTmp = jsonArrayItems.getJSONObject(i);
                        Map<String, String> map = new HashMap<String, String>();
                        String id = CommonUtils.optString(jsonObjTmp, "id");
                        map.put("id", id);
                        map.put("name", CommonUtils.optString(jsonObjTmp, "name"));
                        map.put("phone", CommonUtils.optString(jsonObjTmp, "phone"));
                        map.put("rating", CommonUtils.optString(jsonObjTmp, "rating"));
                        map.put("region", CommonUtils.optString(jsonObjTmp, "region"));
                        map.put("address", CommonUtils.optString(jsonObjTmp, "address"));
                        map.put("imageUrl", CommonUtils.optString(jsonObjTmp, "imageUrl"));
                        map.put("serviceTime", CommonUtils.optString(jsonObjTmp, "serviceTime"));
                        // The position array is read as [longitude, latitude]: index 1 becomes
                        // positionLat and index 0 becomes positionLng.
                        map.put("positionLat", jsonObjTmp.optJSONArray("position").get(1).toString());
                        map.put("positionLng", jsonObjTmp.optJSONArray("position").get(0).toString());
                        map.put("distance", CommonUtils.optString(jsonObjTmp, "distanceText"));
                        //优惠券处理,有jsonObjTmp中就添加
                        if(null == activity.filterFromMyTicketDetails || activity.filterFromMyTicketDetails.equals("")
                                || null == activity.couponDealerIds || activity.couponDealerIds.length() <= 0
                                || Arrays.asList(activity.couponDealerIds.split(",")).contains(id) ){

                               // The comparison with "0" is on the raw string, so a coordinate
                               // sent as "0.0" does not count as zero.
                               if (activity.lng != null && activity.lat != null &&
                                       !map.get("positionLng").equals("0") && !map.get("positionLat").equals("0")) {
                                // computed but not stored; the list shows the server's distanceText
                                String positionDistance = Distance.getDistance(Double.parseDouble(activity.lng), Double.parseDouble(activity.lat)
                                        , Double.parseDouble(map.get("positionLng")), Double.parseDouble(map.get("positionLat"))) + "KM";
                            }else{
                                if(TextUtils.isEmpty(activity.myApplication.getLocation())){
                                }
                                if (!map.get("positionLng").equals("0") && !map.get("positionLat").equals("0")) {
                                }
                            }
                            // Joins serviceList entries with "、" and then removes the trailing
                            // separator. For example, ["A","B"] builds "A、B、" and becomes "A、B".
                            // If the array is missing or empty, the result is "".
                            String serviceString = "";
                            StringBuilder serviceStringB = new StringBuilder();
                            if (jsonObjTmp.optJSONArray("serviceList") != null) {
                                for (int i1 = 0; i1 < jsonObjTmp.optJSONArray("serviceList").length(); i1++) {
                                    serviceStringB.append(jsonObjTmp.optJSONArray("serviceList").get(i1).toString()).append("、");
                                }

                                if (jsonObjTmp.optJSONArray("serviceList").length() > 0) {
                                    serviceString = serviceStringB.deleteCharAt(serviceStringB.length() - 1).toString();
                                }
                            }
                            map.put("serviceString", serviceString);
                            dataListCurrentPage.add(map);
                        }

                    }
                }

                // Caps the displayed page at the total. Because the values are ints, pageNo + 1 >
                // pageCount means pageNo >= pageCount. For example, current 5 of total 3 shows 3,
                // and current 2 of total 3 shows 2.
                int tmpPageNo = 0;
                if (activity.pageNo + 1 > activity.pageCount) {
                    tmpPageNo = activity.pageCount;
                } else {
                    tmpPageNo = activity.pageNo;
                }

                // The footer text is stored on the activity as well as pushed to the pull-down
                // view after the try block, and both use the same page numbers.
                if (!activity.hasNextPage) {
                    //pageNo + 1 > pageCount
                    activity.notifyDidMoreText = "已经到结尾了 [第" + tmpPageNo+"页/"+"共"+activity.pageCount+"页"+"]";
                } else {
                    activity.notifyDidMoreText = "显示更多信息 [第" + tmpPageNo+"页/"+"共"+activity.pageCount+"页"+"]";
                }

                Message msg = null;
                // The handler message code depends on how the query started: 1 for refresh, 0 for
                // a full load, 2 for loading more. If QueryStatus matches none of these, no
                // message is sent, and the parsed page is left in the reused list.
                switch (activity.QueryStatus) {
                    case Constant.QueryStatues_Refresh:
                        // 刷新状态
                        msg = activity.mUIHandler.obtainMessage(1);
                        msg.obj = dataListCurrentPage;
                        msg.sendToTarget();
                        // On refresh, RefreshComplete runs here and again in the finally block.
                        activity.mPullDownView.RefreshComplete();
                        break;
                    case Constant.QueryStatues_ALL:
                        msg = activity.mUIHandler.obtainMessage(0);
                        msg.obj = dataListCurrentPage;
                        msg.sendToTarget();
                        break;
                    case Constant.QueryStatues_More:
                        msg = activity.mUIHandler.obtainMessage(2);
                        msg.obj = dataListCurrentPage;
                        msg.sendToTarget();
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs whether parsing succeeded or threw, so the pull-down view always leaves its
                // refreshing state.
                activity.mPullDownView.RefreshComplete();
            }
            // Runs after the try block even when parsing failed. In that case pageNo, pageCount
            // and hasNextPage still hold whatever the last successful response, or the activity,
            // left in them.
            int tmpPageNo = 0;

            if (activity.pageNo + 1 > activity.pageCount) {
                tmpPageNo = activity.pageCount;
            } else {
                tmpPageNo = activity.pageNo;
            }

            if (!activity.hasNextPage) {
                //pageNo + 1 > pageCount
                activity.mPullDownView.notifyDidMore("已经到结尾了 [第" + tmpPageNo+"页/"+"共"+activity.pageCount+"页"+"]");
            } else {
                activity.mPullDownView.notifyDidMore("显示更多信息 [第" + tmpPageNo+"页/"+"共"+activity.pageCount+"页"+"]");
            }
        }
    };

    public Response.Listener<String> jsonHandlerCityProvinceByVolley = new Response.Listener<String>(){

        @Override
        public void onResponse(String s) {
            try {
                // Clears both columns and refreshes the second adapter before parsing. A new
                // province list therefore never shows areas from the previous province, even if
                // parsing then fails.
                activity.cityList1.clear();
                activity.cityList2.clear();
                activity.simpleAdapter2.notifyDataSetChanged();
                JSONArray jsonArrayItems = new JSONArray(s);

                if (jsonArrayItems != null) {
                    Map<String, String> map = new HashMap<String, String>();
                    for (int i = 0; i < jsonArrayItems.length(); i++) {
                        JSONObject jsonObjTmp = jsonArrayItems.getJSONObject(i);
                        // A fresh map is created for each row, because the list stores references
                        // and a reused map would make every row the same.
                        map = new HashMap<String, String>();
                        map.put("id", CommonUtils.optString(jsonObjTmp, "id"));
                        map.put("name", CommonUtils.optString(jsonObjTmp, "name"));
                        activity.cityList1.add(map);
                    }
                    activity.simpleAdapter1.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    //获取区域列表
    public Response.Listener<String> jsonHandlerCityAreaByVolley = new Response.Listener<String>(){

        @Override
        public void onResponse(String s) {
            try {
                // Expects a province array whose entries each have an id and a "children" array of
                // areas. Only the entry equal to activity.provinceId is used.
                JSONArray jsonArrayItems = new JSONArray(s);
                if (jsonArrayItems != null) {

                    for (int i = 0; i < jsonArrayItems.length(); i++) {
                        JSONObject jsonObjectIn = jsonArrayItems.getJSONObject(i);
                        int cityId = jsonObjectIn.optInt("id");

                        if (cityId == activity.provinceId) {
                            JSONArray jsonArrayArea = jsonObjectIn.optJSONArray("children");
                            if (jsonArrayArea != null) {
                                // The chosen province itself is added first, so position 0 in the
                                // second column means the whole province and the areas follow it.
                                // cityList2 is appended to here, not cleared.
                                Map<String, String> provinceRow = new HashMap<String, String>();
                                provinceRow.put("id", String.valueOf(activity.provinceId));
                                provinceRow.put("name", activity.provinceName);
                                activity.cityList2.add(provinceRow);
                                for (int j = 0; j < jsonArrayArea.length(); j++) {
                                    JSONObject jsonObjTmp = jsonArrayArea.getJSONObject(j);
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("id", CommonUtils.optString(jsonObjTmp, "id"));
                                    map.put("name", CommonUtils.optString(jsonObjTmp, "name"));
                                    activity.cityList2.add(map);
                                }
                                // Resets the highlight to -1, meaning no row is selected, because
                                // positions in the old list no longer refer to the same areas.
                                activity.simpleAdapter2.setSelectPostion(-1);
                                activity.simpleAdapter2.notifyDataSetChanged();
                            }
                            // Stops at the first matching id, even when that entry has no children
                            // and nothing was added.
                            break;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    //获取车型列表
    public Response.Listener<String> jsonHandlerBrandCXByVolley = new Response.Listener<String>(){

        @Override
        public void onResponse(String s) {
            try {
                // Same structure as the area reply: brands with a "children" array of series,
                // looked up by activity.brandId.
                JSONArray jsonArrayItems = new JSONArray(s);
                if (jsonArrayItems != null) {

                    for (int i = 0; i < jsonArrayItems.length(); i++) {
                        JSONObject jsonObjectIn = jsonArrayItems.getJSONObject(i);
                        int brandId = jsonObjectIn.optInt("id");

                        if (brandId == activity.brandId) {
                            JSONArray jsonArraySeries = jsonObjectIn.optJSONArray("children");
                            if (jsonArraySeries != null) {
                                // The brand row is always added first, even under a coupon filter.
                                // Its series are then checked against couponSeriesIds by exact
                                // match on each comma-separated entry.
                                Map<String, String> brandRow = new HashMap<String, String>();
                                brandRow.put("id", String.valueOf(activity.brandId));
                                brandRow.put("name", activity.brandName);
                                activity.brandList2.add(brandRow);
                                for (int j = 0; j < jsonArraySeries.length(); j++) {
                                    JSONObject jsonObjTmp = jsonArraySeries.getJSONObject(j);
                                    Map<String, String> map = new HashMap<String, String>();
                                    String id = CommonUtils.optString(jsonObjTmp, "id");
                                    map.put("id", id);
                                    map.put("name", CommonUtils.optString(jsonObjTmp, "name"));
                                    if(null == activity.filterFromMyTicketDetails || activity.filterFromMyTicketDetails.equals("")
                                            || null == activity.couponSeriesIds || activity.couponSeriesIds.length() <= 0
                                            || Arrays.asList(activity.couponSeriesIds.split(",")).contains(id) ){
                                        activity.brandList2.add(map);
                                    }
                                }
                                activity.brandsimpleAdapter2.setSelectPostion(-1);
                                activity.brandsimpleAdapter2.notifyDataSetChanged();
                            }
                            break;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    //获取品牌列表
    public Response.Listener<String> jsonHandlerBrandByVolley = new Response.Listener<String>(){

        @Override
        public void onResponse(String s) {
            try {
                // Both brand columns are emptied and their highlights reset before parsing, so a
                // failed parse leaves empty lists rather than stale ones.
                activity.brandList1.clear();
                activity.brandList2.clear();
                activity.brandsimpleAdapter1.setSelectPostion(-1);
                activity.brandsimpleAdapter2.setSelectPostion(-1);
                activity.brandsimpleAdapter2.notifyDataSetChanged();
                JSONArray jsonArrayItems = new JSONArray(s);

                if (jsonArrayItems != null) {
                    // Row 0 is a fixed entry with id "0" that stands for all brands. It is added
                    // before any filtering, so it is always present.
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("id", "0");
                    map.put("name", "全品牌");
                    activity.brandList1.add(map);
                    for (int i = 0; i < jsonArrayItems.length(); i++) {
                        JSONObject jsonObjTmp = jsonArrayItems.getJSONObject(i);
                        map = new HashMap<String, String>();
                        String id = CommonUtils.optString(jsonObjTmp, "id");
                        map.put("id", id);
                        map.put("name", CommonUtils.optString(jsonObjTmp, "name"));
                        // Brand ids are compared against couponSeriesIds using the same keep rule
                        // as the dealer filter: keep if no filter is active, otherwise keep only
                        // on an exact match.
                        if(null == activity.filterFromMyTicketDetails || activity.filterFromMyTicketDetails.equals("")
                                || null == activity.couponSeriesIds || activity.couponSeriesIds.length() <= 0
                                || Arrays.asList(activity.couponSeriesIds.split(",")).contains(id) ){
                            activity.brandList1.add(map);
                        }
                    }
                    activity.brandsimpleAdapter1.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public Response.Listener<String> jsonHandlerServiceByVolley = new Response.Listener<String>(){

        @Override
        public void onResponse(String s) {
            try {
                // Replaces the service list and clears the highlight without choosing a row.
                activity.serviceList.clear();

                activity.servicesimpleAdapter.setSelectPostion(-1);

                getServiceList(s);

                activity.servicesimpleAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public Response.Listener<String> jsonHandlerServiceByVolley1 = new Response.Listener<String>(){

        @Override
        public void onResponse(String s) {
            try {
                // Unlike the listener above, this one does not reset the highlight; it selects a
                // row itself after parsing.
                activity.serviceList.clear();

                getServiceList(s);

                // A positive serviceSelected, possibly set by getServiceList from a coupon, wins.
                // Otherwise index 1, the first real service after the fixed row 0, is chosen when
                // it exists, and index 0 is chosen when only the fixed row is present.
                if (activity.serviceSelected > 0) {
                    activity.serviceListViewOnSelect(activity.serviceSelected);
                } else if(activity.serviceList.size() >= 2) {
                    activity.serviceListViewOnSelect(1);
                } else if(activity.serviceList.size() == 1){
                    activity.serviceListViewOnSelect(0);
                }

                // At most two rows means the fixed row plus at most one service, so the middle tab
                // is made unclickable and grayed out because there is nothing to choose between.
                // Nothing here turns it back on when more services arrive.
                if(activity.serviceList.size() <= 2){
                    activity.tabMidBtnLayout.setClickable(false);
                    activity.tabMidBtn.setTextColor(Color.GRAY);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public AdapterUtils.AdapterHandler adapterhandler = new AdapterUtils.AdapterHandler() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent, List<Map<String, String>> dataList,
                            LayoutInflater mInflater, Activity act) {
            try {
                ViewHold holder;
                // Standard view-holder reuse: a new row is inflated and its views are looked up
                // once, then cached in the tag for recycled rows.
                if (convertView == null) {
                    holder = new ViewHold();
                    convertView = mInflater.inflate(R.layout.activity_t2_dealer_list_item, null);

                    holder.imgV =  (ImageView) convertView.findViewById(R.id.imgV);
                    holder.nameV = (TextView) convertView.findViewById(R.id.nameV);
                    holder.distanceV = (TextView) convertView.findViewById(R.id.distanceV);
                    holder.addressV = (TextView) convertView.findViewById(R.id.addressV);
                    holder.serviceStringV = (TextView) convertView.findViewById(R.id.serviceStringV);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHold) convertView.getTag();
                }

                Map<String, String> map = dataList.get(position);

                int load_res = 0;
                // The default drawable is passed only when the ImageView is empty. A recycled view
                // that already shows an image passes 0 to loadImg instead.
                if (holder.imgV.getDrawable() == null){
                    load_res = R.drawable.adv_default;
                }
                VolleyUtils1.loadImg(map.get("imageUrl"), holder.imgV, load_res);
                holder.nameV.setText(map.get("name"));
                holder.addressV.setText(map.get("address"));
                holder.distanceV.setText(map.get("distance"));


                // Prefixes the label text to the joined service names built in
                // jsonHandlerByVolley.
                holder.serviceStringV.setText("服务项目："+map.get("serviceString"));

            } catch (Exception e) {
                // Any binding error is logged and the row is returned as far as it was bound, so
                // one bad map does not stop the list from drawing.
                e.printStackTrace();
            }

            return convertView;

        }
    };

    /**
     * Appends to activity.serviceList, so callers clear it first. Row 0 is a fixed heading with an
     * empty id and ignoreBrand "true". Each later row takes its id from the item's "name" field
     * and its label from "text".
     */
    private void getServiceList(String s) throws Exception {
        JSONArray jsonArrayItems = new JSONArray(s);

        if (jsonArrayItems != null) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("id", "");
            map.put("name", "服务项目");
            map.put("ignoreBrand", "true");
            activity.serviceList.add(map);
            for (int i = 0; i < jsonArrayItems.length(); i++) {
                JSONObject jsonObjTmp = jsonArrayItems.getJSONObject(i);
                map = new HashMap<String, String>();
                String id = CommonUtils.optString(jsonObjTmp, "name");
                map.put("id", id);
                map.put("name", CommonUtils.optString(jsonObjTmp, "text"));
                map.put("ignoreBrand", CommonUtils.optString(jsonObjTmp, "ignoreBrand"));
                //优惠券处理,有jsonObjTmp中就添加
                //H5处理
                if(null != activity.from && activity.from.equals("indexh5")){
                    if(null != activity.filterFromMyTicketDetails && !activity.filterFromMyTicketDetails.equals("")
                            && null != activity.couponServices && activity.couponServices.length() > 0
                            && Arrays.asList(activity.couponServices.split(",")).contains(id) ){
                        // i + 1 is the list position because of the heading at 0 and because
                        // nothing is skipped in this branch. If several services match, the last
                        // one wins. For example, with couponServices "wash" and items [oil, wash],
                        // serviceSelected becomes 2.
                        activity.serviceSelected = i+1;
                    }
                }else{
                    if (null != activity.filterFromMyTicketDetails && !activity.filterFromMyTicketDetails.equals("")
                            && null != activity.couponServices && activity.couponServices.length() > 0
                            && !Arrays.asList(activity.couponServices.split(",")).contains(id)) {
                        // Skips the row, so list positions no longer follow item indexes. For
                        // example, with couponServices "wash" and items [oil, wash], the list
                        // becomes [heading, wash].
                        continue;
                    }
                }
                activity.serviceList.add(map);
            }
        }
    }

    /**
     * Caches the row's child views in the row's tag, so getView looks them up only when a row is
     * first inflated.
     */
    private class ViewHold {
        public ImageView imgV;
        public TextView nameV,addressV,distanceV;
        public TextView serviceStringV ;
    }

}
