/*
 * Runs the home tab screen, which combines native shortcut buttons, an advert carousel filled from
 * a network response, and a bridged WebView that loads an H5 home page with the user's token in a
 * header. onCreate binds the views to one shared click listener and builds the target Intents. It
 * then requests the adverts, schedules a delayed push-alias check and calls initWebView, which
 * configures the WebView and loads the page through myLoadUrl. The private WebView client and the
 * onReceivedError flag decide when the no-network retry layout shows. Lifecycle callbacks send
 * focus and blur events to the page's script and pause or resume the carousel.
 */
package cn.norvotor.index;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import cn.jpush.android.api.JPushInterface;
import cn.norvotor.MainTabActivity;
import cn.norvotor.R;
import cn.norvotor.T2.index.basePriceQueryCar.T2BasePriceQueryCarActivity;
import cn.norvotor.T2.index.basePriceQueryCar.T2ChooseCarActivity;
import cn.norvotor.T2.index.basePriceQueryCar.utils.T2DataContainer;
import cn.norvotor.T2.index.repairUpkeep.T2ChooseCar4FepairUpkeepActivity;
import cn.norvotor.activity.ActivityIndexActivity;
import cn.norvotor.answers.AnswersIndexActivity;
import cn.norvotor.index.around.AroundActivity;
import cn.norvotor.index.rentcar.RentcarIndexActivity;
import cn.norvotor.index.salePriceCar.SalePriceCarActivity;
import cn.norvotor.index.search.SearchIndexActivity;
import cn.norvotor.index.usedCarChoose.UsedCarChooseActivity;
import cn.norvotor.myInfo.LoginActivity;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Config;
import cn.norvotor.web.JsonUtils;
import cn.norvotor.web.MyWebViewDownLoadListener;
import cn.norvotor.web.WebBridgeActivity;
import cn.norvotor.web.WebViewNative;

import com.android.volley.Response;
import com.android.volleyUtils.VolleyUtils1;
import com.core.utils.UserInfo;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.umeng.analytics.MobclickAgent;
import com.updateapp.CurrentVersion;
import com.utils.MyActivity;
import com.utils.imageSwitcher.GuideGallery;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs as a child of a tab host: back-key handling, the resume hook and WebBridgeListen reach
 * MainTabActivity through getParent() or its static fields.
 */
public class IndexActivity extends MyActivity {

	private TabHost mTabHost;

	private ImageView btnT1, btnT2, btnT3, btnT4, btnB1, btnB2, btnB3,
			noNeImgBtn;

	private LinearLayout around, getOutOfDangerAid, usedCarChoose,
			usedCarAssess, rentcar_bt, activity_bt;

	// 轮播图
	public GuideGallery images_ga;
	/**
	 * Helper created in onCreate. Its handler schedules the delayed alias check and the delayed
	 * dialog close, and it owns the waiting dialog and the voice state switched in onResume and
	 * onPause.
	 */
	private CommonUtils comUtils;

	/**
	 * Each Intent is built once in onCreate and reused on every tap; a later putExtra with the
	 * same key overwrites the earlier value, so repeated taps reuse one object.
	 */
	private Intent loginIntent;
	private Intent basePriceQueryCarIntent;
	private Intent t2ChooseCarIntent;
	private Intent bargainPriceCarIntent;
	private Intent aroundIntent;
	private Intent repairUpkeepIntent;
	private Intent getOutOfDangerAidIntent;
	private Intent askAnswerIntent;
	private Intent usedCarChooseIntent;
	private Intent usedCarAssessIntent;
	private Intent activityIntent;
	private Intent couponIntent;
	private Intent rentcarIntent;
	private Intent searchIntent;

	private BridgeWebView mWebView;
	private WebBridgeListen webBridgeListen;

	private View chatServiceLayout;
	private LinearLayout noNetLayout;

	/**
	 * Set by any load error except an unsupported scheme and cleared only by the retry button;
	 * while it is true, onPageFinished leaves the no-network layout visible.
	 */
	private boolean onReceivedError = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index);
		// Created before anything else because the click listener, the delayed alias check and the
		// WebView client all use comUtils.
		comUtils = new CommonUtils(this);

		// This name is replaced by the full H5 URL once initWebView reaches myLoadUrl.
		setName("IndexPage");
		chatServiceLayout = findViewById(R.id.chatServiceLayout);
		chatServiceLayout.setOnClickListener(imageOnClickListener);

		btnT1 = (ImageView) findViewById(R.id.btnT1);
		btnT2 = (ImageView) findViewById(R.id.btnT2);
		btnT3 = (ImageView) findViewById(R.id.btnT3);
		btnT4 = (ImageView) findViewById(R.id.btnT4);
		btnB1 = (ImageView) findViewById(R.id.btnB1);
		btnB2 = (ImageView) findViewById(R.id.btnB2);
		btnB3 = (ImageView) findViewById(R.id.btnB3);
		// Only the four top buttons get the touch background effect; the B buttons and the layouts
		// keep their normal background.
		CommonUtils.onTouchChangeBackgroud(btnT1);
		CommonUtils.onTouchChangeBackgroud(btnT2);
		CommonUtils.onTouchChangeBackgroud(btnT3);
		CommonUtils.onTouchChangeBackgroud(btnT4);

		around = (LinearLayout) findViewById(R.id.around);
		getOutOfDangerAid = (LinearLayout) findViewById(R.id.getOutOfDangerAid);
		usedCarChoose = (LinearLayout) findViewById(R.id.usedCarChoose);
		usedCarAssess = (LinearLayout) findViewById(R.id.usedCarAssess);
		activity_bt = (LinearLayout) findViewById(R.id.activity_bt);
		rentcar_bt = (LinearLayout) findViewById(R.id.rentcar_bt);

		// 设定label的点击事件处理
		btnT1.setOnClickListener(imageOnClickListener);
		btnT2.setOnClickListener(imageOnClickListener);
		btnT3.setOnClickListener(imageOnClickListener);
		btnT4.setOnClickListener(imageOnClickListener);
		btnB1.setOnClickListener(imageOnClickListener);
		btnB2.setOnClickListener(imageOnClickListener);
		btnB3.setOnClickListener(imageOnClickListener);
		around.setOnClickListener(imageOnClickListener);
		getOutOfDangerAid.setOnClickListener(imageOnClickListener);
		usedCarChoose.setOnClickListener(imageOnClickListener);
		usedCarAssess.setOnClickListener(imageOnClickListener);
		activity_bt.setOnClickListener(imageOnClickListener);
		rentcar_bt.setOnClickListener(imageOnClickListener);

		basePriceQueryCarIntent = new Intent(this,
				T2BasePriceQueryCarActivity.class);
		t2ChooseCarIntent = new Intent(this, T2ChooseCarActivity.class);
		bargainPriceCarIntent = new Intent(this, SalePriceCarActivity.class);
		aroundIntent = new Intent(this, AroundActivity.class);
		repairUpkeepIntent = new Intent(this,
				T2ChooseCar4FepairUpkeepActivity.class);
		getOutOfDangerAidIntent = new Intent(this, WebBridgeActivity.class);
		askAnswerIntent = new Intent(this, AnswersIndexActivity.class);
		askAnswerIntent.putExtra("type", "1");
		usedCarChooseIntent = new Intent(this, UsedCarChooseActivity.class);
		usedCarAssessIntent = new Intent(this, WebBridgeActivity.class);
		activityIntent = new Intent(this, ActivityIndexActivity.class);
		couponIntent = new Intent(this, WebBridgeActivity.class);
		rentcarIntent = new Intent(this, RentcarIndexActivity.class);

		searchIntent = new Intent(this, SearchIndexActivity.class);

		loginIntent = new Intent(this, LoginActivity.class);

		executeVolley4initAdv();

		// 延迟一段时间检查用户是否成功注册了别名，如果没有注册成功，注册一个游客别名；延迟执行是为了避免在用户登陆注册时注册了游客别名
		comUtils.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The delay is 1000 * 10 = 10000 ms. A null alias, or one that is blank after
				// trimming, counts as unregistered, and the alias call passes no callback.
				if (UserInfo.T2_User_jpushAlias == null
						|| UserInfo.T2_User_jpushAlias.trim().length() == 0)
					JPushInterface.setAlias(getApplicationContext(), "guest",
							null);
			}
		}, 1000 * 10);

		noNetLayout = (LinearLayout) findViewById(R.id.noNetLayout);
		noNeImgBtn = (ImageView) findViewById(R.id.noNeImgBtn);
		// Hidden at start; only MyWebViewClient.onReceivedError makes it visible.
		noNetLayout.setVisibility(View.GONE);
		noNeImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads the page and clears the flag so the next onPageFinished can hide the
				// retry layout; if the reload fails again, onReceivedError sets the flag back.
				mWebView.reload();
				onReceivedError = false;
			}
		});

		// Must run after comUtils and noNetLayout are assigned, since the WebView client callbacks
		// use both.
		initWebView();
		// 获取唯一页面回退事件回调
		setWebBridgeListen(new WebBridgeListen());
	}

	/** 初始化WebView */
	protected void initWebView() {
		// 初始化
		mWebView = (BridgeWebView) findViewById(R.id.webView1);
		// 设定缓存模式
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// 为webview实例注册handler处理器，用于h5调用app本地服务
		new WebViewNative(mWebView, IndexActivity.this, comUtils)
				.registerHandlerDefault();

		mWebView.setDownloadListener(new MyWebViewDownLoadListener(this));
		// 添加WebViewClient本地处理所有的链接和渲染
		mWebView.setWebChromeClient(new MyWebChromeClient());
		// MyWebViewClient passes the outer mWebView to its parent constructor, so it can only be
		// built after the findViewById above has assigned the field.
		mWebView.setWebViewClient(new MyWebViewClient(this));

		/** Webview 设置属性开始 **/
		WebSettings webSettings = mWebView.getSettings();
		// 设定支持javascript
		webSettings.setJavaScriptEnabled(true);

		// 支持缩放 zoomIn zoomOut
		webSettings.setSupportZoom(true);

		// Wide viewport together with overview mode lets the page's viewport meta tag set the
		// layout width, and the page first appears zoomed out to fit the screen.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setHorizontalScrollBarEnabled(false);// 横向滚动条不显示
		/** Webview 设置属性结束 **/

		/** webview localStorage 设置开始 **/
		// 启用DOM storage
		mWebView.getSettings().setDomStorageEnabled(true);
		// The app cache limit is 1024 * 1024 * 8 = 8,388,608 bytes (8 MB), stored under the
		// application's internal cache directory.
		mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
		String appCacheDir = this.getApplicationContext().getCacheDir()
				.getAbsolutePath();
		mWebView.getSettings().setAppCachePath(appCacheDir);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setAppCacheEnabled(true);
		/** webview localStorage 设置结束 **/

		/** 追加ua开始 **/
		String ua = mWebView.getSettings().getUserAgentString();
		Log.d("---ua1", ua);
		int version = 0;
		try {
			// Reads the installed package's version code; a NameNotFoundException is only printed.
			version = CurrentVersion.getVerCode(this);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// If the version code lookup fails, version stays 0. Example: code 12 appends "
		// norvotor-android version-12" to the default user agent.
		mWebView.getSettings().setUserAgentString(ua + " norvotor-android version-" + version);

		// Read back only to log the final string.
		ua = mWebView.getSettings().getUserAgentString();
		Log.d("---ua2", ua);
		/** 追加ua结束 **/

		myLoadUrl(mWebView, "ya/site/home2");

	}

	/**
	 * 页面回退事件回调
	 */
	public class WebBridgeListen {
		/**
		 * Type "index" returns to the first tab by checking btn0 and switching MainTabActivity's
		 * static tab host to index 0. Any other type, including null, finishes the passed activity
		 * instead.
		 */
		public void onBackPressedListen(String type, Activity mActivity) {

			if (type != null && (type.equals("index"))) {
				MainTabActivity.btn0.setChecked(true);
				MainTabActivity.mTabHost.setCurrentTab(0);
			} else {
				mActivity.finish();
			}
		}

	}

	/**
	 * 设定页面回退事件回调
	 * 
	 * @param myWebBridgeListen
	 */
	public void setWebBridgeListen(WebBridgeListen myWebBridgeListen) {
		this.webBridgeListen = myWebBridgeListen;
	}

	/**
	 * Resolves url to a full H5 URL, records it as the page name, and loads it with the
	 * user-access-token header.
	 */
	public void myLoadUrl(BridgeWebView mWebView, String url) {
		// CommonUtils.getAbsoluteUrlH5 resolves the relative path; the result is logged and also
		// becomes the page name set through setName.
		String absoluteUrlH5 = CommonUtils.getAbsoluteUrlH5(url, comUtils);
		Log.d("---", absoluteUrlH5);
		setName(absoluteUrlH5);
		// Writes the current token into the shared static header map before each load, so the
		// request carries the token held at that moment. The same map is passed to loadUrl as
		// extra HTTP headers.
		VolleyUtils1.getHeaders4String.put("USER-ACCESS-TOKEN",
				UserInfo.T2_token);
		mWebView.loadUrl(absoluteUrlH5, VolleyUtils1.getHeaders4String);
	}

	private void executeVolley4initAdv() {
		// Uses the request key "app-user-home". The callback runs later, so images_ga stays null
		// until a response arrives, which is why onResume and onPause check it.
		T2DataContainer.executeAdvertisement(new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					// A response that is not a JSON array throws here, before the default image is
					// hidden, so the default stays visible; the catch only prints the trace.
					JSONArray jsonArray = new JSONArray(response);
					findViewById(R.id.advDefaultImg).setVisibility(View.GONE);
					images_ga = (GuideGallery) findViewById(R.id.image_wall_gallery);
					// All three lists are cleared before filling, so a repeated response replaces
					// the adverts instead of appending. The lists stay index-aligned: entry i of
					// each comes from array element i.
					images_ga.getImageUrls().clear();
					images_ga.getImageLinkUrls().clear();
					images_ga.getAdNameList().clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						// optString does not throw on a missing key, so an incomplete element
						// still adds one entry to each list and keeps them aligned.
						String imageUrl = jsonObject.optString("imageUrl");
						String url = jsonObject.optString("url");
						String name = jsonObject.optString("name");

						images_ga.getImageUrls().add(imageUrl);
						images_ga.getImageLinkUrls().add(url);

						images_ga.getAdNameList().add(name);
					}

					// Helper, click listener and item layout are all set before init is called
					// with this activity.
					images_ga.setCommonUtils(comUtils);
					images_ga
							.setOnItemClickListener(images_ga.images_gaOnItemClickListener);
					images_ga.setItemLayout(R.layout.item_image_adapter4index);
					images_ga.init(IndexActivity.this);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}, "app-user-home");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(this);
		try {
			// Sends {"event":"windowFocus"} to the page through the AppToJsHandler bridge handler,
			// wrapped by JsonUtils.getJsonStr4Response, with no response callback; onPause sends
			// the matching windowBlur event.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("event", "windowFocus");
			mWebView.callHandler("AppToJsHandler",
					JsonUtils.getJsonStr4Response(jsonObject), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// voiceClose here and voiceOpen in onPause switch the voice state for the time this screen
		// is visible.
		comUtils.voiceClose();

		if (images_ga != null)
			images_ga.images_ga_onResume();

		try {
			// A parent that is not a MainTabActivity throws ClassCastException, which is caught
			// and printed; with no parent, the float-advert setup is skipped.
			MainTabActivity mTab = (MainTabActivity) this.getParent();
			if (mTab != null) {
				mTab.initFloatAdv();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("event", "windowBlur");
			mWebView.callHandler("AppToJsHandler",
					JsonUtils.getJsonStr4Response(jsonObject), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		comUtils.voiceOpen();

		if (images_ga != null) {
			images_ga.images_ga_onPause();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed: the startup request is sent, and the whole task moves to the
		// background instead of this tab finishing, so returning shows the same state.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 如果是返回键
			// 发送请求
			MainTabActivity.executeVolleyStartup();
			// 此方法参数传 true，会使该 activity 所 在的整个应用退至后台（不仅仅是 acitivity 退到 后台）
			getParent().moveTaskToBack(true);
			return true;
		}
		// Every other key keeps the default handling.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 点击事件响应
	 */
	private View.OnClickListener imageOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// One listener serves every registered view; the view id picks the action, and an id
			// without a case does nothing.
			switch (v.getId()) {
			case R.id.chatServiceLayout:
				comUtils.contactYuncarServicer("首页");
				break;
			case R.id.btnT1:// 根据车型查询裸车价 根据用户选择的车系车型 查询裸车价
			{
				// With at least one entry in selectedMaps, the price screen opens directly. With
				// none, both screens start in order, so the choose-car screen sits above the price
				// screen and closing it shows the price screen.
				if (T2DataContainer.selectedMaps.keySet().size() > 0) {// 直接跳转
					CommonUtils.putExtra(basePriceQueryCarIntent, "type", "1");
					startActivity(basePriceQueryCarIntent);
				} else {// 跳选车

					CommonUtils.putExtra(basePriceQueryCarIntent, "type", "1");
					startActivity(basePriceQueryCarIntent);
					startActivity(t2ChooseCarIntent);
				}
			}

				break;
			case R.id.btnT2:// 有问必答，需登录
			{

				// Opens the service contact only when isLoginSuccess returns true; otherwise the
				// tap has no further effect here.
				if (CommonUtils.isLoginSuccess(IndexActivity.this))
					comUtils.contactYuncarServicer("有问必答");

			}

				break;
			case R.id.btnT3:// 选择车系车型获取维修保养服务
			{
				// Passes type "2", while the price button passes "1".
				CommonUtils.putExtra(repairUpkeepIntent, "type", "2");
				startActivity(repairUpkeepIntent);
			}
				break;
			case R.id.btnT4:// 特惠车
			{

				comUtils.openWebBridgeCommon("特惠车列表页", null);
			}
				break;
			case R.id.btnB1:// 天天乐版app
			{
				comUtils.openWebBridgeCommon("天天乐APP版", null);
			}
				break;
			case R.id.btnB2:// 二手车评估
			{
				comUtils.openWebBridgeCommon("二手车评估", null);
			}
				break;
			case R.id.btnB3:// 出险助手
			{
				comUtils.openWebBridgeCommon("出险助手", null);
			}
				break;
			case R.id.around:
				startActivity(aroundIntent);
				 break;
			case R.id.activity_bt:
				// The site extra is Config.ip with the query appended; noTitleBar "1" goes to
				// WebBridgeActivity as a second extra.
				couponIntent
						.putExtra(
								"site",
								Config.ip
										+ "?app_act=mobile/test_zero_wait");
				couponIntent.putExtra("noTitleBar", "1");
				startActivity(couponIntent);

				break;
			case R.id.rentcar_bt:
				Log.d("rentcar_bt", "rentcar_bt");

				break;
			case R.id.getOutOfDangerAid:// 出险助手
				Log.d("getOutOfDangerAid", "getOutOfDangerAid");
				// Uses the same pattern as the coupon case, plus a type extra naming this entry.
				getOutOfDangerAidIntent.putExtra("site", Config.ip
						+ "?app_act=cxzs/do_index");
				getOutOfDangerAidIntent.putExtra("type",
						"getOutOfDangerAidIntent");
				startActivity(getOutOfDangerAidIntent);
				break;
			case R.id.usedCarChoose:// 二手车选车
				startActivity(usedCarChooseIntent);
				break;
			case R.id.usedCarAssess:// 二手车评估
				usedCarAssessIntent.putExtra("site", Config.ip
						+ "?app_act=usedCar/pg");
				startActivity(usedCarAssessIntent);
				break;
			case R.id.search:// 搜索
				startActivity(searchIntent);
				break;
			case R.id.title_tv:
				startActivity(loginIntent);
				break;
			}
		}
	};

	/**
	 * 页面加载处理
	 */
	private class MyWebViewClient extends BridgeWebViewClient {
		private Context mContext;

		public MyWebViewClient(Context context) {
			// The parent client is bound to the outer mWebView field, so this client can only be
			// created after initWebView assigns it.
			super(mWebView);
			mContext = context;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.d("index onPageStarted:", url);
			// Each page start shows the waiting dialog, and onPageFinished closes it.
			comUtils.waitingDialogShow();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.d("index onPageFinished:", url);
			// The dialog closes 500 ms after the page finishes instead of at once.
			comUtils.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					comUtils.waitingDialogClose();
				}
			}, 500);
			// If onPageFinished follows a failed load, the flag keeps the retry layout visible;
			// without an error, the layout is hidden.
			if (!onReceivedError) {
				noNetLayout.setVisibility(View.GONE);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Log.d("index onReceivedError:", errorCode + "；" + description + "；"
					+ failingUrl);
			// Any error except ERROR_UNSUPPORTED_SCHEME shows the retry layout and sets the flag that
			// stops onPageFinished from hiding it; that error leaves both unchanged.
			if (errorCode != ERROR_UNSUPPORTED_SCHEME) {
				noNetLayout.setVisibility(View.VISIBLE);
				onReceivedError = true;
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("index shouldOveading:", url);
			// Only logs; the override decision is left to BridgeWebViewClient.
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	/**
	 * Adds nothing to WebChromeClient, so the WebView gets the default chrome behaviour.
	 */
	protected class MyWebChromeClient extends WebChromeClient {
	}

}
