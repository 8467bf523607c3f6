/*
 * Lists the user's coupons under three tabs and links to adding and viewing them. Each load goes
 * through executeVolley, which marks the footer as busy, builds a GET on the coupon list with the
 * current filter and enqueues it after 500 ms. The response handler and the list adapter both come
 * from MyTicketUtils and share dataMapList. Loads start from onResume, pull-to-refresh and the tab
 * clicks, and the refresh and tab paths empty the list first. The footer and header texts serve as
 * a busy flag: tab clicks are ignored while either shows a loading message.
 */
package cn.norvotor.myInfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.myInfo.utils.MyTicketUtils;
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

public class MyTicketActivity extends PullDownActivity implements
        PullDownView.OnPullDownListener, AdapterView.OnItemClickListener,
        View.OnClickListener {
    private ImageView back;

    private ImageView rightIV;

    private TextView title;

    private CommonUtils comUtils;

    private MyTicketUtils myTicketUtils = null;

    private String URL = "method=myTicket";

    /**
     * Sent as the status property by initCondition; nothing in this class changes it.
     */
    private String status = "0";
    private TextView tv0, tv1, tv2;

    private ImageView iv0, iv1, iv2;

    /**
     * Query suffix for the selected tab: empty for tv0, "&filter=outed" for tv1 and "&filter=used"
     * for tv2.
     */
    public String filter = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myinfo_myticket);

        comUtils = new CommonUtils(this, null);
        myTicketUtils = new MyTicketUtils(comUtils, this);

        back = (ImageView) findViewById(R.id.back_iv);
        title = (TextView) findViewById(R.id.title_tv);

        back.setVisibility(View.VISIBLE);
        title.setText("我的票券");
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyTicketActivity.this.finish();
            }
        });

        rightIV = (ImageView) findViewById(R.id.right_img);
        rightIV.setVisibility(View.VISIBLE);
        rightIV.setImageResource(R.drawable.add_red);
        CommonUtils.onTouchChangeBackgroud(rightIV);
        rightIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MyTicketActivity.this,
                        MyTicketAddActivity.class);
                // Request code 100 is the one onActivityResult handles.
                startActivityForResult(intent, 100);
            }
        });

        tv0 = (TextView) findViewById(R.id.tv0);
        tv1 = (TextView) findViewById(R.id.tv1);
        tv2 = (TextView) findViewById(R.id.tv2);

        iv0 = (ImageView) findViewById(R.id.iv0);
        iv1 = (ImageView) findViewById(R.id.iv1);
        iv2 = (ImageView) findViewById(R.id.iv2);

        tv0.setOnClickListener(this);
        tv1.setOnClickListener(this);
        tv2.setOnClickListener(this);

        // tv0 starts selected, matching the empty initial filter.
        tv0.setTextColor(getResources().getColor(R.color.red));
        iv0.setVisibility(View.VISIBLE);

        mPullDownView = (PullDownView) findViewById(R.id.pullDownView);
        mPullDownView.setOnPullDownListener(this);
        mListView = mPullDownView.getListView();

        mListView.setOnItemClickListener(this);
        mListView.setDivider(null);

        // The adapter renders dataMapList with the handler from MyTicketUtils, so each change to
        // the list here is followed by notifyDataSetChanged.
        myAdapter = new AdapterUtils(this, dataMapList,
                myTicketUtils.adapterhandler);
        mListView.setAdapter(myAdapter);

        mPullDownView.enableAutoFetchMore(true, 1);
        mPullDownView.setShowFooter();
        mPullDownView.setShowHeader();
    }

    public void executeVolley() {
        // This exact text is one of those the tab guard in onClick compares against; changing it
        // here without changing onClick would let tab clicks through during a load.
        mPullDownView.notifyDidMore("正在查询，请稍等...");
        mPullDownView.setIsComplete(false);

        VolleyUtils1.cancelAll();

        // Example: with tv1 selected, the path is user/coupons?dealer=0&brand=0&filter=outed. The
        // request is final so that the delayed Runnable below can capture it.
        final Request stringRequestByGet = new StringRequest(Request.Method.GET,
                VolleyUtils1.getAbsoluteUrl("user/coupons?dealer=0&brand=0" + filter),
                myTicketUtils.jsonHandlerByVolley4CouponList, new VolleyUtils1(
                comUtils, mPullDownView).errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The token is read when Volley builds the headers, not when the request is
                // created.
                VolleyUtils1.getHeaders4String
                        .put("USER-ACCESS-TOKEN", UserInfo.T2_token);
                return VolleyUtils1.getHeaders4String;
            }
        };
        stringRequestByGet.setShouldCache(false);

        // The request is handed to the queue 500 ms later on comUtils.handler rather than at once.
        comUtils.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                VolleyUtils1.getInstance().add(stringRequestByGet);
            }
        }, 500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns at once when the finished screen set no result data.
        if (data == null)
            return;
        switch (requestCode) {
            case 100:
                String isRefresh = data.getStringExtra("isRefresh");
                if (isRefresh == null)
                    break;
                // Only the value "1" triggers the reset: after 1000 ms the list is emptied, paging
                // goes back to 0 and the query conditions are rebuilt; this branch does not call
                // executeVolley itself.
                if (isRefresh.equals("1")) {
                    mPullDownView.notifyDidMore("");
                    mUIHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dataMapList.clear();
                            myAdapter.notifyDataSetChanged();
                            pageNo = 0;
                            initCondition();
                            QueryStatus = Constant.QueryStatues_Refresh;
                        }
                    }, 1000);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void initCondition() {
        // The parent's initCondition runs first, then uid and the fixed status are added to pdata.
        super.initCondition();

        pdata.setProperty("uid", UserInfo.uid);
        pdata.setProperty("status", status);
    }

    @Override
    public void onRefresh() {
        // The list is emptied and redrawn before the request so old rows do not stay visible while
        // loading.
        mPullDownView.notifyDidMore("");
        dataMapList.clear();
        myAdapter.notifyDataSetChanged();
        pageNo = 0;
        QueryStatus = Constant.QueryStatues_Refresh;
        executeVolley();
    }

    @Override
    public void onMore() {
        // No further page is requested; after 500 ms the pull-down view is reset and the footer
        // text cleared, which also lets the tab guard in onClick pass again.
        comUtils.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullDownView.RefreshComplete();
                mPullDownView.notifyDidMore("");
            }
        }, 500);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // List position 0 is not a data row: position n maps to dataMapList index n - 1, so
        // position 3 opens the row at index 2.
        int index = position - 1;
        if (index < 0) {
            return;
        }

        // A failed lookup or launch is printed and the click is ignored.
        try {
            Intent intent = new Intent(getBaseContext(),
                    MyTicketDetailsActivity.class);
            CommonUtils.putExtra(intent, "id", dataMapList.get(index)
                    .get("id"));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv0:
                // The tab switches only when no query, load-more or refresh message is showing;
                // otherwise the click does nothing.
                if (!mPullDownView.notifyDidMoreGetText()
                        .equals("正在查询，请稍等...")
                        && !mPullDownView.notifyDidMoreGetText().equals(
                        "显示更多信息")
                        && !mPullDownView.notifyDidMoreGetText().equals(
                        "加载更多中...")
                        && !mPullDownView.notifyDidFreshGetText().equals(
                        "正在刷新...")) {
                    tv0.setTextColor(getResources().getColor(R.color.red));
                    iv0.setVisibility(View.VISIBLE);

                    tv1.setTextColor(getResources().getColor(R.color.black));
                    iv1.setVisibility(View.INVISIBLE);

                    tv2.setTextColor(getResources().getColor(R.color.black));
                    iv2.setVisibility(View.INVISIBLE);
                    // An empty filter reloads the unfiltered coupon list after the visible rows
                    // are cleared.
                    filter = "";
                    dataMapList.clear();
                    myAdapter.notifyDataSetChanged();
                    executeVolley();
                }

                break;
            case R.id.tv1:
                if (!mPullDownView.notifyDidMoreGetText()
                        .equals("正在查询，请稍等...")
                        && !mPullDownView.notifyDidMoreGetText().equals(
                        "显示更多信息")
                        && !mPullDownView.notifyDidMoreGetText().equals(
                        "加载更多中...")
                        && !mPullDownView.notifyDidFreshGetText().equals(
                        "正在刷新...")) {
                    tv0.setTextColor(getResources().getColor(R.color.black));
                    iv0.setVisibility(View.INVISIBLE);

                    tv1.setTextColor(getResources().getColor(R.color.red));
                    iv1.setVisibility(View.VISIBLE);

                    tv2.setTextColor(getResources().getColor(R.color.black));
                    iv2.setVisibility(View.INVISIBLE);
                    // Same steps as tv0, but with the outed filter appended to the query.
                    filter = "&filter=outed";
                    dataMapList.clear();
                    myAdapter.notifyDataSetChanged();
                    executeVolley();
                }

                break;
            case R.id.tv2:
                if (!mPullDownView.notifyDidMoreGetText()
                        .equals("正在查询，请稍等...")
                        && !mPullDownView.notifyDidMoreGetText().equals(
                        "显示更多信息")
                        && !mPullDownView.notifyDidMoreGetText().equals(
                        "加载更多中...")
                        && !mPullDownView.notifyDidFreshGetText().equals(
                        "正在刷新...")) {
                    tv0.setTextColor(getResources().getColor(R.color.black));
                    iv0.setVisibility(View.INVISIBLE);

                    tv1.setTextColor(getResources().getColor(R.color.black));
                    iv1.setVisibility(View.INVISIBLE);

                    tv2.setTextColor(getResources().getColor(R.color.red));
                    iv2.setVisibility(View.VISIBLE);
                    // Same steps again, with the used filter appended to the query.
                    filter = "&filter=used";
                    dataMapList.clear();
                    myAdapter.notifyDataSetChanged();
                    executeVolley();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Every return to this screen reloads the current tab, including the return from the add
        // screen.
        executeVolley();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
