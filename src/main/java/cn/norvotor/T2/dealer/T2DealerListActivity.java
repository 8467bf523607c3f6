/*
 * Shows a paged, pull-to-refresh list of service dealers filtered by region, service and car
 * brand, with three tab buttons that slide open picker panels over a shelter overlay. onCreate
 * reads the intent extras and builds the region, brand and service pickers, each loaded by its own
 * GET request whose reply is handled in T2DealerListUtils, then wires the pull-down list. Dealer
 * pages come from executeVolley, which reads the filter fields only when its delayed runnable
 * runs. onRefresh first looks up the signed-in user's default car through executeVolleyMyCarList,
 * while onRefresh1 queries dealers directly. When a coupon filter JSON arrives in the intent, its
 * services and series ids stand in for any unchosen filter, and tapping a dealer leads to the
 * coupon flow instead of the dealer details.
 */
package cn.norvotor.T2.dealer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvotor.MainTabActivity;
import cn.norvotor.MyApplication;
import cn.norvotor.R;
import cn.norvotor.T2.dealer.utils.T2DealerListUtils;
import cn.norvotor.myInfo.MyTicketCarListActivity;
import cn.norvotor.myInfo.utils.CityListView1Adapter;
import cn.norvotor.myInfo.utils.CityListView2Adapter;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Constant;
import cn.norvotor.utils.DataContainer;
import cn.norvotor.utils.adapter.AdapterUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volleyUtils.VolleyUtils1;
import com.core.utils.UserInfo;
import com.solo.pulldown.PullDownActivity;
import com.solo.pulldown.PullDownView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the pull-down listener, the click listener of the dealer rows, and the click listener of
 * the back button, the three tabs and the shelter. The dealer list state it uses (mPullDownView,
 * mListView, myAdapter, dataMapList, pageNo, QueryStatus, hasNextPage) comes from
 * PullDownActivity.
 */
public class T2DealerListActivity extends PullDownActivity implements PullDownView.OnPullDownListener, AdapterView.OnItemClickListener, View.OnClickListener {

    private ImageView back;
    /**
     * Overlay shown behind whichever picker panel is open; a tap on it closes every open panel.
     */
    private View shelterLayout;
    private View areaLayout;
    private View serviceLayout;
    private View brandLayout;
    private TextView title;
    private LinearLayout tabLeftBtnLayout;
    public LinearLayout tabMidBtnLayout;
    private LinearLayout tabRightLayout;
    private CheckBox tabLeftBtn;
    public CheckBox tabMidBtn;
    private CheckBox tabRightBtn;
    private View viewCity;
    private View viewBrand;
    private ListView cityListView1;
    private ListView cityListView2;
    private ListView brandListView1;
    private ListView brandListView2;
    private ListView serviceListView;

    private CommonUtils comUtils;
    private T2DealerListUtils t2DealerListUtils = null;
    public String lng;
    public String lat;
    /**
     * Region id sent as region= in the dealer, service and brand requests; it starts as "10",
     * labelled by regionName on the left tab, and becomes "0" when the whole-country entry is
     * picked.
     */
    public String region = "10";
    public String regionName = "上海市";
    /**
     * Service id sent as service=; empty means no service filter, and serviceText is the label
     * shown on the middle tab.
     */
    public String serviceName = "";
    public String serviceText = "";
    /**
     * Brand or series id sent as brand=; empty at start, "0" for all brands, otherwise a series
     * picked in the second brand list or the user's default brand.
     */
    public String brandCXId = "";
    public String brandCXName = "";

    /**
     * Backing lists of the five picker adapters: provinces and their cities, brands and their
     * series, and services. Each entry is read through its "id" and "name" keys, and service
     * entries also through "ignoreBrand".
     */
    public List<Map<String, String>> cityList1 = new ArrayList<Map<String, String>>();
    public List<Map<String, String>> cityList2 = new ArrayList<Map<String, String>>();
    public List<Map<String, String>> brandList1 = new ArrayList<Map<String, String>>();
    public List<Map<String, String>> brandList2 = new ArrayList<Map<String, String>>();
    public List<Map<String, String>> serviceList = new ArrayList<Map<String, String>>();

    public CityListView1Adapter simpleAdapter1;
    public CityListView2Adapter simpleAdapter2;
    public CityListView1Adapter brandsimpleAdapter1;
    public CityListView2Adapter brandsimpleAdapter2;
    public CityListView2Adapter servicesimpleAdapter;
    /**
     * Intent extra; the value "index" makes back switch the main tab host to its first tab instead
     * of finishing.
     */
    public String from;

    public int serviceSelected = 0;
    /**
     * Ids parsed from the selected rows of the first region list and the first brand list; 0 marks
     * the all-entry.
     */
    public int provinceId;
    public String citySelected;
    public String brandSelected;
    public int brandId;
    public MyApplication myApplication;
    /**
     * Slide-in and slide-out animations shared by the three panels, loaded in initView.
     */
    Animation animIn = null;
    Animation animOut = null;
    /**
     * Intent extra opened in the web bridge when a dealer is tapped in coupon mode; when it is
     * empty, the car list screen opens instead.
     */
    private String directUrl;
    private AdapterView.OnItemClickListener serviceListViewOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            serviceListViewOnSelect(position);
        }
    };

    /**
     * Picking a service always resets the brand to "0"/全品牌 first. A service marked ignoreBrand
     * "true" then disables the brand tab. Otherwise the user's default car brand is applied, if
     * one was found and the filter names no series (repair and upkeep names the chosen car's).
     */
    public void serviceListViewOnSelect(int position) {

        servicesimpleAdapter.setSelectPostion(position);
        servicesimpleAdapter.notifyDataSetChanged();
        serviceName = serviceList.get(position).get("id");
        serviceText = serviceList.get(position).get("name");
        // Re-enables the brand tab up front, because a service chosen earlier with ignoreBrand
        // "true" may have disabled it.
        tabRightLayout.setClickable(true);
        tabRightBtn.setTextColor(DataContainer.Color_black);

        brandCXId = "0";
        brandCXName = "全品牌";
        tabRightBtn.setText(brandCXName);

        String ignoreBrand = serviceList.get(position).get("ignoreBrand");
        Log.d("ignoreBrand", ignoreBrand + "");
        if (ignoreBrand != null && ignoreBrand.equals("true")) {
            tabRightLayout.setClickable(false);
            tabRightBtn.setTextColor(Color.GRAY);
        } else {
            if (brandParentIdDefault != null && TextUtils.isEmpty(couponSeriesIds)) {
                brandCXId = brandParentIdDefault;
                brandCXName = brandParentNameDefault;
                tabRightBtn.setText(brandCXName);
            }
        }

        // The middle tab shows the chosen service name, and the list is then requeried at once,
        // skipping the car list request that onRefresh makes.
        tabMidBtn.setText(serviceText);
        //刷新下面列表数据
        onRefresh1();
        // Closes whichever panel is open, each with its slide-out animation.
        if (areaLayout.isShown()) {
            hideAreaLayout();
        }
        if (brandLayout.isShown()) {
            hideBrandLayout();
        }
        if (serviceLayout.isShown()) {
            hideServiceLayout();
        }
    }

    private AdapterView.OnItemClickListener brandListView1OnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Empties the series list before the new brand is handled, so the previous brand's
            // series do not stay visible.
            brandList2.clear();
            brandsimpleAdapter1.setSelectPostion(position);
            brandsimpleAdapter1.notifyDataSetChanged();
            // Integer.parseInt needs a numeric id. brandName is kept so that a later series pick
            // can prefix it on the tab.
            brandId = Integer.parseInt(brandList1.get(position).get("id"));
            brandName = brandList1.get(position).get("name");
            // Id 0 is the all-brands entry: it has no series, so the filter is reset to "0" and
            // the list refreshes right away.
            if (brandId == 0) {
                tabRightBtn.setText(brandName);
                brandCXId = "0";
                brandCXName = "全品牌";
                onRefresh();
                if (areaLayout.isShown()) {
                    hideAreaLayout();
                }
                if (brandLayout.isShown()) {
                    hideBrandLayout();
                }
                if (serviceLayout.isShown()) {
                    hideServiceLayout();
                }
            } else {
                // Any other brand asks for the region's brand data again. Only region is in the
                // URL; the reply goes to jsonHandlerBrandCXByVolley and errors go to a
                // VolleyUtils1 listener built without a pull-down view.
                StringRequest stringRequestByGet = new StringRequest(Request.Method.GET,
                        VolleyUtils1.getAbsoluteUrl("miscellaneous/services-brand?region=" + region),
                        t2DealerListUtils.jsonHandlerBrandCXByVolley,
                        new VolleyUtils1(comUtils, null).errorListener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return VolleyUtils1.getHeaders4String;
                    }
                };
                VolleyUtils1.getInstance().add(stringRequestByGet);
            }
        }
    };
    private AdapterView.OnItemClickListener brandListView2OnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            brandsimpleAdapter2.setSelectPostion(position);
            brandsimpleAdapter2.notifyDataSetChanged();
            // The tab label joins brand and series names unless they match. For example, brand "A"
            // with series "B" shows "AB", while series "A" under brand "A" shows just "A".
            brandSelected = brandList2.get(position).get("name");
            brandCXId = brandList2.get(position).get("id");
            brandCXName = brandSelected;
            if (!brandName.equals(brandSelected)) {
                brandCXName = brandName + brandCXName;
            }
            tabRightBtn.setText(brandCXName);

            // Requeries at once; brandCXId now holds the series id that executeVolley sends as
            // brand=.
            onRefresh1();

            if (areaLayout.isShown()) {
                hideAreaLayout();
            }
            if (brandLayout.isShown()) {
                hideBrandLayout();
            }
            if (serviceLayout.isShown()) {
                hideServiceLayout();
            }
        }
    };
    public String brandName = "";
    public String provinceName = "";
    private AdapterView.OnItemClickListener cityListView1OnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Empties the city list first, so the previous province's cities do not stay visible
            // while new ones load.
            cityList2.clear();
            simpleAdapter1.setSelectPostion(position);
            simpleAdapter1.notifyDataSetChanged();
            provinceId = Integer.parseInt(cityList1.get(position).get("id"));
            provinceName = cityList1.get(position).get("name");
            // Id 0 is the whole-country entry: it needs no city list, so region becomes "0" right
            // away.
            if (provinceId == 0) {
                tabLeftBtn.setText(provinceName);
                //全国
                region = "0";
                regionName = "全国";
                // onRefresh only schedules the dealer query. executeVolley builds its URL inside a
                // runnable posted 500 ms later, after the car list reply when a user is signed in,
                // so the brand and service resets below still reach that request.
                onRefresh();
                if (areaLayout.isShown()) {
                    hideAreaLayout();
                }
                if (brandLayout.isShown()) {
                    hideBrandLayout();
                }
                if (serviceLayout.isShown()) {
                    hideServiceLayout();
                }
                // A new region clears the brand and service filters, since the brand list is
                // fetched per region and the service list per region and brand.
                tabRightLayout.setClickable(true);

                brandCXId = "0";
                brandCXName = "全品牌";
                tabRightBtn.setText(brandCXName);
                serviceName = "";
                serviceText = "服务项目";
                tabMidBtn.setText(serviceText);


            } else {
                // Any other province requests the region data again. The reply goes to
                // jsonHandlerCityAreaByVolley, with provinceId and provinceName already set just
                // above.
                StringRequest stringRequestByGet = new StringRequest(Request.Method.GET,
                        VolleyUtils1.getAbsoluteUrl("miscellaneous/services-region"),
                        t2DealerListUtils.jsonHandlerCityAreaByVolley,
                        new VolleyUtils1(comUtils, null).errorListener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return VolleyUtils1.getHeaders4String;
                    }
                };
                VolleyUtils1.getInstance().add(stringRequestByGet);
            }
        }
    };
    private AdapterView.OnItemClickListener cityListView2OnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            simpleAdapter2.setSelectPostion(position);
            simpleAdapter2.notifyDataSetChanged();
            // The city id becomes the region filter. The label joins province and city unless they
            // match: "江苏省" with "南京市" shows "江苏省南京市", while a city named like its province shows
            // that one name.
            citySelected = cityList2.get(position).get("name");
            region = cityList2.get(position).get("id");
            regionName = citySelected;
            if (!provinceName.equals(citySelected)) {
                regionName = provinceName + citySelected;
            }
            tabLeftBtn.setText(regionName);
            // Refreshes through the car list lookup, then resets brand and service for the same
            // reason as the province handler.
            onRefresh();
            if (areaLayout.isShown()) {
                hideAreaLayout();
            }
            if (brandLayout.isShown()) {
                hideBrandLayout();
            }
            if (serviceLayout.isShown()) {
                hideServiceLayout();
            }
            tabRightLayout.setClickable(true);
            brandCXId = "0";
            brandCXName = "全品牌";
            tabRightBtn.setText(brandCXName);
            serviceName = "";
            serviceText = "服务项目";
            tabMidBtn.setText(serviceText);
        }
    };
    public String brandParentIdDefault;//默认车品牌Id
    public String brandParentNameDefault;//默认车品牌名
    public String brandParentImageUrlDefault;//默认车品牌logo
    public String filterFromMyTicketDetails;//保养券进入详情，过滤
    public String isCoupon4ticket;//保养券进入详情，跳过状态切换

    /**
     * Comma-joined lists built from the filter JSON. couponServices and couponSeriesIds replace an
     * unset service or brand in executeVolley, and a non-empty couponSeriesIds keeps
     * serviceListViewOnSelect from applying the default brand.
     */
    public String couponServices;
    public String couponDealerIds;
    public String couponSeriesIds;
    /**
     * Intent extra; in coupon mode a dealer tap does something only when this is non-empty.
     */
    public String code2Num;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_t2_dealer_list);
        comUtils = new CommonUtils(this, null);
        setName("ServiceNet");
        t2DealerListUtils = new T2DealerListUtils(comUtils, this);
        myApplication = (MyApplication) this.getApplication();

        from = CommonUtils.getExtra(getIntent(), "from");
        directUrl = CommonUtils.getExtra(getIntent(), "directUrl");

        // Runs before any view is looked up; when a filter is present it already starts
        // executeVolleyMyCarList.
        initFilterFromMyTicketDetails();

        initView();
        initCityList();
        initBrandList();
        initServiceList();


        mPullDownView = (PullDownView) findViewById(R.id.pullDownView);
        mPullDownView.setOnPullDownListener(this);
        mListView = mPullDownView.getListView();
        mListView.setOnItemClickListener(this);
        mListView.setDivider(null);
        // Rows are drawn by AdapterUtils from dataMapList, using T2DealerListUtils.adapterhandler.
        myAdapter = new AdapterUtils(this, dataMapList, t2DealerListUtils.adapterhandler);
        mListView.setAdapter(myAdapter);
        mPullDownView.enableAutoFetchMore(true, 1);
        mPullDownView.setShowFooter();
        mPullDownView.setShowHeader();


    }

    /**
     * Reads the coupon extras. When filterFromMyTicketDetails holds JSON, it flattens that JSON's
     * three arrays into comma-joined strings and then starts the car list lookup.
     */
    private void initFilterFromMyTicketDetails() {
        isCoupon4ticket = CommonUtils.getExtra(getIntent(), "isCoupon4ticket");
        code2Num = CommonUtils.getExtra(getIntent(), "code2Num");
        filterFromMyTicketDetails = CommonUtils.getExtra(getIntent(), "filterFromMyTicketDetails");
        Log.d("filterFromMyTicket", "S:" + filterFromMyTicketDetails);
        // With no filter the coupon strings stay null and the activity runs in plain mode.
        if (filterFromMyTicketDetails == null || filterFromMyTicketDetails.equals("")) return;
        try {
            StringBuilder sb = new StringBuilder();
            JSONObject jObj = new JSONObject(filterFromMyTicketDetails);

            JSONArray array;
            sb.setLength(0);
            // Only each service object's "name" is kept; for example, [{"name":"A"},{"name":"B"}]
            // becomes "A,B".
            array = jObj.optJSONArray("couponServices");
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                String n = obj.optString("name");
                obj.optString("text");
                sb.append(n).append(",");
            }
            // Drops the trailing comma; an empty array leaves an empty string.
            if (sb.length() > 0)
                sb.deleteCharAt(sb.length() - 1);
            couponServices = sb.toString();

            sb.setLength(0);

            array = jObj.optJSONArray("couponDealerIds");
            for (int i = 0; i < array.length(); i++) {
                // Dealer ids are joined the same way, so [3,5] becomes "3,5".
                sb.append(array.optString(i)).append(",");
            }
            if (sb.length() > 0)
                sb.deleteCharAt(sb.length() - 1);
            couponDealerIds = sb.toString();

            sb.setLength(0);
            array = jObj.optJSONArray("couponSeriesIds");
            for (int i = 0; i < array.length(); i++) {
                sb.append(array.optString(i)).append(",");
            }
            if (sb.length() > 0)
                sb.deleteCharAt(sb.length() - 1);
            couponSeriesIds = sb.toString();

            Log.d("couponServices", couponServices);
            Log.d("couponDealerIds", couponDealerIds);
            Log.d("couponSeriesIds", couponSeriesIds);

            // Starts the filtered load chain, which ends in execute4initServiceList1 rather than
            // executeVolley.
            executeVolleyMyCarList();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        try {
            // Without a stored location it only shows a toast and loads nothing.
            if (TextUtils.isEmpty(myApplication.getLocation())) {
                comUtils.showLong("获取当前地理位置失败。。。");
            } else {
                lat = myApplication.getLat();
                lng = myApplication.getLng();


                // In filter mode the dealers are loaded by the chain started in onCreate, so
                // resume does not refresh.
                if (filterFromMyTicketDetails != null && !filterFromMyTicketDetails.equals("")) {
                    //过滤
                } else {
                    // Otherwise each resume with a location reloads from page 1 and asks the
                    // hosting MainTabActivity to set up its floating ad. getParent is null outside
                    // a tab host, hence the null check; a cast to the wrong type lands in the
                    // catch.
                    onRefresh();
                    try {
                        MainTabActivity mainTabActivity = (MainTabActivity) getParent();
                        if (mainTabActivity != null) {
                            mainTabActivity.initFloatAdv();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Loads the panel animations and wires the title bar and the three tabs; the left tab starts
     * with the default region name.
     */
    private void initView() {
        animIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_top_in);
        animOut = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_top_out);

        back = (ImageView) findViewById(R.id.back_iv);
        back.setVisibility(View.VISIBLE);
        title = (TextView) findViewById(R.id.title_tv);
        title.setText("服务网点");

        back.setOnClickListener(this);

        tabLeftBtnLayout = (LinearLayout) findViewById(R.id.tabLeftBtnLayout);
        tabMidBtnLayout = (LinearLayout) findViewById(R.id.tabMidBtnLayout);
        tabRightLayout = (LinearLayout) findViewById(R.id.tabRightLayout);
        tabLeftBtn = (CheckBox) findViewById(R.id.tabLeftBtn);
        tabMidBtn = (CheckBox) findViewById(R.id.tabMidBtn);
        tabRightBtn = (CheckBox) findViewById(R.id.tabRightBtn);
        tabLeftBtnLayout.setOnClickListener(this);
        tabMidBtnLayout.setOnClickListener(this);
        tabRightLayout.setOnClickListener(this);
        tabRightLayout.setClickable(true);
        tabRightBtn.setTextColor(DataContainer.Color_black);
        tabLeftBtn.setText(regionName);

    }


    /**
     * With no login token it moves straight to the next step. With a token it first fetches the
     * user's cars to record the default car's parent brand, then runs execute4initServiceList1 in
     * filter mode or executeVolley otherwise.
     */
    public void executeVolleyMyCarList() {
        if (UserInfo.T2_token == null || UserInfo.T2_token.equals("")) {
            if (filterFromMyTicketDetails != null && !filterFromMyTicketDetails.equals("")) {
                execute4initServiceList1();
            } else {
                executeVolley();
            }
        } else {
            final StringRequest stringRequestByGet = new StringRequest(Request.Method.GET,
                    VolleyUtils1.getAbsoluteUrl("user/car-owners"),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {
                                JSONArray jArray = new JSONArray(response);
                                if (jArray != null) {
                                    for (int i = 0; i < jArray.length(); i++) {
                                        JSONObject jsonObject = jArray.getJSONObject(i);
                                        jsonObject.optString("id");
                                        jsonObject.optString("carLicense");
                                        String carStatus = jsonObject.optString("carStatus");//默认车辆标示
                                        jsonObject.optString("paperStatus");//票证认证状态
                                        jsonObject.optString("paperStatusComment");
                                        jsonObject.optString("peccancyStatus");//违章状态

                                        // A car without a brand, region or brandParent object
                                        // gives empty fields.
                                        CommonUtils.optString(jsonObject.optJSONObject("brand"), "id");
                                        CommonUtils.optString(jsonObject.optJSONObject("brand"), "name");
                                        CommonUtils.optString(jsonObject.optJSONObject("brand"), "imageUrl");

                                        CommonUtils.optString(jsonObject.optJSONObject("region"), "id");
                                        CommonUtils.optString(jsonObject.optJSONObject("region"), "name");

                                        String brandParentId = CommonUtils.optString(jsonObject.optJSONObject("brandParent"), "id");
                                        String brandParentName = CommonUtils.optString(jsonObject.optJSONObject("brandParent"), "name");
                                        String brandParentImageUrl = CommonUtils.optString(jsonObject.optJSONObject("brandParent"), "imageUrl");

                                        // The first car whose carStatus is "DEFAULT" sets the
                                        // default brand fields and ends the loop. If no car is
                                        // marked, those fields keep whatever they held before.
                                        if (carStatus.equals("DEFAULT")) {
                                            brandParentIdDefault = brandParentId;
                                            brandParentNameDefault = brandParentName;
                                            brandParentImageUrlDefault = brandParentImageUrl;
                                            break;
                                        }
                                    }

                                    if (brandParentIdDefault != null && brandParentNameDefault != null && brandParentImageUrlDefault != null) {
                                        Log.d("DEFAULT", "-----------");
                                        Log.d("DEFAULT", brandParentIdDefault);
                                        Log.d("DEFAULT", brandParentNameDefault);
                                        Log.d("DEFAULT", brandParentImageUrlDefault);
                                    }
                                    if (filterFromMyTicketDetails != null && !filterFromMyTicketDetails.equals("")) {
                                        //过滤
                                        execute4initServiceList1();
                                    } else {
                                        executeVolley();
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new VolleyUtils1(comUtils, mPullDownView).errorListener
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Puts the login token into the shared map VolleyUtils1.getHeaders4String
                    // before returning it, so the token stays in that map for the other requests
                    // here that return it.
                    VolleyUtils1.getHeaders4String.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
                    return VolleyUtils1.getHeaders4String;
                }
            };
            // Caching is off, so each refresh reads the current car list; the request is queued
            // from the handler after 10 ms.
            stringRequestByGet.setShouldCache(false);
            comUtils.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    VolleyUtils1.getInstance().add(stringRequestByGet);
                }
            }, 10);
        }


    }

    /**
     * Shows a waiting footer and marks the list busy, then builds and sends the dealer query 500
     * ms later. The filter fields are read inside the runnable, so changes made in that window are
     * included.
     */
    public void executeVolley() {

        mPullDownView.notifyDidMore("正在查询，请稍等...");
        // onMore proceeds only while isComplete() is true, so this keeps it from queueing another
        // page while this query is pending.
        mPullDownView.setIsComplete(false);
        comUtils.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                StringBuilder urlSb = new StringBuilder(VolleyUtils1.getAbsoluteUrl("miscellaneous/services-dealer"));
                urlSb.append("?");
                urlSb.append("region=").append(region).append("&");
                // Location is added only for a known, non-zero longitude, written as "lng,lat".
                if (lng != null && !lng.equals("") && !lng.equals("0")) {
                    urlSb.append("location=").append(lng).append(",").append(lat).append("&");
                }
                // In filter mode an unset service or brand ("" or "0") falls back to the coupon
                // lists; with nothing picked the query carries, for example,
                // service=A,B&brand=7,9.
                if (filterFromMyTicketDetails != null && !filterFromMyTicketDetails.equals("")) {

                    if (serviceName.equals("") || serviceName.equals("0")) {
                        urlSb.append("service=").append(couponServices).append("&");
                    } else {
                        urlSb.append("service=").append(serviceName).append("&");
                    }
                    if (brandCXId.equals("") || brandCXId.equals("0")) {
                        urlSb.append("brand=").append(couponSeriesIds).append("&");
                    } else {
                        urlSb.append("brand=").append(brandCXId).append("&");
                    }
                } else {
                    // Plain example: region "10", no location and nothing picked give
                    // services-dealer?region=10&service=&brand=&page=1.
                    urlSb.append("service=").append(serviceName).append("&");
                    urlSb.append("brand=").append(brandCXId).append("&");
                }
                // pageNo counts the pages already loaded, so the request asks for the next one;
                // after a refresh sets it to 0, this asks for page 1.
                urlSb.append("page=").append(String.valueOf(pageNo + 1));
                Log.d("urlSb", urlSb.toString());

                Request<String> stringRequestByGet = new StringRequest(Request.Method.GET,
                        urlSb.toString(),
                        t2DealerListUtils.jsonHandlerByVolley,
                        new VolleyUtils1(comUtils, mPullDownView).errorListener
                ) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return VolleyUtils1.getHeaders4String;
                    }

                };
                VolleyUtils1.getInstance().add(stringRequestByGet);
            }
        }, 500);


    }

    /**
     * The shelter is hidden at once, but the panel stays visible for 300 ms so its slide-out
     * animation can play. Unchecking the tab makes the next tab click open the panel again.
     */
    private void hideAreaLayout() {
        shelterLayout.setVisibility(View.GONE);
        areaLayout.startAnimation(animOut);
        comUtils.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                areaLayout.setVisibility(View.GONE);
            }
        }, 300);
        this.tabLeftBtn.setChecked(false);
    }

    /**
     * Same sequence as hideAreaLayout, for the service panel and middle tab.
     */
    private void hideServiceLayout() {
        shelterLayout.setVisibility(View.GONE);
        serviceLayout.startAnimation(animOut);
        comUtils.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                serviceLayout.setVisibility(View.GONE);
            }
        }, 300);
        this.tabMidBtn.setChecked(false);
    }

    /**
     * Same sequence as hideAreaLayout, for the brand panel and right tab.
     */
    private void hideBrandLayout() {
        shelterLayout.setVisibility(View.GONE);
        brandLayout.startAnimation(animOut);
        comUtils.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                brandLayout.setVisibility(View.GONE);
            }
        }, 300);
        this.tabRightBtn.setChecked(false);
    }

    @Override
    public void onBackPressed() {
        if (this.areaLayout.isShown()) {
            this.hideAreaLayout();
        } else if (this.serviceLayout.isShown()) {
            this.hideServiceLayout();
        } else if (this.brandLayout.isShown()) {
            this.hideBrandLayout();
        } else {
            if ("index".equals(from)) {
                MainTabActivity.btn0.setChecked(true);
                MainTabActivity.mTabHost.setCurrentTab(0);
                return;
            }
            finish();
        }

    }

    @Override
    public void onClick(View v) {
        // All branches share one try, so a failing tab action is only logged.
        try {
            switch (v.getId()) {
                // Follows the same order as onBackPressed.
                case R.id.back_iv:
                    if (areaLayout.isShown()) {
                        hideAreaLayout();
                    } else if (serviceLayout.isShown()) {
                        hideServiceLayout();
                    } else if (brandLayout.isShown()) {
                        hideBrandLayout();
                    } else {
                        if ("index".equals(from)) {
                            MainTabActivity.btn0.setChecked(true);
                            MainTabActivity.mTabHost.setCurrentTab(0);
                            return;
                        }
                        finish();
                    }
                    break;
                case R.id.tabLeftBtnLayout:


                    // toggle flips the tab's checked state, which decides whether this click opens
                    // or closes the panel. Opening one panel closes the other two and shows the
                    // shelter.
                    tabLeftBtn.toggle();
                    if (tabLeftBtn.isChecked()) {
                        areaLayout.setVisibility(View.VISIBLE);
                        areaLayout.startAnimation(animIn);
                        if (brandLayout.isShown())
                            hideBrandLayout();
                        if (serviceLayout.isShown())
                            hideServiceLayout();
                        shelterLayout.setVisibility(View.VISIBLE);
                    } else {
                        hideAreaLayout();
                    }
                    break;
                case R.id.tabMidBtnLayout:
                    tabMidBtn.toggle();
                    if (tabMidBtn.isChecked()) {
                        // The service list is fetched again on each opening, using the current
                        // region and brand.
                        execute4initServiceList();

                        serviceLayout.setVisibility(View.VISIBLE);
                        serviceLayout.startAnimation(animIn);
                        if (brandLayout.isShown())
                            hideBrandLayout();
                        if (areaLayout.isShown())
                            hideAreaLayout();
                        shelterLayout.setVisibility(View.VISIBLE);
                    } else {
                        hideServiceLayout();
                    }
                    break;
                case R.id.tabRightLayout:
                    tabRightBtn.toggle();
                    if (tabRightBtn.isChecked()) {
                        // The brand list is fetched again on each opening, for the current region.
                        execute4initBrandList();
                        brandLayout.setVisibility(View.VISIBLE);
                        brandLayout.startAnimation(animIn);
                        if (areaLayout.isShown())
                            hideAreaLayout();
                        if (serviceLayout.isShown())
                            hideServiceLayout();
                        shelterLayout.setVisibility(View.VISIBLE);
                    } else {
                        hideBrandLayout();
                    }
                    break;
                case R.id.shelterLayout:
                    // Shelter tap closes any panel that is open.
                    if (areaLayout.isShown()) {
                        hideAreaLayout();
                    }
                    if (serviceLayout.isShown()) {
                        hideServiceLayout();
                    }
                    if (brandLayout.isShown()) {
                        hideBrandLayout();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }


    }

    @Override
    public void onRefresh() {
        mPullDownView.notifyDidMore("");
        dataMapList.clear();
        myAdapter.notifyDataSetChanged();
        pageNo = 0;
        QueryStatus = Constant.QueryStatues_Refresh;
        executeVolleyMyCarList();
    }

    /**
     * Does the same reset as onRefresh but calls executeVolley directly, so the dealer query is
     * sent even in filter mode.
     */
    public void onRefresh1() {
        mPullDownView.notifyDidMore("");
        dataMapList.clear();
        myAdapter.notifyDataSetChanged();
        pageNo = 0;
        QueryStatus = Constant.QueryStatues_Refresh;
        executeVolley();
    }

    @Override
    public void onMore() {
        // After 500 ms, and only while no query is pending, this shows the no-more footer when
        // hasNextPage is false. Otherwise it sets the More status and loads the next page through
        // the car list lookup.
        comUtils.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPullDownView.isComplete()) {
                    if (!hasNextPage) {
                        mPullDownView.notifyDidMore(Constant.PullDownView_NoMore);
                    } else {
                        QueryStatus = Constant.QueryStatues_More;
                        executeVolleyMyCarList();
                    }
                }
            }
        }, 500);

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Shifts the tapped row down by one to index dataMapList: row 1 is entry 0, and row 0
        // gives -1, so get throws and the catch absorbs it.
        position = position - 1;
        try {
            Map<String, String> map = dataMapList.get(position);

            //从保养券进入详情，跳过状态切换
            if (isCoupon4ticket != null && isCoupon4ticket.equals("true")) {
                // Coupon mode ignores which dealer was tapped. With a code2Num it opens directUrl
                // when that is set, otherwise the car list screen with code2Num; without a
                // code2Num nothing happens.
                if (code2Num != null && !code2Num.equals("")) {
                    if (directUrl != null && !directUrl.equals("")) {
                        comUtils.openWebBridge(directUrl, "");
                    } else {
                        Intent toChooseCar = new Intent(getBaseContext(), MyTicketCarListActivity.class);
                        CommonUtils.putExtra(toChooseCar, "code2Num", code2Num);
                        startActivity(toChooseCar);
                    }
                }


            } else {
                // Plain mode passes the tapped row's fields as extras, with the row's "id" under
                // the key "did".
                Intent intent = new Intent(this, T2DealerDetailsActivity.class);
                intent.putExtra("did", map.get("id"));
                intent.putExtra("name", map.get("name"));
                intent.putExtra("phone", map.get("phone"));
                intent.putExtra("rating", map.get("rating"));
                intent.putExtra("region", map.get("region"));
                intent.putExtra("address", map.get("address"));
                intent.putExtra("imageUrl", map.get("imageUrl"));
                intent.putExtra("serviceTime", map.get("serviceTime"));
                intent.putExtra("positionLat", map.get("positionLat"));
                intent.putExtra("positionLng", map.get("positionLng"));
                intent.putExtra("distance", map.get("distance"));
                intent.putExtra("serviceString", map.get("serviceString"));
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with MobclickAgent.onResume in onResume.
        MobclickAgent.onPause(this);
    }

    //初始化服务列表
    private void initServiceList() {

        // Binds the service picker and loads it at create time, with the starting region "10" and
        // an empty brand.
        serviceListView = (ListView) findViewById(R.id.serviceListView);
        servicesimpleAdapter = new CityListView2Adapter(this, serviceList);
        serviceListView.setAdapter(servicesimpleAdapter);
        serviceListView.setDivider(null);
        serviceListView.setOnItemClickListener(serviceListViewOnItemClickListener);

        execute4initServiceList();

    }

    /**
     * Requests the service list for the current region and brand, for example
     * services?region=10&brand=0 after all brands is chosen; the reply goes to
     * jsonHandlerServiceByVolley.
     */
    private void execute4initServiceList() {
        Request<String> stringRequestByGet = new StringRequest(Request.Method.GET,
                VolleyUtils1.getAbsoluteUrl("miscellaneous/services?region=" + region + "&brand=" + brandCXId),
                t2DealerListUtils.jsonHandlerServiceByVolley,
                new VolleyUtils1(comUtils, null).errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return VolleyUtils1.getHeaders4String;
            }
        };
        VolleyUtils1.getInstance().add(stringRequestByGet);
    }

    /**
     * Sends the same request as execute4initServiceList, but the reply goes to
     * jsonHandlerServiceByVolley1, the handler used by the coupon filter chain.
     */
    private void execute4initServiceList1() {
        Request<String> stringRequestByGet = new StringRequest(Request.Method.GET,
                VolleyUtils1.getAbsoluteUrl("miscellaneous/services?region=" + region + "&brand=" + brandCXId),
                t2DealerListUtils.jsonHandlerServiceByVolley1,
                new VolleyUtils1(comUtils, null).errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return VolleyUtils1.getHeaders4String;
            }
        };
        VolleyUtils1.getInstance().add(stringRequestByGet);
    }

    //初始化品牌车型列表
    private void initBrandList() {

        // Two brand lists: picking a brand in the first loads its series into the second. Only the
        // first is requested here.
        viewBrand = findViewById(R.id.viewBrand);
        brandListView1 = (ListView) findViewById(R.id.brandListView1);
        brandsimpleAdapter1 = new CityListView1Adapter(this, brandList1);
        brandListView1.setAdapter(brandsimpleAdapter1);
        brandListView1.setDivider(null);
        brandListView1.setOnItemClickListener(brandListView1OnItemClickListener);

        brandListView2 = (ListView) findViewById(R.id.brandListView2);
        brandsimpleAdapter2 = new CityListView2Adapter(this, brandList2);
        brandListView2.setAdapter(brandsimpleAdapter2);
        brandListView2.setDivider(null);
        brandListView2.setOnItemClickListener(brandListView2OnItemClickListener);

        execute4initBrandList();

    }

    /**
     * Requests the brand list for the current region; the chosen service is not part of the URL.
     */
    private void execute4initBrandList() {
        Request<String> stringRequestByGet = new StringRequest(Request.Method.GET,
                VolleyUtils1.getAbsoluteUrl("miscellaneous/services-brand?region=" + region),
                t2DealerListUtils.jsonHandlerBrandByVolley,
                new VolleyUtils1(comUtils, null).errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return VolleyUtils1.getHeaders4String;
            }
        };
        VolleyUtils1.getInstance().add(stringRequestByGet);
    }

    //初始化地区列表
    private void initCityList() {
        // Also looks up the three panels and the shelter, which the tab, hide and back code all
        // use, then requests the province list, answered by jsonHandlerCityProvinceByVolley.
        viewCity = findViewById(R.id.viewCity);
        areaLayout = findViewById(R.id.areaLayout);
        serviceLayout = findViewById(R.id.serviceLayout);
        brandLayout = findViewById(R.id.brandLayout);
        shelterLayout = findViewById(R.id.shelterLayout);
        shelterLayout.setOnClickListener(this);

        cityListView1 = (ListView) findViewById(R.id.cityListView1);
        simpleAdapter1 = new CityListView1Adapter(this, cityList1);
        cityListView1.setAdapter(simpleAdapter1);
        cityListView1.setDivider(null);
        cityListView1.setOnItemClickListener(cityListView1OnItemClickListener);


        cityListView2 = (ListView) findViewById(R.id.cityListView2);
        simpleAdapter2 = new CityListView2Adapter(this, cityList2);
        cityListView2.setAdapter(simpleAdapter2);
        cityListView2.setDivider(null);
        cityListView2.setOnItemClickListener(cityListView2OnItemClickListener);

        Request<String> stringRequestByGet = new StringRequest(Request.Method.GET,
                VolleyUtils1.getAbsoluteUrl("miscellaneous/services-region"),
                t2DealerListUtils.jsonHandlerCityProvinceByVolley,
                new VolleyUtils1(comUtils, null).errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return VolleyUtils1.getHeaders4String;
            }

        };
        VolleyUtils1.getInstance().add(stringRequestByGet);
    }


}
