/*
 * Lets the user redeem a coupon number. A click on the add button checks the text field, then
 * POSTs the number as JSON to the exchange endpoint after a 500 ms delay. A waiting dialog is
 * shown before the request and closed in the success listener's finally block. The server's
 * message is shown as a toast, and the screen finishes only when the response reports success. The
 * user token is put into the shared JSON header map when Volley builds the headers.
 */
package cn.norvotor.myInfo;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.utils.CommonUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volleyUtils.VolleyUtils1;
import com.core.utils.UserInfo;
import com.umeng.analytics.MobclickAgent;
import com.utils.MyActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyTicketAddActivity extends MyActivity {

    private ImageView back;

    private TextView title;

    private CommonUtils comUtils;

    private EditText piaoNoV;

    private View addPiaoBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_myinfo_myticketadd);

        comUtils = new CommonUtils(this, null);

        back = (ImageView) findViewById(R.id.back_iv);
        title = (TextView) findViewById(R.id.title_tv);

        back.setVisibility(View.VISIBLE);
        title.setText("添加优惠券");
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyTicketAddActivity.this.finish();
            }
        });

        piaoNoV = (EditText) findViewById(R.id.piaoNoV);
        addPiaoBtn = findViewById(R.id.addPiaoBtn);

        addPiaoBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Whitespace-only input counts as empty and is rejected with a prompt, so
                    // nothing is sent.
                    if (piaoNoV.getText().toString().trim().equals("")) {
                        comUtils.showLong("请输入编号");
                    } else {
                        Map<String, String> params = new HashMap<String, String>();
                        // The check above trims, but the sent value is only upper-cased; for
                        // example, ab12 is sent as AB12.
                        params.put("code",
                                piaoNoV.getText().toString().toUpperCase());
                        // Opened before the request; the response listener's finally block closes
                        // it even if reading the response throws.
                        comUtils.waitingDialogShow();
                        JSONObject paramsJson = new JSONObject(params);

                        final JsonRequest<JSONObject> stringRequest = new JsonObjectRequest(
                                Request.Method.POST,
                                VolleyUtils1
                                        .getAbsoluteUrl("user/coupon-exchange"),
                                paramsJson, new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    comUtils.showLong(response
                                            .optString("message"));
                                    // optBoolean gives false when the key is missing, so the
                                    // screen stays open unless success is true.
                                    if (response.optBoolean("success")) {
                                        MyTicketAddActivity.this.finish();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    comUtils.waitingDialogClose();
                                }

                            }
                        }, new VolleyUtils1(comUtils, null).errorListener) {
                            // The token is read when Volley builds the headers, so the value
                            // current at send time is used.
                            @Override
                            public Map<String, String> getHeaders()
                                    throws AuthFailureError {
                                VolleyUtils1.getHeaders4Json.put(
                                        "USER-ACCESS-TOKEN", UserInfo.T2_token);
                                return VolleyUtils1.getHeaders4Json;
                            }
                        };
                        // The request is handed to the queue after 500 ms; it is final so the
                        // Runnable can capture it.
                        comUtils.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                VolleyUtils1.getInstance().add(stringRequest);
                            }
                        }, 500);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the call in onPause so Umeng analytics sees this screen's session.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
