/*
 * Shows the launch screen, starts several startup network calls, and then moves to either the
 * guide screen or the main tab screen. A cached or bundled top image is set first. A background
 * thread sends a HEAD request for the start page and passes its Yc-Start-Timestamp header to a
 * UI-thread handler, which loads that page into the bridge web view with the timestamp added as a
 * query parameter. Navigation happens in next(), which runs at most once and is reached from the
 * skip button, a 3-second fallback timer, or a 5-second timer started when the start page finishes
 * without error. Alongside this it fetches a server timestamp, a maintenance page URL and the
 * advertisement list, and logs in silently when a phone number and password are stored.
 */
package cn.norvotor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.norvotor.T2.index.basePriceQueryCar.utils.T2DataContainer;
import cn.norvotor.myInfo.FindPasswordOrRegisterActivity;
import cn.norvotor.myInfo.LicencePlateActivity;
import cn.norvotor.utils.BitmapManager;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Config;
import cn.norvotor.utils.DataContainer;
import cn.norvotor.web.MyWebViewDownLoadListener;
import cn.norvotor.web.WebViewNative;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volleyUtils.VolleyUtils1;
import com.core.utils.UserInfo;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.umeng.analytics.MobclickAgent;
import com.updateapp.CurrentVersion;
import com.utils.MyActivity;

import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends MyActivity{
	
	/**
	 * Delay in milliseconds before the fallback timer in onCreate calls next() if the start page
	 * has not finished loading.
	 */
	private int time = 3000;

	private BridgeWebView mWebView;
	private ImageView splashTopV;
	private TextView skipBtn;
	private String splashActivityResult;
	private ImageView splashBottomV;
	public CommonUtils comUtils;
	/**
	 * Restored from preferences in onCreate. The advertisement callback compares each image URL
	 * against it and stores newly loaded image URLs under the same key.
	 */
	private String splashTopImgStoragePath = "";

	/**
	 * Set only by MyWebViewClient.onPageFinished when no load error was seen. Once it is true, the
	 * 3-second fallback no longer calls next() and the 5-second timer takes over.
	 */
	private boolean onPageFinished = false;
	/**
	 * Set when the web view reports an error other than an unsupported scheme. It keeps the web
	 * layout hidden and stops onPageFinished from starting its own timer.
	 */
	private boolean onReceivedError = false;

	private View webViewLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// 初始化操作
		comUtils = new CommonUtils(this);

		DataContainer.devId = comUtils.fetchDevId();

		splashActivityResult = comUtils.getString("splashActivityResult", null);

		splashTopV = (ImageView) findViewById(R.id.splashTopV);
		splashTopV.setVisibility(View.GONE);

		splashBottomV = (ImageView) findViewById(R.id.splashBottomV);

		// 广告初始化入口
		initWebView();
		init4NewStartPage();
		splashTopImgStoragePath = comUtils.getString("splashTopImgStoragePath", "");
		// A stored value of five characters or fewer counts as absent, and a failed decode also
		// falls back to the bundled drawable.
		if (splashTopImgStoragePath.length() > 5) {
			Bitmap bm = BitmapManager.getFromStorage(splashTopImgStoragePath, null);
			if (bm != null) 	splashTopV.setImageBitmap(bm);
			else  splashTopV.setImageResource(R.drawable.splash_top);
		} else {
			splashTopV.setImageResource(R.drawable.splash_top);
		}

		// Fallback: if the start page has not finished within time ms, navigate anyway. If it has
		// finished, the page-finished timer is responsible for leaving this screen.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (!onPageFinished) {
					next();
				}
			}
		}, time);

		MobclickAgent.updateOnlineConfig(this);// 友盟的更新

		// 获取yuncarstm标识
		initYuncarstm();
		// 检查是否使用维护网页
		this.executeCheckDealerHtmlOrNative();
		// 执行广告
		this.executeVolley4initAdv();
		// 检查本地是否已经注册，登陆网站
		login();
		// 读取从h5页面跳转过来时携带的url
		initH52app();
	}

	/**
	 * Static flags outlive this activity. isDealerHtml is only ever switched to true, by the
	 * maintenance check response.
	 */
	public static boolean isDealerHtml = false;
	public static String fromH5Url = "";
	void initH52app() {
		try {
			// When the activity was launched without a data URI, getData() returns null and the
			// exception is caught. fromH5Url then keeps its previous value.
			fromH5Url = this.getIntent().getData().getQueryParameter("url");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	String TAG = "SplashActivity";
	/**
	 * The HEAD request runs on a new thread because Android forbids network I/O on the main
	 * thread. The result is passed back through handler.
	 */
	public void init4NewStartPage() {
		url4NewStartPage = CommonUtils.getAbsoluteUrlH5("ya/site/start", comUtils) ;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "executeGetHead");
				// Blocks this worker thread until the HEAD response arrives or an exception is
				// caught.
				Map<String, String> headMap = requestHead(url4NewStartPage);
				// The lookup works with any header-name casing because requestHead returns a
				// case-insensitive map. The value is null when the header is missing or the
				// request failed.
				String timestamp = headMap.get("Yc-Start-Timestamp");
				Log.d(TAG, timestamp+"");
				
				Message msg = new Message();
                msg.what = 1;
                Bundle data = new Bundle();
                data.putString("timestamp", timestamp);
                msg.setData(data);
                handler.sendMessage(msg);
			}
		}).start();
		
	}
	
	String url4NewStartPage = "";
    /**
     * Created during field initialization on the main thread, so it is bound to the main looper
     * and may touch the web view.
     */
    Handler handler = new Handler() {  
        @Override  
        public void  handleMessage (Message msg) {//此方法在ui线程运行  
            switch(msg.what) {
                case 1:
                	String timestamp = msg.getData().getString("timestamp");
                    Log.d(TAG, "请求结果为timestamp-->" + timestamp);
                    
                    // Example: if url4NewStartPage ends in "ya/site/start" and the timestamp is
                    // "17", the loaded URL ends in "ya/site/start?t=17". If a query string already
                    // exists, "&t=17" is appended instead. A null timestamp loads the URL
                    // unchanged.
                    String url4NewStartPageTmp = url4NewStartPage;
                    if (timestamp!=null) {
                    	if (url4NewStartPage.contains("?")) {
                    		url4NewStartPageTmp = url4NewStartPage + "&t=" + timestamp;
						}else{
							url4NewStartPageTmp = url4NewStartPage + "?t=" + timestamp;
						}
					} 
					Log.d("=========>yuncarstm", url4NewStartPageTmp);
					// myLoadUrl passes the URL through getAbsoluteUrlH5 again and attaches the
					// token header before loading.
					myLoadUrl(mWebView, url4NewStartPageTmp);
                    break;
            }
        }
    };

	protected void initWebView() {

		skipBtn = (TextView) findViewById(R.id.skipBtn);
		
		webViewLayout = findViewById(R.id.webViewLayout);

		mWebView = (BridgeWebView) findViewById(R.id.webView);

		skipBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				next();
			}
		});

		new WebViewNative(mWebView, this, comUtils).registerHandlerDefault();

		mWebView.setDownloadListener(new MyWebViewDownLoadListener(this));
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new MyWebViewClient(this));
		//js交互必须设置为true，默认为false
		WebSettings webSettings = mWebView.getSettings();
		// JavaScript must be on for the bridge handlers registered by WebViewNative above to
		// exchange calls with the page.
		webSettings.setJavaScriptEnabled(true);

	    // 设置可以支持缩放   
        webSettings.setSupportZoom(true);   
        //扩大比例的缩放   
        webSettings.setUseWideViewPort(true);   
        webSettings.setLoadWithOverviewMode(true); 
        // 初始化自定义的浏览器
        mWebView.setVerticalScrollbarOverlay(true);   
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);   
        mWebView.setHorizontalScrollBarEnabled(false);// 去掉水平滚动条

        // 以下是用于html5离线存储和缓存
        mWebView.getSettings().setDomStorageEnabled(true);   
        // Caps the HTML5 application cache at 1024*1024*8 = 8,388,608 bytes, stored under the
        // app's cache directory.
        mWebView.getSettings().setAppCacheMaxSize(1024*1024*8);   
        String appCachePath = this.getApplicationContext().getCacheDir().getAbsolutePath();   
        mWebView.getSettings().setAppCachePath(appCachePath);   
        mWebView.getSettings().setAllowFileAccess(true);   
        mWebView.getSettings().setAppCacheEnabled(true);
        
        String ua=mWebView.getSettings().getUserAgentString();
        Log.d("---ua1", ua);
        // Stays 0 if the package lookup fails, so the agent then ends in "version-0".
        int currentCode = 0;
        try {
			currentCode = CurrentVersion.getVerCode(this);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        // Example: with version code 42, the default agent gains the suffix " norvotor-android
        // version-42", so every request from this web view carries the app build.
        ua=ua+" norvotor-android"+" version-"+currentCode;
        Log.d("---ua2", ua);
        mWebView.getSettings().setUserAgentString(ua);
        ua=mWebView.getSettings().getUserAgentString();
        Log.d("---ua3", ua);
	}
	
	public void myLoadUrl(final BridgeWebView webView, String url) {
		url = CommonUtils.getAbsoluteUrlH5(url,comUtils);
		Log.d("---", url);
		setName(url);
		// Writes the current token into the shared static header map. Every later request that
		// uses getHeaders4String, such as the maintenance check, therefore sends this token too.
		VolleyUtils1.getHeaders4String.put("USER-ACCESS-TOKEN",
				UserInfo.T2_token);
		webView.loadUrl(url, VolleyUtils1.getHeaders4String);
	}
	
	// 发送HEAD请求，返回响应头
	public Map<String, String> requestHead(String httpUrl) {
		// Case-insensitive ordering makes header lookups ignore casing. nullsFirst is needed
		// because HttpURLConnection reports the status line under a null key, which the plain
		// case-insensitive comparator would throw on.
		Map<String, String> resultMap = new java.util.TreeMap<String, String>(java.util.Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)); // header names are case-insensitive
		 try {
			 
	    URL url = new URL(httpUrl);
	    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	    // getHeaderFields() below implicitly connects and sends the request. Any failure is
	    // caught, and the map is returned as filled so far, possibly empty.
	    connection.setRequestMethod("HEAD");
        Map<String, List<String>> headerMap = connection.getHeaderFields();
        Iterator<?> iterator = headerMap.keySet().iterator(); 
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            // Only the first value of each header is kept.
            resultMap.put(key, headerMap.get(key).get(0));
        } 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultMap;
    }

	// 广告跳转或者因本地登录错误而跳转 如果这件事已经做过了，就不做了
	public boolean gotoAdvH5Page = false;
	public void next() {
		try {
			// The skip button and both timers may all fire, so this guard ensures the next
			// activity starts only once.
			if(nextDone) return;
			nextDone = true;
			Intent intent = null;
			// A missing, empty or "true" isFirstRun preference sends the user to the guide
			// screens. Any other stored value goes to the main tabs.
			if (isFirstRun()) {
				intent = new Intent(this, MyGuideViewActivity.class);
			} else {
				intent = new Intent(this, MainTabActivity.class);
			}
			startActivity(intent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private boolean nextDone = false;
	
	@Override
	protected void onDestroy() {
		ViewGroup vg = (ViewGroup)this.getWindow().getDecorView();
		// Detaches the whole view tree, including the web view, from the window before the
		// activity is destroyed.
		vg.removeAllViews();
		super.onDestroy();
	}

	// 判断是否第一次运行
	private boolean isFirstRun() {
		SharedPreferences preferences = getSharedPreferences(Config.packageName
				+ ".main_preferences", Activity.MODE_PRIVATE);
		String isFirstRun = preferences.getString("isFirstRun", "");
		if (isFirstRun == null || isFirstRun.equals("")
				|| isFirstRun.equals("true")) {
			return true;
		} else {
			return false;
		}
	}

	protected class MyWebChromeClient extends WebChromeClient {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 极光推送，将JPush的onPause方法放在该类的对应生命周期中
		JPushInterface.onPause(this);
		// 友盟统计分析
		MobclickAgent.onPause(this);
		Log.d("Splash onPause", "onPause");
		// Drops the splash bitmaps as soon as the screen is paused.
		splashTopV.setImageBitmap(null);
		splashBottomV.setImageBitmap(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 极光推送，将JPush的onresume方法放在该类的对应生命周期中
		JPushInterface.onResume(this);
		// 友盟统计分析
		MobclickAgent.onResume(this);
	}

	// 自动登录
	private void login() {
		Log.d("auto login", "start");
		String username = comUtils.getString("tel", "");
		String passwordLocal = comUtils.getString("pwd", "");
		// Auto-login runs only when both the phone number and the password are stored. A null
		// target and this activity's type match neither instanceof branch, so only the login
		// result handler runs.
		if (!username.equals("") && !passwordLocal.equals("")) {
			Log.d("auto login", "auto login ....");
			loginAuto4T2(comUtils, this, null);
		} else {
			Log.d("auto login", "auto login failed");
		}
	}
	
	// 自动登录, 成功之后直接跳转到一个url，前提是从brigewebview过来跳登录页面的，然后登陆成功后要继续跳回原地
	public static void loginAuto4T2(final CommonUtils comUtils, final Activity activity, final String urlgoto) {
		// Posts the stored credentials as JSON to user/login through the shared Volley queue. The
		// response goes to loginAndRegisterResultT2 before any screen is closed or opened.
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("account", comUtils.getString("tel", ""));
			params.put("password", comUtils.getString("pwd", ""));
			JSONObject paramsJson = new JSONObject(params);
			JsonRequest<JSONObject> stringRequest = new JsonObjectRequest(JsonRequest.Method.POST, VolleyUtils1.getAbsoluteUrl("user/login"), paramsJson, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						Log.d("-----ddlogin", response.toString());
						comUtils.loginAndRegisterResultT2("login", response);
						// Called from the plate screen, a response simply closes that screen.
						if (activity instanceof LicencePlateActivity &&  !activity.isFinishing()) {
							activity.finish();
						} 
						
						if (activity instanceof FindPasswordOrRegisterActivity) {
							if (!activity.isFinishing()) {
								activity.finish();
							}
							if (urlgoto!=null && !urlgoto.equals("")) {
								if (urlgoto.indexOf("app://gobackmain")==0) {
									Intent intent = new Intent(activity, MainTabActivity.class);
									MainTabActivity.btn0.setChecked(true);
									MainTabActivity.mTabHost.setCurrentTab(0);
									activity.startActivity(intent);
								}else{
									comUtils.openWebBridge(urlgoto, "");
								}
							}else{
								Intent intent = new Intent(activity, MainTabActivity.class);
								MainTabActivity.btn0.setChecked(true);
								MainTabActivity.mTabHost.setCurrentTab(0);
								activity.startActivity(intent);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, new VolleyUtils1(comUtils, null).errorListener) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					// Sends the shared JSON header map with the login request.
					return VolleyUtils1.getHeaders4Json;
				}
			};
			// Caching is off so that each login attempt actually reaches the server.
			stringRequest.setShouldCache(false);
			VolleyUtils1.getInstance().add(stringRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void executeVolley4initAdv() {
		T2DataContainer.executeAdvertisement(new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					// 存储到本地,下次打开该页面的时候使用
					JSONArray jsonArray = new JSONArray(response);
					// Walks the advertisement list, loading each image into the top view and
					// storing its URL. The last processed entry's URL is therefore the one left
					// saved.
					for (int i = 0; i < jsonArray.length(); i++) {
						// 解析数据
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						final String imageUrl = jsonObject.optString("imageUrl");
						String url = jsonObject.optString("url");
						String name = jsonObject.optString("name");
						// 下载图片
						if (splashTopImgStoragePath!=null && splashTopImgStoragePath.equals(imageUrl)) {
							// Returning here exits the whole loop, so entries after a match with
							// the stored value are not processed.
							Log.d("splashTopImgStoragePath", imageUrl);
							Log.d("Result", "存在：判断sd中是否存在文件了");
							return;
						}
						CommonUtils.loadImgStatic(imageUrl, splashTopV, SplashActivity.this, false, -1, true, false, 0, true, true);
						SplashActivity.this.comUtils.putString("splashTopImgStoragePath", imageUrl);
						SplashActivity.this.comUtils.commitPreferences();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "app-user-start");
	}

	// 从服务器获取yuncarstm标识并保存到本地
	private void initYuncarstm() {
		// GET open/timestamp. The yuncarstm field is stored in preferences only when non-empty, so
		// a blank reply keeps the earlier value.
		StringRequest stringRequestByGet1 = new StringRequest(StringRequest.Method.GET, VolleyUtils1.getAbsoluteUrl("open/timestamp"), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					String yuncarstm = jsonObject.optString("yuncarstm");
					if (yuncarstm!=null && yuncarstm.length()>0) {
						comUtils.putString("yuncarstm", yuncarstm);
						comUtils.commitPreferences();
					}
					Log.d("==========>yuncarstm", comUtils.getString("yuncarstm", "no yuncarstm return"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new VolleyUtils1(null, null).errorListener);
		VolleyUtils1.getInstance().add(stringRequestByGet1);
	}
	
	// 测试是否维护的网页
	public static String dealerHtmlUrl;
	/**
	 * Static, so it can be called without an instance. A non-empty "html" field in the response
	 * stores the maintenance page URL and sets isDealerHtml.
	 */
	public static void executeCheckDealerHtmlOrNative() {
		try {
			StringRequest stringRequestByGet1 = new StringRequest(StringRequest.Method.GET, VolleyUtils1.getAbsoluteUrl("miscellaneous/app-navbar-maintain"), new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						try {
							Log.d("dealerHtmlUrl", response);
							JSONObject jsonObject = new JSONObject(response);
							dealerHtmlUrl = jsonObject.optString("html");
							Log.d("dealerHtmlUrl", dealerHtmlUrl);
							if (dealerHtmlUrl!=null && dealerHtmlUrl.length()>0) {
								isDealerHtml = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (Throwable e) {
						throw e;
					}
				}
			}, new VolleyUtils1(null, null).errorListener){
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					// Sends the shared string-header map, which already carries the user token if
					// myLoadUrl has run.
					return VolleyUtils1.getHeaders4String;
				}
			};
			stringRequestByGet1.setShouldCache(false);
			VolleyUtils1.getInstance().add(stringRequestByGet1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private class MyWebViewClient extends BridgeWebViewClient {
		private Context mContext;

		public MyWebViewClient(Context context) {
			// The superclass receives the outer activity's web view, so this client must be built
			// after mWebView is assigned in initWebView.
			super(mWebView);
			this.mContext = context;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			Log.d("webbridge onPageSrted:", url);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.d("webbridge onPageFshed:", url);
			
			// Only a clean load reveals the web layout and starts the 5-second timer, which leaves
			// the splash screen unless gotoAdvH5Page was set.
			if (!onReceivedError) {
				webViewLayout.setVisibility(View.VISIBLE);
				onPageFinished = true;
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (!gotoAdvH5Page) {
							next();
						}
					}
				}, 5000);
			}

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			Log.d("webbridge onRedError:", errorCode + "；" + description + "；"
					+ failingUrl);
			// 有错误就把它干掉
			if (errorCode != ERROR_UNSUPPORTED_SCHEME) {
				// Unsupported-scheme errors are ignored, so only real load failures hide the page.
				// If the error arrives before the page finishes, onPageFinished stays false and
				// the 3-second fallback still navigates.
				onReceivedError = true;
				webViewLayout.setVisibility(View.GONE);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("webbridge shouldOding:", url);
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			Log.d("---camera imgPath", "shouldInterceptRequest1:" + url);
			// 适配11
			WebResourceResponse response = null;
			// The string-URL overload exists only from API 11. On older versions null is returned,
			// and the request loads normally.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				response = super.shouldInterceptRequest(view, url);
				try {
					// Any URL containing "localresource" is served from a local file as a JPEG.
					// The file path is everything after the first Config.localresourceSize
					// characters, and if opening the file fails, the superclass response is
					// returned.
					if (url.contains("localresource")) {
						String path = url.substring(Config.localresourceSize, url.length());
						response = new WebResourceResponse(
								"image/jpg",
								"UTF-8",
								new FileInputStream(CommonUtils.getLocalResourceFile(path))
								);
					}
				} catch (Exception e) {

				}
			}
			return response;

		}
		// 适配21,可以在webviewClient实现扩展
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				WebResourceRequest request) {
			// Overload used on API 21 and above. It applies the same "localresource" rule to
			// request.getUrl() as the string overload.
			WebResourceResponse response = super.shouldInterceptRequest(view, request);
			// 拦截特定请求，这里也可以拦截ajax请求
			try {
				Uri uri = request.getUrl();
				String scheme = uri.getScheme();
				String path = uri.getSchemeSpecificPart();
				Log.d("---camera shouRequest2", "shouldIntRequest2:" + uri.toString());
				Log.d("---camera scheme", "scheme:" + scheme);

				String url = uri.toString();
				if (url.contains("localresource")) {
					String path1 = url.substring(Config.localresourceSize, url.length());
					response = new WebResourceResponse(
							"image/jpg",
							"UTF-8",
							new FileInputStream(CommonUtils.getLocalResourceFile(path1)));
				}
			} catch (Exception e) {

			}
			return response;

		}
	}
}
