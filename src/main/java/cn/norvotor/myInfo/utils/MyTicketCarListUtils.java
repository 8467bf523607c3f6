/*
 * Lists the user's cars from a Volley response, marks one car as the default, and drives the
 * activity's bottom button from that car. The response listener flattens each JSON car, with its
 * nested brand and region, into a string map. It then hands the page to the
 * MyTicketCarListActivity UI handler with a code chosen by QueryStatus. The adapter handler binds
 * each map into a row, and the row that counts as default calls setDefault, which sets the bottom
 * button's text, look and action. The selected car id lives in the adapter handler, so a checkbox
 * click changes it and redraws the list.
 */
package cn.norvotor.myInfo.utils;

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
import cn.norvotor.myInfo.MyTicketCarListActivity;
import cn.norvotor.myInfo.MyTicketDetailsActivity;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Constant;
import cn.norvotor.utils.adapter.AdapterUtils;

import com.android.volley.Response;
import com.android.volleyUtils.VolleyUtils1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyTicketCarListUtils {

	private CommonUtils comUtils;
	private MyTicketCarListActivity activity;

	public MyTicketCarListUtils(CommonUtils comUtils, MyTicketCarListActivity act) {
		this.comUtils = comUtils;
		this.activity = act;
	}

    public Response.Listener<String> jsonHandlerCarListByVolley = new Response.Listener<String>() {

        // One list instance is reused for every response: it is cleared before parsing, and that
        // same object is sent in the message.
        List<Map<String, String>> dataListCurrentPage = new ArrayList<Map<String, String>>();

        @Override
        public void onResponse(String s) {

            try {
                Log.d("ssss", s);
                dataListCurrentPage.clear();
                // A body that is not a JSON array throws here. The catch skips the rest, and the
                // finally block still ends the refresh.
                JSONArray jsonArray = new JSONArray(s);
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        String id = jsonObject.optString("id");
                        String carLicense = jsonObject.optString("carLicense");
                        String carStatus = jsonObject.optString("carStatus");
                        String paperStatus = jsonObject.optString("paperStatus");
                        String paperStatusComment = jsonObject.optString("paperStatusComment");
                        String peccancyStatus = jsonObject.optString("peccancyStatus");
                        // optJSONObject returns null when brand or region is absent, so such a car
                        // throws a NullPointerException. Parsing then stops, no message is sent,
                        // and only the finally block runs.
                        String brandId = jsonObject.optJSONObject("brand").optString("id");
                        String brandName = jsonObject.optJSONObject("brand").optString("name");
                        String brandImageUrl = jsonObject.optJSONObject("brand").optString("imageUrl");
                        String regionId = jsonObject.optJSONObject("region").optString("id");
                        String regionName = jsonObject.optJSONObject("region").optString("name");

                        Map<String, String> map = new HashMap<String, String>();
                        map.put("id", id);
                        map.put("carLicense", carLicense);
                        map.put("carStatus", carStatus);
                        map.put("paperStatus", paperStatus);
                        map.put("paperStatusComment", paperStatusComment);
                        map.put("peccancyStatus", peccancyStatus);
                        map.put("brandId", brandId);
                        map.put("brandName", brandName);
                        map.put("brandImageUrl", brandImageUrl);
                        map.put("regionId", regionId);
                        map.put("regionName", regionName);

                        dataListCurrentPage.add(map);

                    }
                }

                activity.myAdapter.notifyDataSetChanged();

                // Code 0 for All, 2 for More and 1 for Refresh. Refresh also ends the pull-down
                // refresh here, and the finally block ends it again.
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
                }
                // The message above is handled later on the handler's looper, so dataMapList may
                // not yet hold this page. Checking both sizes shows the add-car prompt only when
                // neither list has a car.
                if(activity.dataMapList.size() ==0&&dataListCurrentPage.size() ==0) {
                    activity.bottomBtn.setText("请添加您的爱车");
                    activity.bottomBtn.setBackgroundResource(R.drawable.button_corner_bg_redfilled_slow);
                    activity.bottomBtn.setClickable(true);
                    activity.bottomBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the add screen with pagetype add, then finishes this list
                            // activity.
                            Intent intent = new Intent(activity, T2MyCarDetailActivity.class);
                            CommonUtils.putExtra(intent, "pagetype", "add");
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on error, so the pull-down view never stays refreshing, and
                // its footer text is cleared.
                activity.mPullDownView.RefreshComplete();
                activity.mPullDownView.notifyDidMore("");
            }

        }
    };
    public AdapterUtils.AdapterHandler adapterhandler = new AdapterUtils.AdapterHandler() {

        // Id of the car the user checked; 0 means no choice yet, which makes the first row the
        // default. It lives in this handler, so it is shared by all rows and survives reloads of
        // the data.
        private int selectCarId=0;

        public View getView(final int position, View convertView, ViewGroup parent,
                            List<Map<String, String>> dataList,
                            LayoutInflater mInflater, Activity act) {
            try {
                final ViewHold holder;
                if (convertView == null) {
                    holder = new ViewHold();
                    convertView = mInflater.inflate(R.layout.activity_myticket_car_item, null);

                    holder.brandImageUrlV = (ImageView) convertView.findViewById(R.id.brandImageUrlV);
                    holder.carLicenseV = (TextView) convertView.findViewById(R.id.carLicenseV);
                    holder.paperStatusCommentV = (TextView) convertView.findViewById(R.id.paperStatusCommentV);
                    holder.brandNameV = (TextView) convertView.findViewById(R.id.brandNameV);
                    holder.defaultCarCB = (CheckBox) convertView.findViewById(R.id.defaultCarCB);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHold) convertView.getTag();
                }
                final Map<String, String> map = dataList.get(position);
                final String id = map.get("id");
                final String carLicense = map.get("carLicense");
                final String carStatus = map.get("carStatus");
                final String paperStatus = map.get("paperStatus");
                final String paperStatusComment = map.get("paperStatusComment");
                final String peccancyStatus = map.get("peccancyStatus");
                final String brandId = map.get("brandId");
                final String brandName = map.get("brandName");
                final String brandImageUrl = map.get("brandImageUrl");
                final String regionId = map.get("regionId");
                final String regionName = map.get("regionName");

                // The placeholder resource is passed only while the image view has no drawable. A
                // recycled view that already shows an image gets 0 instead.
                int imgD = 0;
                if (holder.brandImageUrlV.getDrawable() == null) {
                    imgD = R.drawable.adv_default;
                }

                VolleyUtils1.loadImg(brandImageUrl, holder.brandImageUrlV,
                        imgD);
                holder.carLicenseV.setText(carLicense);
                holder.paperStatusCommentV.setText(paperStatusComment);
                holder.brandNameV.setText(brandName);

                // VALID gets one background color, and any other status, including an empty one,
                // gets the other.
                if(paperStatus.equals("VALID")){
                    holder.paperStatusCommentV.setBackgroundColor(Color.parseColor("#ff006600"));
                }else{
                    holder.paperStatusCommentV.setBackgroundColor(Color.parseColor("#ffc91623"));
                }

                Log.d("selectCarId",""+selectCarId);
                Log.d("position",""+position);

                // Example: with selectCarId 0, row 0 is the default. After the user checks the car
                // with id 42, selectCarId becomes 42, and the redraw checks only rows whose id
                // parses to 42 and unchecks the rest. An id that does not parse throws here, so
                // that row's click listener is not replaced.
                if(selectCarId==0 && position==0){
                        setDefault(map,holder);
                }else if (selectCarId==Integer.parseInt(id)){
                        setDefault(map,holder);
                }else{
                    holder.defaultCarCB.setChecked(false);
                }

            // Set again on every bind so the listener captures this row's id. The car shown as
            // default can't be unchecked: its box is checked again. The redraw unchecks the car
            // selected before.
            holder.defaultCarCB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // CheckBox toggles itself before the click listener runs, so isChecked already
                    // reports the new state.
                    CheckBox cb = (CheckBox)view;
                    if(cb.isChecked()){
                        selectCarId = Integer.parseInt(id);
                        activity.myAdapter.notifyDataSetChanged();
                    } else {
                        cb.setChecked(true);
                    }
                }
            });


            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;

        }
    };

    /**
     * Checks the row's box and sets up the bottom button for this car. It runs while rows are
     * bound, so the button follows the last default row drawn.
     */
    private void  setDefault(Map<String, String> map,ViewHold holder ){
        final String id = map.get("id");
        final String carLicense = map.get("carLicense");
        final String carStatus = map.get("carStatus");
        final String paperStatus = map.get("paperStatus");
        final String paperStatusComment = map.get("paperStatusComment");
        final String peccancyStatus = map.get("peccancyStatus");
        final String brandId = map.get("brandId");
        final String brandName = map.get("brandName");
        final String brandImageUrl = map.get("brandImageUrl");
        final String regionId = map.get("regionId");
        final String regionName = map.get("regionName");

        holder.defaultCarCB.setChecked(true);

        // The static couponCarValid of MyTicketDetailsActivity takes priority: when it equals
        // NONE, the button offers use-now whatever the paper status. Otherwise, VALID offers
        // use-now, UPLOAD shows a grey disabled wait state, and any other status leads to
        // certification.
        if (MyTicketDetailsActivity.couponCarValid!=null&&MyTicketDetailsActivity.couponCarValid.equals("NONE")) {
            activity.bottomBtn.setText("立即使用");
            activity.bottomBtn.setBackgroundResource(R.drawable.button_corner_bg_redfilled_slow);
            activity.bottomBtn.setClickable(true);
            activity.bottomBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Joins activity.code2Num and this car's license, as read at bind time, with
                    // order=0. The result is opened through comUtils.openWebBridge.
                    String directUrl = "ya/user/coupon-qrcode?code=" + activity.code2Num + "&licence=" + carLicense + "&order=0";
                    comUtils.openWebBridge(directUrl, null);
                }
            });

        } else if (paperStatus.equals("VALID")) {
            activity.bottomBtn.setText("立即使用");
            activity.bottomBtn.setBackgroundResource(R.drawable.button_corner_bg_redfilled_slow);
            activity.bottomBtn.setClickable(true);
            activity.bottomBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String directUrl = "ya/user/coupon-qrcode?code=" + activity.code2Num + "&licence=" + carLicense + "&order=0";
                    comUtils.openWebBridge(directUrl, null);
                }
            });

        } else if (paperStatus.equals("UPLOAD")) {
            // No new listener is set here. setClickable(false) is what blocks clicks, and a
            // listener set for an earlier car stays attached.
            activity.bottomBtn.setText("等待认证通过");
            activity.bottomBtn.setBackgroundColor(Color.parseColor("#ffcccccc"));
            activity.bottomBtn.setClickable(false);

        } else{
            activity.bottomBtn.setText("前往认证");
            activity.bottomBtn.setBackgroundResource(R.drawable.button_corner_bg_redfilled_slow);
            activity.bottomBtn.setClickable(true);

            activity.bottomBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the car detail screen with this car's id. Unlike the add path, this
                    // list is not finished.
                    Intent intent = new Intent(activity, T2MyCarDetailActivity.class);
                    CommonUtils.putExtra(intent, "carId", id);
                    activity.startActivity(intent);

                }
            });
        }
    }

    /**
     * Holds a row's views in the row's tag, so recycled rows skip findViewById.
     */
    private class ViewHold {
        public ImageView brandImageUrlV;
        public TextView carLicenseV,
                paperStatusCommentV,
                brandNameV;
        public CheckBox defaultCarCB;
    }
}
