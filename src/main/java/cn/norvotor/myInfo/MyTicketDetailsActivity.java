/*
 * Shows one coupon, loaded by the "id" extra from the user/coupon endpoint, and routes the user on
 * to where it can be used. onCreate wires the views, hides the bottom bar and calls executeVolley;
 * the success listener fills the views and stores the raw JSON in response, plus code2Num,
 * couponCarValid and couponUseChooseDealer. Those values steer executeVolleyMyCarList, which
 * bottomBtn starts: it fetches the user's cars and opens the dealer list, the coupon's car list or
 * a QR-code web page. Both requests send the user token header and are queued 500 ms after the
 * call.
 */
package cn.norvotor.myInfo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.T2.dealer.T2DealerListActivity;
import cn.norvotor.T2.index.repairUpkeep.T2ChooseCar4FepairUpkeepActivity;
import cn.norvotor.utils.CommonUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volleyUtils.VolleyErrorHelper;
import com.android.volleyUtils.VolleyUtils1;
import com.core.utils.UserInfo;
import com.umeng.analytics.MobclickAgent;
import com.utils.MyActivity;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Desc:我的优惠券的标题，跳转至优惠卷详情页面
 */

public class MyTicketDetailsActivity extends MyActivity implements OnClickListener {

    private ImageView back;
    private TextView title;
    private String URL = "method=myTicketDetail";
    private String id = "";
    private CommonUtils comUtils;
    private StringBuilder sb4Copy = new StringBuilder();
    /**
     * Copied from the coupon's couponUseChooseDealer flag; when true, executeVolleyMyCarList goes
     * to the dealer list whatever cars come back.
     */
    private boolean couponUseChooseDealer = false;
    private TextView couponTitleV;
    private TextView couponMoneyV;
    private TextView codeV;
    private TextView couponServicesV;
    private TextView couponTimeLimitV;
    private TextView couponUsageCycleV;
    private TextView couponDetailsV;
    private View layoutBottom;
    private TextView serviceButton;
    private TextView tipsTV;
    private TextView bottomBtn;
    private StringBuilder sb = new StringBuilder();
    /**
     * The raw coupon JSON from the last successful load, passed unchanged to the dealer list as
     * "filterFromMyTicketDetails".
     */
    private String response;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myinfo_myticket_details);
        comUtils = new CommonUtils(this, null);
        id = CommonUtils.getExtra(getIntent(), "id");

        back = (ImageView) findViewById(R.id.back_iv);
        title = (TextView) findViewById(R.id.title_tv);
        back.setVisibility(View.VISIBLE);
        title.setText("票券说明");

        back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
        tipsTV = (TextView) findViewById(R.id.tipsTV);
        couponTitleV = (TextView) findViewById(R.id.couponTitleV);
        couponMoneyV = (TextView) findViewById(R.id.couponMoneyV);
        codeV = (TextView) findViewById(R.id.codeV);
        couponServicesV = (TextView) findViewById(R.id.couponServicesV);
        couponTimeLimitV = (TextView) findViewById(R.id.couponTimeLimitV);
        couponUsageCycleV = (TextView) findViewById(R.id.couponUsageCycleV);
        couponDetailsV = (TextView) findViewById(R.id.couponDetailsV);
        layoutBottom = findViewById(R.id.layoutBottom);
        serviceButton = (TextView) findViewById(R.id.serviceButton);
        bottomBtn = (TextView) findViewById(R.id.bottomBtn);

        bottomBtn.setOnClickListener(this);
        // serviceButton has this activity as listener only until a coupon loads; onClick does
        // nothing for it, and the success listener replaces it with a handler for the coupon's
        // type.
        serviceButton.setOnClickListener(this);

        // The bottom bar stays hidden until a coupon says it can be used directly.
        layoutBottom.setVisibility(View.GONE);

        this.executeVolley();
    }

    /**
     * The coupon code from the last load; it stays null until one succeeds, and
     * executeVolleyMyCarList then opens no car list.
     */
    public String code2Num;

    /**
     * Parses the coupon JSON object. Missing keys read as empty strings or false, so an absent
     * couponStarted counts as not started. A parse error is printed, and the finally block closes
     * the waiting dialog in every case.
     */
    public Response.Listener<String> jsonHandlerByVolley4CouponDetails = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                Log.d("ssss", response);
                MyTicketDetailsActivity.this.response = response;
                JSONObject jsonObject = new JSONObject(response);
                String id = jsonObject.optString("id");
                final String code = jsonObject.optString("code");
                final String used = jsonObject.optString("used");
                final String usedAt = jsonObject.optString("usedAt");
                final String couponName = jsonObject.optString("couponName");
                final String couponTitle = jsonObject.optString("couponTitle");
                String couponMoney = jsonObject.optString("couponMoney");
                String couponKindName = jsonObject.optString("couponKindName");

                // If couponTimeLimit is absent, start and end are empty.
                JSONObject couponTimeLimit = jsonObject.optJSONObject("couponTimeLimit");
                String start = CommonUtils.optString(couponTimeLimit, "start");
                String end = CommonUtils.optString(couponTimeLimit, "end");

                String couponTimeout = jsonObject.optString("couponTimeout");
                boolean couponStarted = jsonObject.optBoolean("couponStarted");
                String couponCanRepeat = jsonObject.optString("couponCanRepeat");
                String couponCanShare = jsonObject.optString("couponCanShare");
                String couponUsageCycle = jsonObject.optString("couponUsageCycle");
                // Written to the static field, so it holds the value of the coupon loaded last,
                // which executeVolleyMyCarList reads.
                couponCarValid = jsonObject.optString("couponCarValid");
                String couponDescription = jsonObject.optString("couponDescription");
                String couponDetails = jsonObject.optString("couponDetails");
                boolean couponDirectUse = jsonObject.optBoolean("couponDirectUse");
                couponUseChooseDealer = jsonObject.optBoolean("couponUseChooseDealer");

                code2Num = code;

                // Builds the validity text: both ends give "start~end", only a start gives the
                // start, and otherwise the "截止：" label sits over the end, which is blank when both
                // are missing. Every hyphen then becomes a dot, so a start of 1-2 and end of 3-4
                // show as 1.2~3.4.
                String time = "";
                if (start.length() == 0 || end.length() == 0) {
                    if (start.length() != 0 && end.length() == 0) {
                        time += start;
                    } else {
                        time += "截止：<br/>" + end;
                    }
                } else {
                    time += start + "~" + end;
                }

                time = time.replaceAll("-", ".");

                StringBuilder sb = new StringBuilder();
                // couponDetails is a JSON array string, and each entry becomes its own line
                // through <br/>. A value that is no array gives no lines.
                JSONArray arrayDetails = couponDetails.startsWith("[") ? new JSONArray(couponDetails) : new JSONArray();
                for (int mIndex = 0; mIndex < arrayDetails.length(); mIndex++) {
                    sb.append(arrayDetails.optString(mIndex) + "<br/>");
                }

                couponDetailsV.setText(Html.fromHtml(sb.toString()));

                couponTitleV.setText(couponTitle);
                couponMoneyV.setText(couponMoney + "元");
                codeV.setText(code);
                couponServicesV.setText(couponKindName);

                couponTimeLimitV.setText(Html.fromHtml(time));

                couponUsageCycleV.setText(couponDescription);

                // When the coupon can't be used directly, serviceButton and showCouponsBtn both
                // open the car picker for repair and upkeep, the first with isAuto2Next set to
                // false; otherwise the bar shows and serviceButton opens the dealer list filtered
                // by this coupon's JSON.
                if (!couponDirectUse) {
                    layoutBottom.setVisibility(View.GONE);

                    serviceButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getBaseContext(), T2ChooseCar4FepairUpkeepActivity.class);
                            CommonUtils.putExtraBoolean(intent, "isAuto2Next", false);
                            startActivity(intent);
                        }
                    });

                    findViewById(R.id.showCouponsBtn).setVisibility(View.VISIBLE);
                    findViewById(R.id.showCouponsBtn).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getBaseContext(), T2ChooseCar4FepairUpkeepActivity.class);
                            startActivity(intent);
                        }
                    });
                } else {
                    layoutBottom.setVisibility(View.VISIBLE);

                    serviceButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getBaseContext(), T2DealerListActivity.class);
                            CommonUtils.putExtra(intent, "filterFromMyTicketDetails", response);
                            startActivity(intent);
                        }
                    });
                }

                // States are checked in the order used, expired, not started, so only the first
                // that holds labels and greys out the button; a coupon in none of them keeps
                // bottomBtn active. used and couponTimeout are compared as text, which matches a
                // JSON true because optString gives "true".
                if (used.equals("true")) {
                    bottomBtn.setEnabled(false);
                    bottomBtn.setBackgroundColor(Color.LTGRAY);
                    bottomBtn.setText("该优惠券已使用");

                    tipsTV.setText("该优惠券已使用 使用时间" + usedAt);
                    tipsTV.setBackgroundColor(Color.LTGRAY);
                } else if (couponTimeout.equals("true")) {
                    bottomBtn.setEnabled(false);
                    bottomBtn.setBackgroundColor(Color.LTGRAY);
                    bottomBtn.setText("该优惠券已过期");

                    tipsTV.setText("该优惠券已过期");
                    tipsTV.setBackgroundColor(Color.LTGRAY);
                } else if (!couponStarted) {
                    bottomBtn.setEnabled(false);
                    bottomBtn.setBackgroundColor(Color.LTGRAY);
                    bottomBtn.setText("该券还未到使用时间");

                    tipsTV.setText("该券还未到使用时间");
                    tipsTV.setBackgroundColor(Color.LTGRAY);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                comUtils.waitingDialogClose();
            }
        }
    };
    /**
     * Static, so it is shared by all instances of this screen and outlives each one.
     */
    public static String couponCarValid;

    /**
     * Cancels queued Volley requests, shows the waiting dialog and builds the coupon GET for this
     * id; results go to jsonHandlerByVolley4CouponDetails.
     */
    public void executeVolley() {
        VolleyUtils1.cancelAll();
        comUtils.waitingDialogShow("加载中...");//开始刷新
        Request stringRequestByGet = new StringRequest(Request.Method.GET, VolleyUtils1.getAbsoluteUrl("user/coupon?id=" + id), jsonHandlerByVolley4CouponDetails, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                try {
                    VolleyErrorHelper helper = new VolleyErrorHelper().init(volleyError);
                    // For helper codes 3 and 1 no dialog is shown; the finally block still closes
                    // the waiting dialog.
                    if (helper.getCode() == 3 ||
                            helper.getCode() == 1) {
                        return;
                    }

                    String parsed;
                    try {
                        // If the failure carries no networkResponse, this throws and the outer
                        // catch takes over, so the user sees only the waiting dialog close.
                        parsed = new String(volleyError.networkResponse.data, "utf-8");
                        Log.d("parsed", parsed);
                    } catch (UnsupportedEncodingException e) {
                        parsed = new String(volleyError.networkResponse.data);
                    }

                    // A 422 body is a JSON array of errors whose first message is shown, or "系统出错"
                    // if the array is empty; any other status shows the raw body. Tapping either
                    // dialog closes the screen.
                    switch (volleyError.networkResponse.statusCode) {
                        case 422://表单数据验证错误
                            JSONArray array = new JSONArray(parsed);
                            String msg = "系统出错";
                            if (array.length() >= 1) {
                                msg = array.optJSONObject(0).optString("message");
                            }
                            comUtils.showDialog("提示框", msg, new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    finish();
                                }
                            });
                            break;
                        default:
                            msg = parsed;
                            comUtils.showDialog("提示框", msg, new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    finish();
                                }
                            });
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (comUtils != null)
                            comUtils.waitingDialogClose();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {
            // Writes the current token into the header map shared through VolleyUtils1 and returns
            // that same map.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                //需要加验证头
                VolleyUtils1.getHeaders4String.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
                return VolleyUtils1.getHeaders4String;
            }
        };
        stringRequestByGet.setShouldCache(false);
        comUtils.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                VolleyUtils1.getInstance().add(stringRequestByGet);
            }
        }, 500L);
    }

    /**
     * Fetches the user's cars to decide where the coupon is used. With exactly one car, a QR-code
     * page path is built from code2Num and that car's licence when couponCarValid is NONE or the
     * car's paperStatus is VALID; otherwise the path stays empty.
     */
    public void executeVolleyMyCarList() {
        comUtils.waitingDialogShow();
        Request stringRequestByGet = new StringRequest(Request.Method.GET, VolleyUtils1.getAbsoluteUrl("user/car-owners"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Closed first, so it goes away even when the body is not a JSON array; that
                    // error is dropped and no page opens.
                    comUtils.waitingDialogClose();
                    JSONArray array = new JSONArray(response);
                    if (array != null && array.length() == 1) {
                        JSONObject object = array.getJSONObject(0);
                        String carLicense = object.optString("carLicense");
                        String paperStatus = object.optString("paperStatus");
                        String direcUrl = "";
                        if (couponCarValid != null && couponCarValid.equals("NONE")) {
                            direcUrl = "ya/user/coupon-qrcode?code=" + code2Num + "&licence=" + carLicense + "&order=0";
                        } else if (paperStatus.equals("VALID"))
                            direcUrl = "ya/user/coupon-qrcode?code=" + code2Num + "&licence=" + carLicense + "&order=0";

                        // Dealer-choosing coupons go to the dealer list with the coupon JSON, code
                        // and path, which may be empty; others open the QR page, or the car list
                        // for this code when no path was built.
                        if (couponUseChooseDealer) {
                            Intent intent = new Intent(getBaseContext(), T2DealerListActivity.class);
                            CommonUtils.putExtra(intent, "filterFromMyTicketDetails", MyTicketDetailsActivity.this.response);
                            CommonUtils.putExtra(intent, "isCoupon4ticket", "true");
                            CommonUtils.putExtra(intent, "code2Num", code2Num);
                            CommonUtils.putExtra(intent, "directUrl", direcUrl);
                            startActivity(intent);
                        } else {
                            if (direcUrl.equals("")) {//进入优惠券车辆绑定页面
                                if (code2Num != null && !code2Num.equals("")) {
                                    Intent intent = new Intent(getBaseContext(), MyTicketCarListActivity.class);
                                    CommonUtils.putExtra(intent, "code2Num", code2Num);
                                    startActivity(intent);
                                }
                            } else
                                comUtils.openWebBridge(direcUrl, null);
                        }
                    } else {
                        // With zero or several cars no path is built: dealer-choosing coupons go
                        // to the dealer list without directUrl, others to the car list if a code
                        // is known.
                        if (couponUseChooseDealer) {
                            Intent intent = new Intent(getBaseContext(), T2DealerListActivity.class);
                            CommonUtils.putExtra(intent, "filterFromMyTicketDetails", MyTicketDetailsActivity.this.response);
                            CommonUtils.putExtra(intent, "isCoupon4ticket", "true");
                            CommonUtils.putExtra(intent, "code2Num", code2Num);

                            startActivity(intent);
                        } else {
                            if (code2Num != null && !code2Num.equals("")) {
                                Intent intent = new Intent(getBaseContext(), MyTicketCarListActivity.class);
                                CommonUtils.putExtra(intent, "code2Num", code2Num);
                                startActivity(intent);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }, (new VolleyUtils1(comUtils, null)).errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                //需要加验证头
                VolleyUtils1.getHeaders4String.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
                return VolleyUtils1.getHeaders4String;
            }
        };
        stringRequestByGet.setShouldCache(false);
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
            // bottomBtn is the only view that acts here; it is disabled once the coupon shows as
            // used, expired or not started.
            case R.id.bottomBtn://查看车辆绑定情况
                executeVolleyMyCarList();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng analytics session tracking only; the screen does not reload on resume, so the
        // coupon shown stays the one fetched in onCreate.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
