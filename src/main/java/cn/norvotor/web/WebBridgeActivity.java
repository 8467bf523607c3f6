/*
 * Hosts a BridgeWebView that loads the H5 page named by the "site" extra, sending the access token
 * as a request header and adding the app version code to the user agent. onCreate reads the
 * extras, sends a token check, builds the header bar and then the web view, whose WebViewNative
 * registers the default JS handlers before the first load. Native results reach the page in two
 * ways: events (focus, blur, login, add-car) through the "AppToJsHandler" handler, and series or
 * payment results through callbacks held by WebViewNative. A file-chooser request from the page
 * opens a camera/gallery choice, and onActivityResult delivers the result to the single pending
 * mUploadMessage. Back presses go through a replaceable WebBridgeListen.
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

public class WebBridgeActivity extends MyActivity {
	/**
	 * Request codes that onActivityResult turns into page events. They share one switch with
	 * REQ_CAMERA, REQ_CHOOSE and the ImageUtils codes, so all of them must stay distinct, or the
	 * duplicate case labels would not compile.
	 */
	public static final int YC_GotoLoginPage = 4;
	public static final int YC_GotoAddCar = 5;
	public static final int YC_OpenSeries = 6;
	public static List<Map<String, String>> dataMapList4Map = new ArrayList<Map<String, String>>();
	private CommonUtils comUtils;
	private String TAG = getClass().getSimpleName();
	public MyApplication myApplication = null;
	protected BridgeWebView mWebView;
	protected View leftLayout, headerItem, rightLayout;
	protected ImageView leftIV, rightIV;
	protected TextView leftTV, rightTV, titleTV, dianTV;
	/**
	 * onCreate overwrites headerShow from the extra, so the "1" default does not last past
	 * onCreate. initHeadView hides the header only on an exact "0".
	 */
	protected String title, site, type, headerShow = "1"; // 1不隐藏头，0隐藏头
	WebViewNative  webViewNative = null;
	/**
	 * MyWebViewClient.onReceivedError sets this for any error except an unsupported scheme, and
	 * the retry button clears it. While it is true, onPageFinished leaves the no-network layout
	 * visible, even though a failed load still reaches onPageFinished.
	 */
	private boolean onReceivedError = false;
	// 更多处需要监听返回事件的，传递进来此接口，接收监听中进行特识处理
	private WebBridgeListen webBridgeListen;
	/**
	 * leftLayout and rightLayout share this listener, but only a leftLayout click does anything.
	 */
	protected View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.leftLayout:
				onBackPressed();
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webviewbridge);
		comUtils = new CommonUtils(this, null);
		// The extras are read before initHeadView and initView, because those methods use
		// headerShow and site.
		site = CommonUtils.getExtra(getIntent(), "site");
		title = CommonUtils.getExtra(getIntent(), "title");
		type = CommonUtils.getExtra(getIntent(), "type");
		headerShow = CommonUtils.getExtra(getIntent(), "headerShow");

		headerItem = findViewById(R.id.headerItem);

		myApplication = (MyApplication) getApplication();

		if (title == null || title.equals("")) {
			title = "云车网";
		}
		// 先检查token
		checkNet();
		// 初始化头
		initHeadView();
		// 初始化web
		initView();

		// This is installed after initView. Any later setWebBridgeListen call replaces it, and
		// that changes what onBackPressed does.
		setWebBridgeListen(new WebBridgeListen());

		// These views are looked up after initView has already started the load. WebView client
		// callbacks arrive on later main-thread turns, so noNetLayout is assigned before
		// onReceivedError or onPageFinished can use it.
		noNetLayout = ((LinearLayout) findViewById(R.id.noNetLayout));
		noNeImgBtn = (ImageView) findViewById(R.id.noNeImgBtn);

		noNetLayout.setVisibility(View.GONE);

		noNeImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Retry reloads the page and clears the error flag, so the next successful
				// onPageFinished hides noNetLayout. If the reload fails again, onReceivedError
				// sets the flag back.
				mWebView.reload();
				onReceivedError = false;
			}
		});
	}

	private LinearLayout noNetLayout;
	private ImageView noNeImgBtn;

	/**
	 * Sends a GET to the app-version endpoint with the current token and ignores the response
	 * body, so only the shared VolleyUtils1 error listener can react. VolleyUtils1.cancelAll is
	 * called before this request is queued.
	 */
	public void checkNet() {
		VolleyUtils1.cancelAll();
		Request<String> request = new StringRequest(Request.Method.GET, VolleyUtils1.getAbsoluteUrl("open/app-version?type=android"), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

			}
		}, new VolleyUtils1(comUtils, null).errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// The token is written into the static getHeaders4String map, which is what this
				// request returns as its headers. myLoadUrl also sends that map with page loads.
				VolleyUtils1.getHeaders4String.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
				return VolleyUtils1.getHeaders4String;
			}
		};
		// Caching is off, so each call goes to the server instead of being answered from the
		// Volley cache.
		request.setShouldCache(false);
		VolleyUtils1.getInstance().add(request);
	}

	protected void initHeadView() {
		// The header bar is hidden when headerShow is "0" or the noTitleBar extra is "1". Missing
		// extras do no harm because the literals are compared against them.
		if ("0".equals(headerShow) || "1".equals(CommonUtils.getExtra(getIntent(), "noTitleBar"))) {
			headerItem.setVisibility(View.GONE);
		}
		leftLayout = findViewById(R.id.leftLayout);
		rightLayout = findViewById(R.id.rightLayout);
		leftIV = (ImageView) findViewById(R.id.leftIV);
		rightIV = (ImageView) findViewById(R.id.rightIV);
		leftTV = (TextView) findViewById(R.id.leftTV);
		rightTV = (TextView) findViewById(R.id.rightTV);
		titleTV = (TextView) findViewById(R.id.titleTV);
		dianTV = (TextView) findViewById(R.id.dianTV);

		leftLayout.setOnClickListener(onClickListener);
		rightLayout.setOnClickListener(onClickListener);

		// Back is shown as an icon. Both the icon and its parent layout call onBackPressed, so
		// WebBridgeListen handles either click.
		leftIV.setVisibility(View.VISIBLE);
		leftTV.setVisibility(View.GONE);
		leftIV.setImageResource(R.drawable.icon_back);
		leftIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	protected  void initView() {
		mWebView = (BridgeWebView) findViewById(R.id.webView1);
		// WebView加载web资源
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// imageUtils must exist before WebViewNative is built, because WebViewNative is given this
		// instance. onActivityResult forwards the ImageUtils request codes to the same instance.
		imageUtils = new ImageUtils(this, comUtils);
		webViewNative = new WebViewNative(mWebView, this, comUtils, imageUtils);
		// 默认的handle放这里
		webViewNative.registerHandlerDefault();

		mWebView.setDownloadListener(new MyWebViewDownLoadListener(this));
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new MyWebViewClient(this));

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);// 设置网页JavaScript权限
		webSettings.setSupportZoom(true);// 网页支持缩放
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);// 自适应屏幕大小
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setHorizontalScrollBarEnabled(false);

		mWebView.getSettings().setDomStorageEnabled(true);
		// Sets an app cache of 8 MB (1024 * 1024 * 8 = 8,388,608 bytes), stored in the app's
		// private cache directory.
		mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 *8);
		String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
		mWebView.getSettings().setAppCachePath(appCachePath);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setAppCacheEnabled(true);
		
		
		// The version code is appended to the stock user agent. For example, a code of 42 gives
		// "<stock UA> norvotor-android version-42". If the package lookup fails, currentCode stays
		// 0 and the suffix becomes "version-0".
		String ua = mWebView.getSettings().getUserAgentString();
		Log.d("---ua1",ua);
		int currentCode = 0;
		try {
			currentCode = CurrentVersion.getVerCode(this);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String uaVersion = ua +" norvotor-android"+" version-"+currentCode;
		Log.d("---ua2",uaVersion);
		mWebView.getSettings().setUserAgentString(uaVersion);
		
		ua = mWebView.getSettings().getUserAgentString();
		Log.d("---ua3",ua);


		// The load starts last, after the clients and settings are in place, so the first request
		// already uses the custom user agent and the bridge client.
		myLoadUrl(mWebView, site);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 回到前台的事件
		try {
			// Tells the page it is in the foreground again, through the same channel that onPause
			// uses for windowBlur. The null callback means no reply from JS is awaited.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("event","windowFocus");
			mWebView.callHandler("AppToJsHandler",JsonUtils.getJsonStr4Response(jsonObject), null);

			//展示广告价
			try {
				// The cast runs before the null check, so a parent of another type throws
				// ClassCastException. The inner catch absorbs it, and by then the focus event has
				// already been sent.
				if((MainTabActivity)getParent() != null) {
					((MainTabActivity) getParent()).initFloatAdv();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	protected void onPause(){
		super.onPause();
		// 离开event
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("event","windowBlur");
			mWebView.callHandler("AppToJsHandler",JsonUtils.getJsonStr4Response(jsonObject), null);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Resolves site into an absolute H5 URL, passes it to setName, refreshes the token in the
	 * shared header map, and loads the page with those headers. The headers go only with this
	 * loadUrl call, not with navigations the page makes later.
	 */
	public void myLoadUrl(BridgeWebView webView, String url) {
		// 设置用户token
		String absoluteUrlH5 = CommonUtils.getAbsoluteUrlH5(url, comUtils);
		Log.d("---", absoluteUrlH5);
		setName(absoluteUrlH5);
		VolleyUtils1.getHeaders4String.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
		webView.loadUrl(absoluteUrlH5, VolleyUtils1.getHeaders4String);
	}

	// ///////////////////////////////////////图片上传///////////////////////////////////////
	public final static int FILECHOOSER_RESULTCODE = 1;
	/**
	 * The two file-chooser request codes, used by openCarcme and chosePic and matched in
	 * onActivityResult.
	 */
	private static final int REQ_CAMERA = 2;
	private static final int REQ_CHOOSE = 3;
	/**
	 * The page's pending file-chooser callback; at most one is held. openFileChooser ignores new
	 * requests while this is set, so every path must call onReceiveValue and then null the field.
	 * Those paths are: no storage, dialog cancel, cancelled result and delivered result. If one
	 * were missed, later choosers would be ignored.
	 */
	protected ValueCallback<Uri> mUploadMessage;

	/**
	 * Returns false and shows a toast when external storage is not mounted. Both the camera file
	 * and the compressed copy are written there.
	 */
	public final boolean checkSDcard() {
		boolean flag = true;
		String state = android.os.Environment.getExternalStorageState();
		// 判断是否存在sd卡
		boolean sdCardExist = state.equals(android.os.Environment.MEDIA_MOUNTED);
		if (!sdCardExist) {
			Toast.makeText(this, "请插入手机存储卡再使用本功能", Toast.LENGTH_SHORT).show();
			flag = false;
		}
		return flag;
	}

	protected final void selectImage() {
		if (!checkSDcard()) {
			// 不能选图时释放回调，否则之后无法再次选择文件
			mUploadMessage.onReceiveValue(null);
			mUploadMessage = null;
			return;
		}
		// Index 0 is the camera and index 1 is the gallery, matching the switch below.
		String[] selectPicTypeStr = { "相机", "相册" };
		// Cancelling the dialog releases the pending callback so the page can start a new choice.
		// Picking an item dismisses the dialog without firing this listener.
		new AlertDialog.Builder(this).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mUploadMessage.onReceiveValue(null);
				mUploadMessage = null;
			}
		}).setItems(selectPicTypeStr, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: // 相机
					openCarcme();
					break;
				case 1: // 相册
					chosePic();
					break;
				}
				// compressPath is set after the picker activity is launched. Its result only
				// arrives later through onActivityResult, so the path is ready when
				// afterOpenCamera or afterChosePic compress into it. The temp directory is created
				// here.
				compressPath = Environment.getExternalStorageDirectory().getPath() + "/fuiou_wmp/temp";
				new File(compressPath).mkdirs();
				compressPath += File.separator + "compress.jpg";
			}
		}).show();
	}

	Uri cameraUri;

	private void openCarcme() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Each capture gets a fresh file, <external>/fuiou_wmp/temp/<millis>.jpg. The parent
		// folder is created if it is missing, and an existing file with that name is deleted so
		// the camera writes a new one.
		imagePaths = Environment.getExternalStorageDirectory().getPath() + "/fuiou_wmp/temp/" + System.currentTimeMillis() + ".jpg";
		File vFile = new File(imagePaths);
		if (!vFile.exists()) {
			File vDirPath = vFile.getParentFile();
			vDirPath.mkdirs();
		} else {
			if (vFile.exists()) {
				vFile.delete();
			}
		}
		// cameraUri is handed to the camera through EXTRA_OUTPUT, and afterOpenCamera may later
		// point it at the compressed copy.
		cameraUri = Uri.fromFile(vFile);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		startActivityForResult(intent, WebBridgeActivity.REQ_CAMERA);
	}

	String imagePaths;
	String compressPath = "";

	/**
	 * Registers the photo in the media store, then compresses it into compressPath. cameraUri
	 * switches to the compressed file only when compressFile returns non-null; otherwise it still
	 * points at the raw photo. An exception is logged and leaves cameraUri as it was.
	 */
	private void afterOpenCamera() {
		try {
			File f = new File(imagePaths);
			addImageGallery(f);
			File compressed = FileUtils.compressFile(f.getPath(), compressPath);
			if (compressed != null)
				cameraUri = Uri.fromFile(compressed);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// /////////end图片交互使用

	private void addImageGallery(File file) {
		// Inserts a MediaStore row that points at the file's absolute path with MIME type
		// image/jpeg, so the photo is listed in the gallery.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	private void chosePic() {
		// Removes the compressed file at the current compressPath before the gallery opens.
		FileUtils.delFile(compressPath);
		Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		String IMAGE_UNSPECIFIED = "image/*";
		innerIntent.setType(IMAGE_UNSPECIFIED);
		// The chooser has no title and lets the user pick which app supplies the image.
		Intent wrapperIntent = Intent.createChooser(innerIntent, null);
		startActivityForResult(wrapperIntent, WebBridgeActivity.REQ_CHOOSE);
	}

	
	/**
	 * Finds the file path behind the picked content Uri through the DATA column, then compresses
	 * it into compressPath. Only paths ending in .png, .PNG, .jpg or .JPG are accepted, so ".jpeg"
	 * or ".Jpg" is rejected with a toast. A null cursor also returns null with a toast. Any
	 * exception, such as a null intent or an empty cursor, is logged and yields null as well.
	 */
	private Uri afterChosePic(Intent data) {
		try {

			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(data.getData(), proj, null, null, null);
			if(cursor == null){
				Toast.makeText(this, "上传的图片仅支持png或jpg格式", Toast.LENGTH_SHORT).show();
				return null;
			}
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String path = cursor.getString(column_index);
			if (path != null && (path.endsWith(".png") || path.endsWith(".PNG") || path.endsWith(".jpg") || path.endsWith(".JPG"))) {
				File newFile = FileUtils.compressFile(path, compressPath);
				return Uri.fromFile(newFile);
			} else {
				Toast.makeText(this, "上传的图片仅支持png或jpg格式", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			// Any result that is not OK ends here. Only the two chooser codes release
			// mUploadMessage, and super.onActivityResult is not reached on this branch.
			if (resultCode != RESULT_OK) {
				Log.d("resultCode", "resultCode != RESULT_OK");
				// 取消选图时释放回调，否则之后无法再次选择文件
				if ((requestCode == REQ_CAMERA || requestCode == REQ_CHOOSE) && mUploadMessage != null) {
					mUploadMessage.onReceiveValue(null);
					mUploadMessage = null;
				}
				return;
			} else {
				switch (requestCode) {

				case REQ_CAMERA:
				case REQ_CHOOSE:
					// If no callback is pending, the result is dropped and the method returns
					// before super.onActivityResult. With a callback, break leaves the switch and
					// super is called.
					if (mUploadMessage != null) {
						Uri uri = null;
						if (requestCode == REQ_CAMERA) {
							afterOpenCamera();
							uri = cameraUri;
						} else if (requestCode == REQ_CHOOSE) {
							uri = afterChosePic(intent);
						}
						// uri may be null, after failed compression or a rejected file. The page
						// then receives null, and the callback is released either way.
						mUploadMessage.onReceiveValue(uri);
						mUploadMessage = null;
						break;
					}
					return;
				case YC_GotoLoginPage:
					// The "response" extra is sent unparsed, as the data string of a LoginSuccess
					// event.
					String response = CommonUtils.getExtra(intent, "response");
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("event", "LoginSuccess");
					jsonObject.put("data", response);
					mWebView.callHandler("AppToJsHandler", JsonUtils.getJsonStr4Response(jsonObject), null);
					break;
				case YC_GotoAddCar:
					// Builds {"event":"AddCarSuccess","data":{"carcode":…,"carId":…}} from the
					// returned extras, then wraps it for the page.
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
					// Only the YC_OpenSeries extra reaches the page: it is parsed as JSON and
					// passed to the static WebViewNative.functionOpenSeries callback, while the
					// other extras are only logged. A null or malformed string throws into the
					// outer catch, which skips super.onActivityResult.
					String cxid = CommonUtils.getExtra(intent, "cxid");
					String price = CommonUtils.getExtra(intent, "price");
					String logo = CommonUtils.getExtra(intent, "logo");
					String title = CommonUtils.getExtra(intent, "title");
					String seriesStr = CommonUtils.getExtra(intent, "YC_OpenSeries");
					Log.d("YC_OpenSeries",""+cxid+" "+price+logo+title);
					Log.d("YC_OpenSeries",""+seriesStr);
					JSONObject series = new JSONObject(seriesStr);
					WebViewNative.functionOpenSeries.onCallBack(JsonUtils.getJsonStr4Response(series));
					break;
				case ImageUtils.PHOTONONE:
				case ImageUtils.PHOTOHRAPH:
				case ImageUtils.PHOTOZOOM:
				case ImageUtils.PHOTORESOULT:
				case ImageUtils.REQUEST_PHOTO_CODE:
				case ImageUtils.REQUEST_CAMERA_CODE:
					// Each photo-related code owned by ImageUtils is forwarded unchanged to the
					// instance that WebViewNative was given.
					imageUtils.onActivityResult(requestCode, resultCode, intent);
					break;
				}

				super.onActivityResult(requestCode, resultCode, intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	ImageUtils imageUtils;

	@Override
	public void onBackPressed() {
		// 如果type=index就到首页
		if (webBridgeListen != null) {
			webBridgeListen.onBackPressedListen(type, this);
		}
	}

	public void setWebBridgeListen(WebBridgeListen webBridgeListen) {
		this.webBridgeListen = webBridgeListen;
	}

	/**
	 * onReceivedTitle fills both. urlList gains one entry per title event, so a page that reports
	 * its title twice, or is visited again, appears more than once. urlTitleMap keeps only the
	 * latest title for each URL.
	 */
	protected List<String> urlList = new ArrayList<String>();
	protected Map<String, String> urlTitleMap = new HashMap<String, String>();

	protected class MyWebChromeClient extends WebChromeClient {
		// 网页请求选择文件时弹出相机/相册选择
		@SuppressWarnings("unused")
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			// A request that arrives while a callback is still pending gets no answer. acceptType
			// is not used; the dialog always offers images.
			if (mUploadMessage == null) {
				mUploadMessage = uploadMsg;
				selectImage();
			}
		}

		@SuppressWarnings("unused")
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "");
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			openFileChooser(uploadMsg, acceptType);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			// The header shows every title the page reports. view.getUrl() is the URL at that
			// moment and can be null.
			titleTV.setText(title);
			String url = view.getUrl();

			// 记录
			urlList.add(url);
			urlTitleMap.put(url, title);
		}
	}

	/**
	 * With type "index", the tab host switches to its first tab through MainTabActivity's static
	 * btn0 and mTabHost, and the activity stays open. Any other type, including null, finishes the
	 * given activity.
	 */
	public class WebBridgeListen {
		// 监听返回后的事件处理
		public void onBackPressedListen(String type, Activity activity) {
			if ((type != null && type.equals("index"))) {
				MainTabActivity.btn0.setChecked(true);
				MainTabActivity.mTabHost.setCurrentTab(0);
			} else {
				activity.finish();
			}
		}
	}

	/**
	 * The msg.what values that mHandler switches on.
	 */
	public static final int SDK_WXPAY_FLAG = 2;
	public static final int SDK_AliPAY_FLAG = 1;

	// 支付宝、微信支付回调
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case SDK_AliPAY_FLAG: {
					PayResult payResult = new PayResult((String) msg.obj);
					// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
					String resultInfo = payResult.getResult();// 同步返回需要验证的信息

					Log.d("resultInfo", resultInfo);
					String resultStatus = payResult.getResultStatus();
					Log.d("resultInfo1", resultStatus);
					// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
					if (TextUtils.equals(resultStatus, "9000")) {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("success", "1");
						jsonObject.put("url", "支付成功");
						String json = JsonUtils.getJsonStr4Response(jsonObject);
						// Each branch of both cases ends in exactly one onCallBack call, on the
						// callback that WebViewNative holds for that payment type.
						webViewNative.functionAlipay.onCallBack(json);
					} else {
						// 判断resultStatus 为非“9000”则代表可能支付失败
						// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
						if (TextUtils.equals(resultStatus, "8000")) {

							JSONObject jsonObject = new JSONObject();
							jsonObject.put("code", -1);
							jsonObject.put("message", "支付结果确认中");
							jsonObject.put("status", "");
							jsonObject.put("name", "支付结果确认中");
							jsonObject.put("type", "");

							String json = JsonUtils.getJsonStr4Response("支付结果确认中", -1);
							webViewNative.functionAlipay.onCallBack(json);

						} else {
							// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("code", -2);
							jsonObject.put("message", "支付失败");
							jsonObject.put("status", "");
							jsonObject.put("name", "支付失败");
							jsonObject.put("type", "");

							String json = JsonUtils.getJsonStr4Response(jsonObject, -2);
							webViewNative.functionAlipay.onCallBack(json);
						}
					}
					break;
				}
				case SDK_WXPAY_FLAG:
					int errCode = msg.getData().getInt("errCode");
					// A code of 0 produces the same success payload as the other case, sent to
					// functionWxPay. Any other code goes into the JSON and is also passed to
					// getJsonStr4Response. For example, -2 carries the message 取消支付, while -1 or
					// any other value carries 支付失败.
					if (errCode == 0) {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("success", "1");
						jsonObject.put("url", "支付成功");
						String json = JsonUtils.getJsonStr4Response(jsonObject);
						webViewNative.functionWxPay.onCallBack(json);
					} else {
						if (errCode == -2) {
							// 取消
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("code", errCode);
							jsonObject.put("message", "取消支付");
							jsonObject.put("status", "");
							jsonObject.put("name", "取消支付");
							jsonObject.put("type", "");

							String json = JsonUtils.getJsonStr4Response(jsonObject, errCode);
							webViewNative.functionWxPay.onCallBack(json);
						} else {
							// -1 为其它错误
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("code", errCode);
							jsonObject.put("message", "支付失败");
							jsonObject.put("status", "");
							jsonObject.put("name", "支付失败");
							jsonObject.put("type", "");

							String json = JsonUtils.getJsonStr4Response(jsonObject, errCode);
							webViewNative.functionWxPay.onCallBack(json);
						}
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


	/**
	 * Every override except onReceivedError calls or returns super, so the jsbridge library still
	 * handles bridge traffic. The additions are a loading dialog, the no-network overlay, title
	 * updates, and serving "localresource" URLs from local files.
	 */
	private class MyWebViewClient extends BridgeWebViewClient {

		private Context mContext;

		public MyWebViewClient(Context context) {
			// Uses the outer mWebView, so it must be created after initView assigns it.
			super(mWebView);
			mContext = context;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			//开始加载显示等待
			comUtils.waitingDialogShow();
			Log.d("webbridge onPageSrted:", url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			//加载完成消失等待层
			comUtils.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
                	comUtils.waitingDialogClose();
				}
			},500);
			// The overlay is hidden only if no error was recorded since the last retry.
			if (!onReceivedError) {
				noNetLayout.setVisibility(View.GONE);
			}
			Log.d("webbridge onPageFshed:", url);
			try {
				//设置标题
				String title = view.getTitle();
				// If the page has no title, the header keeps its previous text.
				if(title != null && !title.equals("")){
					titleTV.setText(title);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.d("webbridge onRedError:", errorCode + "；" + description + "；" + failingUrl);

			// An unsupported-scheme error leaves the overlay and the flag unchanged. Every other
			// code shows the overlay and sets the flag that stops onPageFinished from hiding it.
			if (errorCode == ERROR_UNSUPPORTED_SCHEME) { // 协议不识别

			} else {
				noNetLayout.setVisibility(View.VISIBLE);
				onReceivedError = true;
			}

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("webbridge shouldOding:", url);
			return super.shouldOverrideUrlLoading(view, url);
		}


		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url){

			// For any URL containing "localresource", the first Config.localresourceSize
			// characters are cut off and the rest is resolved by CommonUtils.getLocalResourceFile.
			// The file is returned as image/jpg. A failure to open it, or a URL that is too short,
			// is swallowed and the super response stands. Below HONEYCOMB this method returns
			// null, so the WebView loads the URL itself.
			WebResourceResponse response =null;
			Log.d("---camera imgPath","shouldInterceptRequest1:"+url);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					 response = super.shouldInterceptRequest(view,url);
					 try {
						if(url.contains("localresource")) {
							String path = url.substring(Config.localresourceSize,url.length());
							response = new WebResourceResponse("image/jpg", "UTF-8", new FileInputStream(CommonUtils.getLocalResourceFile(path)));
						}
					 } catch (Exception e) {

					 }
				}

			return response;
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request){
			// This request-based overload, for LOLLIPOP and later, applies the same
			// "localresource" rule to request.getUrl(). The scheme is only logged.
			WebResourceResponse response = super.shouldInterceptRequest(view, request);
			try {
				Uri uri = request.getUrl();
				String scheme = uri.getScheme();
				uri.getSchemeSpecificPart();
				Log.d("---camera shouRequest2", "shouldIntRequest2:" + uri.toString());
				Log.d("---camera scheme", "scheme:" + scheme);
				String url = uri.toString();
				if (url.contains("localresource")) {
					String path = url.substring(Config.localresourceSize, url.length());
					response = new WebResourceResponse("image/jpg", "UTF-8", new FileInputStream(CommonUtils.getLocalResourceFile(path)));
				}
			}catch (Exception e){

			}
			return response;
		}

	}
}
