/*
 * Shows a web page inside an activity and links it to native features through a JavaScript bridge.
 * The page URL comes from the intent extra "site", and it is loaded with a token header and a user
 * agent that carries the app version code. Native results go back to the page by one of two
 * routes: callbacks held by webViewNative (payments, series selection), or an "AppToJsHandler"
 * call carrying an event JSON (focus, blur, login, added car). Image uploads go through a single
 * pending ValueCallback in mUploadMessage. The chrome client sets it, the picker dialog and
 * onActivityResult fill it, and every path answers it and clears it, because a new chooser request
 * is ignored while it is set.
 */
package cn.norvotor.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.norvotor.MainTabActivity;
import cn.norvotor.MyApplication;
import cn.norvotor.R;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Config;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volleyUtils.VolleyUtils1;
import com.core.utils.UserInfo;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.updateapp.CurrentVersion;
import com.utils.MyActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WebBridgeShopActivity extends MyActivity {

	private String TAG = getClass().getSimpleName();
	public MyApplication myApplication = null;
	
	private WebBridgeListen webBridgeListen;
	/**
	 * Replaced in onCreate by the "headerShow" extra; only the exact value "0" hides the header,
	 * so a missing extra keeps it visible.
	 */
	protected String headerShow = "1";
	
	protected String title, site, type;
	protected View headerItem;
	protected View leftLayout, rightLayout;//左侧按钮 和 右侧按钮
	protected ImageView leftBackIV, leftCloseIV, rightIV;
	protected TextView leftTV, rightTV, titleTV, dianTV;
	WebViewNative webViewNative = null;
	/**
	 * Both header layouts get this listener, but only leftLayout has a case; a click on
	 * rightLayout falls through to default and does nothing.
	 */
	protected View.OnClickListener onClickListener =  new View.OnClickListener(){
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.leftLayout:  //返回上一层
				Log.d("dddddddddddddd","Shop");
				finish();
				break;
				
			default:
				break;
			}
			
		};
	};

	/**
	 * Filled by onReceivedTitle. The list gets a new entry on every title event, so a revisited
	 * URL appears twice. The map keeps only the latest title for each URL.
	 */
	protected List<String> urlList = new ArrayList<String>();
	protected Map<String, String> urlTitleMap = new HashMap<String, String>();
	
	public static List<Map<String, String>> dataMapList4Map = new ArrayList<Map<String, String>>();
	
	protected BridgeWebView mWebView;
	private CommonUtils comUtils;
	private LinearLayout noNetLayout;
	private ImageView noNeImgBtn;

	//支付结果回调
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case SDK_AliPAY_FLAG: {
					// For Alipay, msg.obj is the raw result string; PayResult parses it, and its
					// status string picks the branch.
					PayResult payResult = new PayResult((String) msg.obj);
					String resultInfo = payResult.getResult();
					Log.d("resultInfo", resultInfo);
					String resultStatus = payResult.getResultStatus();
					Log.d("resultInfo1", resultStatus);
					if (TextUtils.equals(resultStatus, "9000")) { //支付成功
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("success", "1");
						jsonObject.put("url", "支付成功");
						String json = JsonUtils.getJsonStr4Response(jsonObject);
						webViewNative.functionAlipay.onCallBack(json);
					} else if (TextUtils.equals(resultStatus, "8000")) { //支付结果确认中
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("code", -1);
						jsonObject.put("message", "支付结果确认中");
						jsonObject.put("status", "");
						jsonObject.put("name", "支付结果确认中");
						jsonObject.put("type", "");
						// The pending reply is built from the message text and code -1 alone.
						String json = JsonUtils.getJsonStr4Response("支付结果确认中", -1);
						webViewNative.functionAlipay.onCallBack(json);
					} else {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("code", -2);
						jsonObject.put("message", "支付失败");
						jsonObject.put("status", "");
						jsonObject.put("name", "支付失败");
						jsonObject.put("type", "");
						String json = JsonUtils.getJsonStr4Response(jsonObject, -2);
						webViewNative.functionAlipay.onCallBack(json);
					}
					break;
				}
				case SDK_WXPAY_FLAG: {
					// For WeChat Pay the code comes from the message's data Bundle: 0 is success,
					// -2 is cancel, and any other value is a failure whose code is passed on
					// unchanged.
					int errCode = msg.getData().getInt("errCode");
					if (errCode == 0) { //支付成功
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("success", "1");
						jsonObject.put("url", "支付成功");
						String json = JsonUtils.getJsonStr4Response(jsonObject);
						webViewNative.functionWxPay.onCallBack(json);
					} else if (errCode == -2) { //取消支付
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("code", errCode);
						jsonObject.put("message", "取消支付");
						jsonObject.put("status", "");
						jsonObject.put("name", "取消支付");
						jsonObject.put("type", "");
						String json = JsonUtils.getJsonStr4Response(jsonObject, errCode);
						webViewNative.functionWxPay.onCallBack(json);
					} else {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("code", errCode);
						jsonObject.put("message", "支付失败");
						jsonObject.put("status", "");
						jsonObject.put("name", "支付失败");
						jsonObject.put("type", "");
						String json = JsonUtils.getJsonStr4Response(jsonObject, errCode);
						webViewNative.functionWxPay.onCallBack(json);
					}
					break;
				}
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webviewbridgeshop);
		
		// Must exist before checkNet and initView, because the request error listener, ImageUtils,
		// WebViewNative and the web client all receive it.
		comUtils = new CommonUtils(WebBridgeShopActivity.this, null);
		
		site = CommonUtils.getExtra(getIntent(), "site");
		title = CommonUtils.getExtra(getIntent(), "title");
		type = CommonUtils.getExtra(getIntent(), "type");
		
		headerShow = CommonUtils.getExtra(getIntent(), "headerShow");
		headerItem = findViewById(R.id.headerItem);
		
		myApplication =  (MyApplication)getApplication();
		
		// A missing or empty title extra falls back to a fixed default title.
		if(null == title || title.equals("")){
			title = "云车网";
		}
		
		checkNet();//检查网络
		
		// initHeadView runs first because initView ends by loading the page, and the title
		// callbacks write into titleTV.
		initHeadView();
		initView();
		
		setWebBridgeListen(new WebBridgeListen());
		
		//网络异常布局
		noNetLayout = (LinearLayout)findViewById(R.id.noNetLayout);
		noNeImgBtn = (ImageView)findViewById(R.id.noNeImgBtn);
		noNetLayout.setVisibility(View.GONE);
		noNeImgBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Retries the current page and hides the error layout; if the reload fails again,
				// onReceivedError shows it again.
				mWebView.reload();
				
				noNetLayout.setVisibility(View.GONE);
				
			}
		});
	}
	
	
	
	//检查网络是否有问题
	public void checkNet() {
		// Clears any requests still pending in the shared queue before adding this probe. The
		// success listener is empty, so only the error listener has any visible effect.
		VolleyUtils1.cancelAll();
		Request<String> request = new StringRequest(
				Request.Method.GET,
				VolleyUtils1.getAbsoluteUrl("open/app-version?type=android"),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
					}
				}, new VolleyUtils1(comUtils, null).errorListener){
			/**获取headers*/
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// The header map is a shared static, so the current token is written into it on
				// each call before the map is returned.
				VolleyUtils1.getHeaders4String.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
				return VolleyUtils1.getHeaders4String;
			}
		};
		
		// Caching is disabled so the probe really reaches the network.
		request.setShouldCache(false);
		VolleyUtils1.getInstance().add(request);
	}
	
	protected void initHeadView() {
		
		//headerShow 是否展示头部，1：展示，0：不展示
		if("0".equals(headerShow)){
			headerItem.setVisibility(View.GONE);
		}
		
		leftLayout = findViewById(R.id.leftLayout);
		rightLayout = findViewById(R.id.rightLayout);
		leftBackIV = (ImageView) findViewById(R.id.leftBackIV);
		leftCloseIV = (ImageView)findViewById(R.id.leftCloseIV);
		rightIV = (ImageView) findViewById(R.id.rightIV);
		leftTV = (TextView) findViewById(R.id.leftTV);
		rightTV = (TextView) findViewById(R.id.rightTV);
		titleTV = (TextView) findViewById(R.id.titleTV);
		dianTV = (TextView) findViewById(R.id.dianTV);
		
		leftLayout.setOnClickListener(onClickListener);
		rightLayout.setOnClickListener(onClickListener);
		leftBackIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				  // The back arrow steps back through web history via onBackPressed, while the
				  // close icon finishes the activity at once.
				  onBackPressed(); //返回一级
				
			}
		});
		
		leftCloseIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 finish();
				
			}
		});
		
		
	}
	

	protected void initView() {
		mWebView = (BridgeWebView) findViewById(R.id.webView1);
		
		// 不使用缓存,只从网络获取数据
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		imageUtils = new ImageUtils(WebBridgeShopActivity.this, comUtils);
		// The bridge handlers are registered here, before myLoadUrl runs at the end of this
		// method, so they exist when the page starts.
		webViewNative = new WebViewNative(mWebView, WebBridgeShopActivity.this, comUtils, imageUtils);
		webViewNative.registerHandlerDefault();
		
		//处理网页中的下载
		mWebView.setDownloadListener(new MyWebViewDownLoadListener(WebBridgeShopActivity.this));
		
		//处理标题和文件选择
		mWebView.setWebChromeClient(new MyWebChromeClient());
				
		//处理页面加载过程
		mWebView.setWebViewClient(new MyWebViewClient(this));
		
		WebSettings webSettings = mWebView.getSettings();
		// 支持Javascript
		webSettings.setJavaScriptEnabled(true);		
		// 设置支持缩放
		webSettings.setSupportZoom(true);
		// 将图片调整到适合webview的大小
		webSettings.setUseWideViewPort(true);
		// 缩放至屏幕的大小
		webSettings.setLoadWithOverviewMode(true);

		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setHorizontalScrollBarEnabled(false);

		//开启localStorage
		mWebView.getSettings().setDomStorageEnabled(true);
		//设置AppCache缓存的最大空间
		mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
		//设置App缓存的保存路径
		String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
		mWebView.getSettings().setAppCachePath(appCachePath);
		//设置WebView是否允许访问本地文件系统
		mWebView.getSettings().setAllowFileAccess(true);
		//显式开启.
		mWebView.getSettings().setAppCacheEnabled(true);
		String ua = mWebView.getSettings().getUserAgentString();
		Log.d("---ua1", ua);
		// Stays 0 if the package lookup throws, so the user agent then ends in "version-0".
		int currentCode = 0;
		try {
			currentCode = CurrentVersion.getVerCode(WebBridgeShopActivity.this);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// With version code 42, for example, the default UA string gains the suffix "
		// norvotor-android version-42", which lets the page detect the app.
		ua = ua + " norvotor-android version-"+currentCode;
		Log.d("---ua2", ua);
		mWebView.getSettings().setUserAgentString(ua);
		ua = mWebView.getSettings().getUserAgentString();
		Log.d("---ua3", ua);
		myLoadUrl(mWebView, site);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			JSONObject jo = new JSONObject();
			jo.put("event", "windowFocus");
			// Tells the page it is visible again; any failure in building the JSON or in the call
			// is caught.
			mWebView.callHandler("AppToJsHandler", JsonUtils.getJsonStr4Response(jo), null);
			
			try {
				// getParent is non-null only when this activity runs inside the tab host. A cast
				// failure is caught on its own so it cannot hide the focus event.
				if ((MainTabActivity)getParent() != null) {
					((MainTabActivity)getParent()).initFloatAdv();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		try {
			JSONObject jo = new JSONObject();
			jo.put("event", "windowBlur");
			// Mirrors onResume, so the page receives windowBlur each time the activity leaves the
			// foreground.
			mWebView.callHandler("AppToJsHandler", JsonUtils.getJsonStr4Response(jo), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 封装后的网页加载方式
	 * @param mWebView
	 * @param url
	 */
	public void myLoadUrl(BridgeWebView mWebView ,String url){
		
		// Turns a relative site value into an absolute H5 URL before it is recorded and loaded.
		url = CommonUtils.getAbsoluteUrlH5(url,comUtils);
		Log.d("---", url);
		setName(url);
		
		// The token header goes with this first load only; WebView does not add custom loadUrl
		// headers to later navigations.
		VolleyUtils1.getHeaders4String.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
		mWebView.loadUrl(url, VolleyUtils1.getHeaders4String);
	}

	
	//上传图片的处理逻辑
	public static final int FILECHOOSER_RESULTCODE = 1;
	public static final int SDK_AliPAY_FLAG = 1;
	public static final int SDK_WXPAY_FLAG = 2;
	
	/**
	 * Request codes for the picker; onActivityResult routes on them. YC_* codes are results that
	 * become page events.
	 */
	private static final int REQ_CAMERA = 2;
	private static final int REQ_CHOOSE = 3;
	public static final int YC_GotoLoginPage = 4;
	public static final int YC_GotoAddCar = 5;
	public static final int YC_OpenSeries = 6;
	
	
	/**
	 * Non-null while a web file chooser is waiting for an answer, and null otherwise.
	 */
	protected ValueCallback<Uri> mUploadMessage;
	ImageUtils imageUtils;

	// 网页选择文件时的回调
	protected class MyWebChromeClient extends WebChromeClient {

		/**
		 * A request is taken only when none is pending; otherwise the new callback is dropped
		 * without being answered.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			if(mUploadMessage == null){
		        mUploadMessage = uploadMsg;  
		        selectImage();
			}
		}
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			// The accept type is not used; the dialog only offers camera and gallery images.
			openFileChooser(uploadMsg, "");
		}
		@Override
		public void openFileChooser(ValueCallback<Uri> uploadMsg,String acceptType, String capture) {
			openFileChooser(uploadMsg, acceptType);
		}
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			titleTV.setText(title);
			
			String url = view.getUrl();
			urlList.add(url);
			urlTitleMap.put(url, title);
		}
		
	}
	
	
	
	private class MyWebViewClient extends BridgeWebViewClient {
		private Context mContext;

		public MyWebViewClient(Context context) {
			// The bridge client is built from mWebView, which initView assigns before it creates
			// this client.
			super(mWebView);
			mContext = context;
			
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Each page start, redirects included, shows the waiting dialog; onPageFinished closes
			// it after a delay.
			comUtils.waitingDialogShow();
			Log.d("webbridge onPageSrted:",url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Closing the dialog 500 ms after the page finishes avoids a flash between a
			// redirect's finish and the next start.
			comUtils.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					comUtils.waitingDialogClose();
				}
			}, 500);
			Log.d("webbridge onPageFshed:",url);
			
			//用网页标题更新头部标题
			try {
				String title = view.getTitle();
				// Only a non-empty document title replaces the header text, so the title from
				// onCreate stays when a page has none.
				if(null != title && !title.equals("")){
					titleTV.setText(title);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.d("webbridge onRedError:",errorCode + "；" + description +  "；" + failingUrl);
			//网址跳转返回的错误
			if(errorCode != ERROR_UNSUPPORTED_SCHEME){
				noNetLayout.setVisibility(View.VISIBLE);
			}
			
			
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("webbridge shouldOding:",url);
				return super.shouldOverrideUrlLoading(view, url);
			
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url){
			Log.d("---camera imgPath", "shouldInterceptRequest1:"+url);
			WebResourceResponse response = null;
			// This older overload reaches super only on API 11 and above; below that it returns
			// null and the WebView loads normally.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
				response = super.shouldInterceptRequest(view, url);
				try {
					//本地图片直接从文件读取
					if(url.contains("localresource")){
						String path = url.substring(Config.localresourceSize, url.length());
						response = new WebResourceResponse("image/jpg", "UTF-8", new FileInputStream(CommonUtils.getLocalResourceFile(path)));
					}	
				} catch (Exception e) {
				}
				
			}
			return response;
        }
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			// The Lollipop overload repeats the same local-file lookup, taking the URL from the
			// request object.
			WebResourceResponse response = super.shouldInterceptRequest(view, request);
			try {
				Uri uri = request.getUrl();
				String scheme = uri.getScheme();
				uri.getSchemeSpecificPart();
				
				Log.d("---camera shouRequest2", "shouldIntRequest2:"+uri.toString());
				Log.d("---camera scheme", "scheme:"+scheme);
				String url = uri.toString();
				
				//本地图片直接从文件读取
				if(url.contains("localresource")){
					String path = url.substring(Config.localresourceSize, url.length());
					response = new WebResourceResponse("image/jpg", "UTF-8", new FileInputStream(CommonUtils.getLocalResourceFile(path)));
				}
			}catch (Exception e) {
			}
			
			return response;
		}
	}
	
	
	@Override
	public void onBackPressed() {
		// Back steps through the WebView history first and closes the activity only when no
		// earlier page remains.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
	}
	
	
	//拍照的图片的uri
	Uri cameraUri;
	String imagePaths;
	String compressPath = "";
	//选项弹出框
	protected final void selectImage() {
		// Without mounted external storage no picker opens, so the pending callback is answered
		// with null at once.
		if (!checkSDcard()) {
			// 不能选图时释放回调，否则之后无法再次选择文件
			mUploadMessage.onReceiveValue(null);
			mUploadMessage = null;
			return;
		}
		String[] selectPicTypeStr = {"相机","相册"};
		new AlertDialog.Builder(WebBridgeShopActivity.this)
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Dismissing the dialog answers the chooser with null. Picking an item does not
				// call this, so the callback stays pending until onActivityResult.
				mUploadMessage.onReceiveValue(null);
				mUploadMessage = null;
			}
		})
		.setItems(selectPicTypeStr, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only indexes 0 and 1 exist, matching the two entries of selectPicTypeStr.
				switch(which) {
				case 0: openCarcme();break;
				case 1: chosePic();break;
				}
				//压缩路径
				compressPath = Environment.getExternalStorageDirectory()
						.getPath() +
						"/fuiou_wmp/temp";
				File file = new File(compressPath);
				file.mkdirs();
				compressPath = compressPath +File.separator+"compress.jpg";
			}
		})
		.show();
	}

	private void openCarcme() {
		// 指定开启系统相机的Action 
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 根据时间生成图片的名称
		imagePaths = Environment.getExternalStorageDirectory().getPath()
				+ "/fuiou_wmp/temp/" 
				+ System.currentTimeMillis() + ".jpg";
		File vFile = new File(imagePaths);
		// The parent folders are created when the file is new; an existing file of the same name
		// is deleted so the camera writes a fresh one.
		if (!vFile.exists()) {
			File vDirPath = vFile.getParentFile();
			vDirPath.mkdirs();
		} else if (vFile.exists()) { vFile.delete(); }

		cameraUri = Uri.fromFile(vFile); //存放照片的地址和文件名
		//指定照片保存路径
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		startActivityForResult(intent, REQ_CAMERA);
	}

	/**
	 * 相机打开后的处理逻辑
	 */
	private void afterOpenCamera() {
		try {
			File f = new File(imagePaths);
			//将照片添加到图库里面
			addImageGallery(f);
			// If compression returns null, cameraUri keeps the uncompressed original.
			File compressed = FileUtils.compressFile(f.getPath(), compressPath);
			if (compressed != null)
				cameraUri = Uri.fromFile(compressed);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 将照片添加到图库里面
	 * @param file
	 */
	private void addImageGallery(File file) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// Inserting the DATA path registers the existing file with the gallery; nothing is copied
		// here.
		getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	private void chosePic() {
		FileUtils.delFile(compressPath);//先删除

		Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT); // "android.intent.action.GET_CONTENT"
		String IMAGE_UNSPECIFIED = "image/*";
		innerIntent.setType(IMAGE_UNSPECIFIED); // 查看类型
		Intent wrapperIntent = Intent.createChooser(innerIntent, null);
		startActivityForResult(wrapperIntent, REQ_CHOOSE);
	}

	private Uri afterChosePic(Intent data) {
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			// Looks up the file path of the picked content URI. A null cursor is treated as an
			// unsupported image.
			Cursor cursor = managedQuery(data.getData(), proj, null, null, null);
			if(cursor == null){
				Toast.makeText(WebBridgeShopActivity.this,"上传的图片仅支持png或jpg格式",Toast.LENGTH_SHORT).show();
				return null;
			}
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();  
			String path=cursor.getString(column_index); //获取照片路径
			// Only .png/.PNG/.jpg/.JPG paths pass, so "photo.jpeg" or "a.Jpg" is rejected with a
			// toast and a null result.
			if(path != null && (path.endsWith(".png") || path.endsWith(".PNG") || path.endsWith(".jpg") || path.endsWith(".JPG") )){
				File newFile = FileUtils.compressFile(path ,compressPath);//压缩图片
				return Uri.fromFile(newFile);
			}else{
				Toast.makeText(WebBridgeShopActivity.this,"上传的图片仅支持png或jpg格式",Toast.LENGTH_SHORT).show();
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			// For the picker codes, a cancelled or failed result answers the chooser with null.
			// Every non-OK result returns before the switch and before super.
			if (resultCode != RESULT_OK) { 
				Log.d("resultCode", "resultCode != RESULT_OK");
				// 取消选图时释放回调，否则之后无法再次选择文件
				if ((requestCode == REQ_CAMERA || requestCode == REQ_CHOOSE) && mUploadMessage != null) {
					mUploadMessage.onReceiveValue(null);
					mUploadMessage = null;
				}
				return ; 
			} 

			switch (requestCode) {
			case REQ_CAMERA://拍照
			case REQ_CHOOSE://相册
				// Without a waiting chooser there is nowhere to deliver the image, so the result
				// is dropped.
				if (null == mUploadMessage){  
					return; 
				}  
				Uri uri = null;
				if(requestCode == REQ_CAMERA){ //拍照的处理逻辑
					afterOpenCamera();
					uri = cameraUri;
				}else if(requestCode == REQ_CHOOSE){ //选择框的逻辑
					uri = afterChosePic(intent);
				}

				// Called with null as well when the pick failed, so the chooser is always
				// released.
				mUploadMessage.onReceiveValue(uri);  
				mUploadMessage = null;  
				break;
			case YC_GotoLoginPage: //登录成功后回调
				// The login result's "response" extra is passed to the page as the data of a
				// LoginSuccess event.
				String response = CommonUtils.getExtra(intent, "response");
				
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("event", "LoginSuccess");
				jsonObject.put("data", response);
				
				mWebView.callHandler("AppToJsHandler", JsonUtils.getJsonStr4Response(jsonObject), null);
				
				break;
			case YC_GotoAddCar:
				String carcode = CommonUtils.getExtra(intent, "carLicense");
				String carId = CommonUtils.getExtra(intent, "carId");
				
				JSONObject carJson = new JSONObject();
				carJson.put("carcode", carcode);
				carJson.put("carId", carId);
				
				JSONObject eventJson = new JSONObject();
				eventJson.put("data", carJson);
				eventJson.put("event", "AddCarSuccess");
				
				mWebView.callHandler("AppToJsHandler", JsonUtils.getJsonStr4Response(eventJson), null);
				break;
				
			case YC_OpenSeries:
				String cxid = CommonUtils.getExtra(intent, "cxid");
				String price = CommonUtils.getExtra(intent, "price");
				String logo = CommonUtils.getExtra(intent, "logo");
				String title = CommonUtils.getExtra(intent, "title");
				String seriesStr = CommonUtils.getExtra(intent, "YC_OpenSeries");
				Log.d("YC_OpenSeries","" + cxid + " "+ price + logo + title);
				Log.d("YC_OpenSeries","" + seriesStr);
				
				// If the extra is missing or is not JSON, this constructor throws and the outer
				// catch skips the callback.
				JSONObject series = new JSONObject(seriesStr);
				
				// functionOpenSeries is static on WebViewNative, so this call needs no instance.
				WebViewNative.functionOpenSeries.onCallBack(JsonUtils.getJsonStr4Response(series));
				break;
		
			// These ImageUtils constants are distinct from 2 to 6, since duplicate case labels
			// would not compile; these results go to ImageUtils.
			case ImageUtils.PHOTONONE:
			case ImageUtils.PHOTOHRAPH:
			case ImageUtils.PHOTOZOOM:
			case ImageUtils.PHOTORESOULT:
			case ImageUtils.REQUEST_PHOTO_CODE:
			case ImageUtils.REQUEST_CAMERA_CODE:
				imageUtils.onActivityResult(requestCode, resultCode, intent);
				break;
			} 
			// Reached only for RESULT_OK, after the switch has handled the code.
			super.onActivityResult(requestCode, resultCode, intent);
		} catch (Exception e) { 
			e.printStackTrace();
		} 
	}
	
	public final boolean checkSDcard() {
		// Only MEDIA_MOUNTED counts; read-only or removed storage gives false and a toast.
		boolean flag = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (!flag) {
			Toast.makeText(this, "请插入手机存储卡再使用本功能", Toast.LENGTH_SHORT).show();
		}
		return flag;
	}

	
	
	public void setWebBridgeListen(WebBridgeListen webBridgeListen){
		this.webBridgeListen = webBridgeListen;
	}
	
	public class WebBridgeListen{
		/**
		 * "index" switches the main tab host to its first tab through its static fields. Any other
		 * type, null included, finishes the given activity.
		 */
		public void onBackPressedListen(String type,Activity activity){
			if(null != type && type.equals("index")){
				MainTabActivity.btn0.setChecked(true);  
				MainTabActivity.mTabHost.setCurrentTab(0);
			}else{
				activity.finish();
			}
			
		}
		
	}
}
