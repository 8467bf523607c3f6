/*
 * Builds the four-tab main screen (home, service dealers, shop, mine) and switches tabs from the
 * bottom radio buttons. onCreate adds the tabs in a fixed order, so the buttons map to indexes
 * 0–3, and then opens any URL that SplashActivity saved from an H5 page. Each onResume asks the
 * server for the unread message count and shows it on the "mine" badge. The floating ad is loaded
 * only when a tab calls initFloatAdv, and stays hidden once closed. The static btn0, mTabHost and
 * dianTV are set in onCreate so other screens can reach them.
 */
package cn.norvotor;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import cn.norvotor.T2.dealer.T2DealerListActivity;
import cn.norvotor.T2.index.basePriceQueryCar.utils.T2DataContainer;
import cn.norvotor.index.IndexActivity;
import cn.norvotor.myInfo.MyInfoIndexActivity;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.DataContainer;
import cn.norvotor.web.WebBridgeActivity;
import cn.norvotor.web.WebBridgeShopActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volleyUtils.VolleyUtils1;
import com.core.utils.UserInfo;
import com.utils.MyTabActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主页面：首页、服务网点、商城、我的四个标签，底部按钮切换标签。
 * 标签页里的页面通过 getParent() 拿到本页面。
 */
public class MainTabActivity extends MyTabActivity {

	// 首页按钮，其他页面用 btn0.setChecked(true); mTabHost.setCurrentTab(0); 回到首页
	public static RadioButton btn0;
	/**
	 * Set in onCreate and read statically by other screens to change tabs, so it is null until
	 * this activity has been created.
	 */
	public static TabHost mTabHost;
	// “我的”上的消息角标
	public static TextView dianTV;

	private CommonUtils comUtils;
	private RadioGroup mainTabGroup;
	private View floatAdvLayout;
	private ImageView floatAdvIV;
	/**
	 * Filled from the first ad in initFloatAdv's response; empty until then, so taps on the image
	 * do nothing.
	 */
	private String floatAdvUrl = "";
	private String floatAdvName = "";
	/**
	 * Set once by the close button and never reset in this instance, so later initFloatAdv calls
	 * return at once.
	 */
	private boolean floatAdvClosed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		comUtils = new CommonUtils(this);
		setName("MainTab");

		// Screen size in pixels, stored in DataContainer for other screens to read.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		DataContainer.disWidth = dm.widthPixels;
		DataContainer.disHeight = dm.heightPixels;

		// The order of the addTab calls below fixes the indexes the radio listener uses: 0 home, 1
		// dealers, 2 shop, 3 mine.
		mTabHost = getTabHost();
		btn0 = (RadioButton) findViewById(R.id.mainTabBtn0);
		dianTV = (TextView) findViewById(R.id.mainTabDianTV);
		dianTV.setVisibility(View.GONE);

		// 首页
		mTabHost.addTab(mTabHost.newTabSpec("index").setIndicator("首页")
				.setContent(new Intent(this, IndexActivity.class)));
		// 服务网点：维护期间用网页
		Intent dealerIntent;
		// Read only here, so the dealer tab's kind is fixed for this activity's life;
		// executeVolleyStartup refreshes the flag, and the change shows only when this screen is
		// created again.
		if (SplashActivity.isDealerHtml) {
			dealerIntent = new Intent(this, WebBridgeActivity.class);
			CommonUtils.putExtra(dealerIntent, "site", SplashActivity.dealerHtmlUrl);
			CommonUtils.putExtra(dealerIntent, "type", "index");
		} else {
			dealerIntent = new Intent(this, T2DealerListActivity.class);
			CommonUtils.putExtra(dealerIntent, "from", "index");
		}
		mTabHost.addTab(mTabHost.newTabSpec("dealer").setIndicator("服务网点")
				.setContent(dealerIntent));
		// 商城
		Intent shopIntent = new Intent(this, WebBridgeShopActivity.class);
		// The shop tab always opens the web bridge on the "ya/shop" site.
		CommonUtils.putExtra(shopIntent, "site", "ya/shop");
		CommonUtils.putExtra(shopIntent, "type", "index");
		mTabHost.addTab(mTabHost.newTabSpec("shop").setIndicator("商城")
				.setContent(shopIntent));
		// 我的
		mTabHost.addTab(mTabHost.newTabSpec("myinfo").setIndicator("我的")
				.setContent(new Intent(this, MyInfoIndexActivity.class)));
		mTabHost.setCurrentTab(0);

		mainTabGroup = (RadioGroup) findViewById(R.id.mainTabGroup);
		// Maps each of the four button ids to its tab index; any other id leaves the current tab
		// as it is.
		mainTabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.mainTabBtn0:
					mTabHost.setCurrentTab(0);
					break;
				case R.id.mainTabBtn1:
					mTabHost.setCurrentTab(1);
					break;
				case R.id.mainTabBtn2:
					mTabHost.setCurrentTab(2);
					break;
				case R.id.mainTabBtn3:
					mTabHost.setCurrentTab(3);
					break;
				}
			}
		});
		// Keeps the button bar in step with tab 0 chosen above; if btn0 is already checked, no
		// change event fires and nothing else happens.
		btn0.setChecked(true);

		floatAdvLayout = findViewById(R.id.floatAdvLayout);
		floatAdvIV = (ImageView) findViewById(R.id.floatAdvIV);
		// Hidden until initFloatAdv receives a non-empty ad list.
		floatAdvLayout.setVisibility(View.GONE);
		floatAdvIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null or empty URL, as before any ad has loaded, makes the tap a no-op.
				if (floatAdvUrl != null && floatAdvUrl.length() > 0) {
					comUtils.openWebBridge(floatAdvUrl, floatAdvName);
				}
			}
		});
		findViewById(R.id.floatAdvCloseTV).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				floatAdvClosed = true;
				floatAdvLayout.setVisibility(View.GONE);
			}
		});

		// 从h5页面跳转过来时打开携带的url
		if (SplashActivity.fromH5Url != null && SplashActivity.fromH5Url.length() > 0) {
			String url = SplashActivity.fromH5Url;
			// Cleared before opening, so the URL is opened only once even if this activity is
			// created again.
			SplashActivity.fromH5Url = "";
			comUtils.openWebBridge(url, "");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the badge follows messages read in other screens.
		executeVolley4MessageNumber();
	}

	/**
	 * 浮动广告，标签页在 onResume 里调用
	 */
	public void initFloatAdv() {
		if (floatAdvClosed) return;
		T2DataContainer.executeAdvertisement(new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONArray jsonArray = new JSONArray(response);
					// floatAdvClosed is checked again here because the user can close the ad while
					// the request is in flight.
					if (floatAdvClosed || jsonArray.length() == 0) {
						floatAdvLayout.setVisibility(View.GONE);
						return;
					}
					// Only the first ad of the array is used; any others are ignored.
					JSONObject jsonObject = jsonArray.getJSONObject(0);
					floatAdvUrl = jsonObject.optString("url");
					floatAdvName = jsonObject.optString("name");
					VolleyUtils1.loadImg(jsonObject.optString("imageUrl"), floatAdvIV, 0);
					floatAdvLayout.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					// A response that is not a JSON array leaves the ad layout as it was.
					e.printStackTrace();
				}
			}
		}, "app-user-float");
	}

	/**
	 * 首页按返回键退到后台前调用：重新发送启动时的检查请求，新的结果在下次创建主界面时生效
	 */
	public static void executeVolleyStartup() {
		Log.d("MainTabActivity", "executeVolleyStartup");
		SplashActivity.executeCheckDealerHtmlOrNative();
	}

	// 未读消息数，大于0时显示角标
	private void executeVolley4MessageNumber() {
		// Without a token (null or "") the badge is hidden and no request is sent.
		if (UserInfo.T2_token == null || UserInfo.T2_token.equals("")) {
			dianTV.setVisibility(View.GONE);
			return;
		}
		StringRequest stringRequestByGet = new StringRequest(StringRequest.Method.GET, VolleyUtils1.getAbsoluteUrl("user/message-number"), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					// A missing "number" gives 0 through optInt, so the badge is hidden; for
					// example 3 shows "3".
					int number = new JSONObject(response).optInt("number");
					if (number > 0) {
						dianTV.setText(String.valueOf(number));
						dianTV.setVisibility(View.VISIBLE);
					} else {
						dianTV.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			// Network errors are ignored, so the badge keeps whatever it showed last.
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// The token is written into the shared header map on each request, so the current
				// token is sent.
				VolleyUtils1.getHeaders4String.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
				return VolleyUtils1.getHeaders4String;
			}
		};
		// Caching is off, so each resume fetches a fresh count.
		stringRequestByGet.setShouldCache(false);
		VolleyUtils1.getInstance().add(stringRequestByGet);
	}
}
