/*
 * Shows a pull-down list of the user's cars, loaded from the user/car-owners endpoint and handled
 * by MyTicketCarListUtils, which also supplies the adapter's row handler. A fetch runs on every
 * onResume and on each pull-down refresh, and onPause cancels queued requests. Pulling for more
 * only ends the loading state, so the list is never paged. Tapping a row opens the detail page for
 * that row's brand.
 */
package cn.norvotor.myInfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.T2.index.basePriceQueryCar.T2CarListDetailActivity;
import cn.norvotor.T2.myinfo.T2MyCarDetailActivity;
import cn.norvotor.myInfo.utils.MyTicketCarListUtils;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Constant;
import cn.norvotor.utils.adapter.AdapterUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volleyUtils.VolleyUtils1;
import com.core.utils.UserInfo;
import com.solo.pulldown.PullDownActivity;
import com.solo.pulldown.PullDownView;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

/**
 * @Desc:我的优惠券——车辆绑定列表
 */

public class MyTicketCarListActivity extends PullDownActivity implements PullDownView.OnPullDownListener, AdapterView.OnItemClickListener, View.OnClickListener {

    private ImageView back;
    private TextView title;

    private CommonUtils comUtils;
    private MyTicketCarListUtils myTicketCarListUtils = null;

    /**
     * The coupon code the caller passes under the "code2Num" extra.
     */
    public String code2Num;
    public TextView bottomBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myticket_car_list);
        code2Num = CommonUtils.getExtra(getIntent(), "code2Num");
        // initView must run here because it creates myTicketCarListUtils, whose adapterhandler the
        // adapter takes below; calling it later would throw a NullPointerException at the adapter
        // line.
        initView();

        mPullDownView = (PullDownView) findViewById(R.id.pullDownView);
        mPullDownView.setOnPullDownListener(this);
        mListView = mPullDownView.getListView();
        mListView.setOnItemClickListener(this);
        mListView.setDivider(null);//隐藏底边线

        myAdapter = new AdapterUtils(this, dataMapList, myTicketCarListUtils.adapterhandler);
        mListView.setAdapter(myAdapter);

		/* 启用自动更多 */
        mPullDownView.enableAutoFetchMore(true, 1);

		/* 显示更多 */
        mPullDownView.setShowFooter();
        mPullDownView.setShowHeader();
    }

    private void initView() {
        comUtils = new CommonUtils(this, null);
        myTicketCarListUtils = new MyTicketCarListUtils(comUtils, this);

        back = (ImageView) findViewById(R.id.back_iv);
        back.setVisibility(View.VISIBLE);
        title = (TextView) findViewById(R.id.title_tv);
        title.setText("请选择用券车辆");

        back.setOnClickListener(this);

        bottomBtn = (TextView) findViewById(R.id.bottomBtn);
        bottomBtn.setOnClickListener(this);
    }

    /**
     * Puts the list into its loading state and builds a GET of the user's cars; the body goes to
     * myTicketCarListUtils.jsonHandlerCarListByVolley and failures go to the VolleyUtils1 error
     * listener built on comUtils.
     */
    public void executeVolley() {
        mPullDownView.notifyDidMore("正在查询，请稍等...");//开始刷新
        mPullDownView.setIsComplete(false);
        Request stringRequestByGet = new StringRequest(Request.Method.GET, VolleyUtils1.getAbsoluteUrl("user/car-owners"), myTicketCarListUtils.jsonHandlerCarListByVolley, (new VolleyUtils1(comUtils, null)).errorListener) {
            // Writes the current token into the header map shared through VolleyUtils1 and returns
            // that same map, so the token is read when the request is sent.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                //需要加验证头
                VolleyUtils1.getHeaders4String.put("USER-ACCESS-TOKEN", UserInfo.T2_token);

                return VolleyUtils1.getHeaders4String;
            }
        };
        stringRequestByGet.setShouldCache(false);
        // The request is queued half a second after this call, on comUtils' handler.
        comUtils.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                VolleyUtils1.getInstance().add(stringRequestByGet);
            }
        }, 500L);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.right_tv:
                Intent intent = new Intent(getBaseContext(), T2MyCarDetailActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Empties the list and redraws it before fetching, so rows from the last load never mix with
     * new ones; pageNo and QueryStatus are reset for the base class.
     */
    @Override
    public void onRefresh() {
        mPullDownView.notifyDidMore("");//开始刷新
        dataMapList.clear();
        myAdapter.notifyDataSetChanged();
        pageNo = 0;
        QueryStatus = Constant.QueryStatues_Refresh;//代表第一次下拉刷新
        executeVolley();
    }

    @Override
    public void onMore() {
        comUtils.handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mPullDownView.RefreshComplete();
                mPullDownView.notifyDidMore("");
            }
        }, 500);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Shifts by one so list position 1 reads dataMapList index 0; a tap at position 0 gives
        // -1, and that get throws, which the catch absorbs, as it does a row lacking brandName or
        // brandId.
        position = position - 1;
        try {
            Intent intent = new Intent(getBaseContext(), T2CarListDetailActivity.class);
            intent.putExtra("title", dataMapList.get(position).get("brandName").toString());
            intent.putExtra("cxid", dataMapList.get(position).get("brandId").toString());
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Reloads on every return to the screen.
        executeVolley();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Drops queued Volley requests while the screen is paused.
        VolleyUtils1.cancelAll();
    }
}
