/*
 * Shows one car series' detail screen: an image banner, year tabs that filter the model list, a
 * price-inquiry button and a customer-service button. onCreate takes the series id, title, price
 * and logo from the launching Intent, wires the views and queues Volley GET requests for the
 * banner images, the series' cars and the dealers of a preset region. Parsing the cars response is
 * left to T2CarListDetailUtils.jsonHandlerByVolley. Picking a year tab copies the matching
 * "children" rows out of the inherited basePriceCarDataMapAll and posts them to the inherited
 * mUIHandler. Dealer results go into the static maps of T2DataContainer and
 * T2ChooseDistributorListUtils and into the public dealerStr and dealersLen fields.
 */
package cn.norvotor.T2.index.basePriceQueryCar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.norvotor.MyApplication;
import cn.norvotor.R;
import cn.norvotor.T2.index.basePriceQueryCar.utils.T2CarListDetailUtils;
import cn.norvotor.T2.index.basePriceQueryCar.utils.T2ChooseDistributorListUtils;
import cn.norvotor.T2.index.basePriceQueryCar.utils.T2DataContainer;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Constant;
import cn.norvotor.utils.adapter.AdapterUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volleyUtils.VolleyUtils1;
import com.solo.pulldown.PullDownActivity;
import com.solo.pulldown.PullDownView;
import com.umeng.analytics.MobclickAgent;
import com.utils.imageSwitcher.GuideGallery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class T2CarListDetailActivity extends PullDownActivity implements
        PullDownView.OnPullDownListener, AdapterView.OnItemClickListener, View.OnClickListener {
    private T2CarListDetailActivity act;
    private CommonUtils comUtils = null;
    private T2CarListDetailUtils carListDetailUtils = null;
    private ImageView back;
    private TextView title;

    /**
     * Filled in onCreate from the CommonUtils store, under a key made of the fixed prefix followed
     * by the series id, with null as the fallback.
     */
    private String carListDetailActivityResult = "";
    public GuideGallery images_ga;

    public RadioButton tabBtn1, tabBtn2, tabBtn3, tabBtn4, tabBtn5;

    public String cxName;

    private String year = "";

    private RadioGroup tabRadioGroup;

    /**
     * Copied from MyApplication on every onResume and used as query parameters by
     * executeVolley4Region.
     */
    public String lat;// 纬度

    public String lng;// 经度

    private MyApplication myApplication;

    /**
     * Set to "10" and "上海" by executeVolley before the dealer request, and overwritten by
     * region4executeVolley1 when a region response parses.
     */
    private String region, regionName;

    private String cxLogo, cxPrice;

    /**
     * Takes the year from the checked button's label, so the tab texts must equal the keys of
     * basePriceCarDataMapAll; an id not in the switch leaves year unchanged and loads nothing.
     */
    private RadioGroup.OnCheckedChangeListener dateRadioGroupOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {// 根据所选年款显示对应的车型列表
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.tabBtn1:
                    year = (String) tabBtn1.getText();
                    getMapList();
                    break;
                case R.id.tabBtn2:
                    year = (String) tabBtn2.getText();
                    getMapList();
                    break;
                case R.id.tabBtn3:
                    year = (String) tabBtn3.getText();
                    getMapList();
                    break;
                case R.id.tabBtn4:
                    year = (String) tabBtn4.getText();
                    getMapList();
                    break;
                case R.id.tabBtn5:
                    year = (String) tabBtn5.getText();
                    getMapList();
                    break;
            }
        }
    };

    /**
     * Order matters: cxid must be read before the banner, cars and dealer URLs are built, and the
     * list adapter and pull-down view must exist before executeVolley's responses arrive.
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_t2_index_basepricequerycar_cardlistdetail);
        comUtils = new CommonUtils(this, null);
        setName("SeekCarsModel");
        carListDetailUtils = new T2CarListDetailUtils(comUtils, this, this);
        cxid = getIntent().getStringExtra("cxid");
        cxName = getIntent().getStringExtra("title");
        cxPrice = getIntent().getStringExtra("price");
        cxLogo = getIntent().getStringExtra("logo");

        // The key includes cxid, so each series has its own cached entry.
        carListDetailActivityResult = comUtils
                .getString("carListDetailActivityResult" + cxid, null);
        back = (ImageView) findViewById(R.id.back_iv);
        title = (TextView) findViewById(R.id.title_tv);
        back.setVisibility(View.VISIBLE);
        title.setText(cxName);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Queued before the tab buttons are looked up; only the view lookups in its response
        // listener depend on the inflated layout.
        executeVolley4initAdv();
        tabRadioGroup = (RadioGroup) this.findViewById(R.id.tabRadioGroup);
        tabBtn1 = (RadioButton) this.findViewById(R.id.tabBtn1);
        tabBtn2 = (RadioButton) this.findViewById(R.id.tabBtn2);
        tabBtn3 = (RadioButton) this.findViewById(R.id.tabBtn3);
        tabBtn4 = (RadioButton) this.findViewById(R.id.tabBtn4);
        tabBtn5 = (RadioButton) this.findViewById(R.id.tabBtn5);

        tabRadioGroup
                .setOnCheckedChangeListener(dateRadioGroupOnCheckedChangeListener);

        mPullDownView = (PullDownView) findViewById(R.id.pullDownView);
        mPullDownView.setOnPullDownListener(this);

        mListView = mPullDownView.getListView();
        mListView.setOnItemClickListener(this);
        mListView.setDivider(null);

        // The adapter is bound to the inherited dataMapList, and row rendering goes through the
        // handler supplied by T2CarListDetailUtils.
        myAdapter = new AdapterUtils(this, dataMapList,
                carListDetailUtils.adapterhandler);
        mListView.setAdapter(myAdapter);
        // Footer and header are hidden, and onRefresh and onMore do nothing, so no network paging
        // happens from pull gestures.
        mPullDownView.enableAutoFetchMore(true, 1);
        mPullDownView.setHideFooter();
        mPullDownView.setHideHeader();

        fetchPriceV = findViewById(R.id.fetchPriceV);
        customerServiceV = findViewById(R.id.customerServiceV);

        fetchPriceV.setOnClickListener(this);
        customerServiceV.setOnClickListener(this);

        myApplication = (MyApplication) getApplication();
        // Marks the query as covering all statuses before the first load.
        QueryStatus = Constant.QueryStatues_ALL;
        executeVolley();
    }

    private View fetchPriceV, customerServiceV;

    @Override
    public void onClick(View v) {
        // JSONObject.put can throw JSONException; the catch prints it and the click then does
        // nothing more.
        try {
            switch (v.getId()) {
                case R.id.fetchPriceV:// 价格咨询
                    Intent intent = new Intent(getBaseContext(),
                            T2BasePriceQueryCarActivity.class);
                    startActivity(intent);
                    break;
                case R.id.customerServiceV:// 客服中心
                    // The message sent to customer service is shaped as
                    // {"track":{"title":..,"price":..,"img_url":..}} from the values taken from
                    // the launching Intent.
                    JSONObject track = new JSONObject();
                    track.put("title", cxName);
                    track.put("price", cxPrice);
                    track.put("img_url", cxLogo);
                    JSONObject msgType = new JSONObject();
                    msgType.put("track", track);
                    Log.d("msgType.toString()", msgType.toString());
                    comUtils.contactYuncarServicer("底价寻车", msgType.toString());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests open/car-brand-images?id=<cxid> and fills the GuideGallery from a JSON array whose
     * elements carry "imageUrl".
     */
    private void executeVolley4initAdv() {
        StringBuilder urlSb = new StringBuilder(
                VolleyUtils1.getAbsoluteUrl("open/car-brand-images"));
        urlSb.append("?");
        urlSb.append("id=").append(cxid);
        Log.d("urlSb", urlSb.toString());
        Request<String> stringRequestByGet = new StringRequest(Request.Method.GET,
                urlSb.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    // The default image is hidden once the response parses, so it stays when
                    // it can't be parsed.
                    JSONArray jsonArray = new JSONArray(response);
                    findViewById(R.id.advDefaultImg)
                            .setVisibility(View.GONE);
                    images_ga = (GuideGallery) findViewById(R.id.image_wall_gallery);
                    // All three gallery lists are cleared and then grown by one entry per image,
                    // so they keep equal lengths; the link and name entries are empty strings.
                    images_ga.getImageUrls().clear();
                    images_ga.getImageLinkUrls().clear();
                    images_ga.getAdNameList().clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String imageUrl = jsonArray.getJSONObject(i)
                                .optString("imageUrl");
                        images_ga.getImageUrls().add(imageUrl);
                        images_ga.getImageLinkUrls().add("");
                        images_ga.getAdNameList()
                                .add("");
                    }
                    // The item layout is set before init so init builds the pages with it.
                    images_ga.setItemLayout(R.layout.item_image_adapter4t2);
                    images_ga.init(T2CarListDetailActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, new VolleyUtils1(comUtils, null).errorListener);
        VolleyUtils1.getInstance().add(stringRequestByGet);
    }

    /**
     * Queues the cars request for open/cars?id=<cxid> and then the dealer request; Volley may
     * deliver the two responses in either order.
     */
    public void executeVolley() {
        StringBuilder urlSb = new StringBuilder(
                VolleyUtils1.getAbsoluteUrl("open/cars"));
        urlSb.append("?");
        urlSb.append("id=").append(cxid);
        Log.d("urlSb", urlSb.toString());
        Request<String> stringRequestByGet = new StringRequest(Request.Method.GET,
                urlSb.toString(), carListDetailUtils.jsonHandlerByVolley,
                new VolleyUtils1(comUtils, null).errorListener);
        VolleyUtils1.getInstance().add(stringRequestByGet);
        region = "10";
        regionName = "上海";
        executeVolleyForDealer(region, regionName);
    }

    /**
     * With year "2016", only the entry whose trimmed key equals "2016" contributes its "children"
     * rows; when no key matches, an empty list is still posted, which clears the shown list.
     */
    private void getMapList() {

        List<Map<String, String>> dataListCurrentPage = new ArrayList<Map<String, String>>();
        // Message what=1 carries the filtered rows as obj; the handler, not this method, replaces
        // the adapter data.
        Message msg = mUIHandler.obtainMessage(1);
        Set<String> set = basePriceCarDataMapAll.keySet();
        Iterator<String> it = set.iterator();
        while (it.hasNext()) {
            String key = it.next().trim();

            if (key.equals(year.trim())) {
                List<Map<String, String>> listMap = basePriceCarDataMapAll.get(key).get("children");
                for (int i = 0; i < listMap.size(); i++) {
                    dataListCurrentPage.add(listMap.get(i));
                }
            }
        }
        msg.obj = dataListCurrentPage;
        msg.sendToTarget();
        mPullDownView.RefreshComplete();
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onMore() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Positions are shifted down by one, so a tap on position 0 gives index -1, and the
        // resulting exception is caught and printed.
        int i = position - 1;
        try {
            Map<String, String> map = dataMapList.get(i);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // 获取当前地理位置
        if (TextUtils.isEmpty(myApplication.getLocation()))
            comUtils.showLong("获取当前地理位置失败。。。");
        lat = myApplication.getLat();
        lng = myApplication.getLng();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches on resultCode alone; any RESULT_OK return redraws the list with its current
        // data.
        switch (resultCode) {
            case Activity.RESULT_OK:
                myAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    // 查询的地区信息
    private void executeVolley4Region() {
        StringBuilder urlSb = new StringBuilder(
                VolleyUtils1.getAbsoluteUrl("open/region"));
        urlSb.append("?");
        urlSb.append("lat=").append(lat).append("&");
        urlSb.append("lng=").append(lng);
        Log.d("urlSb", urlSb.toString());
        Request<String> stringRequestByGet = new StringRequest(Request.Method.GET,
                urlSb.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // The raw response is kept in T2DataContainer before parsing, so other code can
                // read it.
                T2DataContainer.regionResponse = s;
                region4executeVolley1();

            }
        }, new VolleyUtils1(comUtils, null).errorListener);
        VolleyUtils1.getInstance().add(stringRequestByGet);
    }

    // 解析地区id和名称
    private void region4executeVolley1() {

        try {
            String s = T2DataContainer.regionResponse;
            if (s != null) {
                JSONObject jsonObject = new JSONObject(s);
                region = jsonObject.optString("id");
                regionName = jsonObject.optString("name");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reset and rebuilt by each dealer response, as "dealers:[" followed by the comma-separated
     * ids and "]".
     */
    public StringBuilder dealersSB = new StringBuilder("");
    public String cxid;
    /**
     * Dealer count as text, set only after a dealer response parses; null until then.
     */
    public String dealersLen = null;
    public String dealerStr = null;

    // 获取经销商
    private void executeVolleyForDealer(final String region, final String regionName) {
        final String service = "CAR_NEW";
        StringBuilder urlSb = new StringBuilder(
                VolleyUtils1.getAbsoluteUrl("open/dealer-in-region-brand-service"));
        urlSb.append("?");
        urlSb.append("region=").append(region).append("&");
        urlSb.append("series=").append(cxid).append("&");
        urlSb.append("service=").append(service);
        Log.d("urlSb", urlSb.toString());
        Request<String> stringRequestByGet = new StringRequest(Request.Method.GET,
                urlSb.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String dealerJsonStr) {
                try {
                    JSONArray jsonArray = new JSONArray(dealerJsonStr);
                    int dealerLen = jsonArray.length();
                    // The per-series map lives in static T2DataContainer storage keyed by cxid, so
                    // it outlives this Activity and is created on first use.
                    Map<String, List<String>> dealersByRegionSelected = T2DataContainer.dealersByCXSelected
                            .get(cxid);
                    if (dealersByRegionSelected == null) {
                        dealersByRegionSelected = new HashMap<String, List<String>>();
                        T2DataContainer.dealersByCXSelected.put(cxid,
                                dealersByRegionSelected);
                    }
                    // One list is created per response and filled in the loop; once stored it is
                    // the same object, so ids added later still reach the stored entry.
                    List<String> dealers = new ArrayList<String>();
                    dealersSB.setLength(0);
                    dealersSB.append("dealers:[");
                    for (int j = 0; j < dealerLen; j++) {

                        String dealerId = jsonArray.optJSONObject(j)
                                .optString("id");
                        dealersSB.append(dealerId).append(",");
                        // Set inside the loop, so the current region in
                        // T2ChooseDistributorListUtils changes only when at least one dealer comes
                        // back.
                        T2ChooseDistributorListUtils.regionCurrent = region;
                        T2ChooseDistributorListUtils.regionNameCurrent = regionName;
                        dealers.add(dealerId);
                        // With region "10" and regionName "上海" the key is "10##上海全部"; an existing
                        // key keeps its earlier list, and an empty response stores nothing.
                        String regionKey = region + "##" + regionName + "全部";
                        if (!dealersByRegionSelected.containsKey(regionKey)) {
                            dealersByRegionSelected.put(regionKey, dealers);
                        }
                    }
                    // Removing the trailing comma only when ids were appended gives
                    // "dealers:[7,9]" for ids 7 and 9, and "dealers:[]" for an empty array.
                    if (dealerLen > 0)
                        dealersSB.deleteCharAt(dealersSB.lastIndexOf(","));
                    dealersSB.append("]");
                    dealersLen = String.valueOf(dealerLen);
                    dealerStr = dealersSB.toString();
                    Log.d("-----b", T2DataContainer.dealersByCXSelected + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new VolleyUtils1(comUtils, null).errorListener);
        VolleyUtils1.getInstance().add(stringRequestByGet);
    }
}
