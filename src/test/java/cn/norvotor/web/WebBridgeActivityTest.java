package cn.norvotor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvotor.AppHost;
import cn.norvotor.MainTabActivity;
import cn.norvotor.R;
import cn.norvotor.SplashActivity;
import cn.norvotor.T2.myinfo.T2MyCarDetailActivity;
import cn.norvotor.utils.Config;
import cn.norvotor.wxapi.WXPayEntryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The H5 pages (WebBridgeActivity, WebBridgeShopActivity), the results handed to them, payments. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = WebBridgeActivityTest.PageView.class)
public class WebBridgeActivityTest {

	/**
	 * Prefix of every URL the app loads to deliver a bridge message to the page; the JSON between
	 * it and the final closing parenthesis is the message.
	 */
	static final String TO_PAGE = "javascript:WebViewJavascriptBridge._handleMessageFromNative(";

	/** Robolectric's WebView, also keeping the page it loaded (with its headers) and every bridge message sent to the page. */
	@Implements(WebView.class)
	public static class PageView extends ShadowWebView {
		/**
		 * The last loaded URL that was not a bridge message, i.e. the page itself.
		 */
		String page;
		/**
		 * A copy of that load's headers, or null when loadUrl got none.
		 */
		Map<String, String> headers;
		/**
		 * Every bridge message in the order it was sent; reply and event search this list.
		 */
		final List<JSONObject> sent = new ArrayList<JSONObject>();

		@Implementation
		protected void loadUrl(String url, Map<String, String> h) {
			// Calls through first, so Robolectric's own record of the load is kept alongside what
			// this shadow records.
			super.loadUrl(url, h);
			try {
				// Strips the prefix and the trailing ')' before parsing, so TO_PAGE + "{...}" +
				// ")" leaves "{...}"; any other URL replaces page and headers instead.
				if (url.startsWith(TO_PAGE)) sent.add(new JSONObject(url.substring(TO_PAGE.length(), url.length() - 1)));
				else { page = url; headers = h == null ? null : new HashMap<String, String>(h); }
			} catch (Exception e) {
				// A message that is not valid JSON fails the test at once rather than being
				// dropped.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Static and not reset in setUp, so callback ids keep counting across tests and no two calls
	 * in a run share one.
	 */
	static int lastId;

	/**
	 * Both host screens keep their WebView under the id name webView1, which is why one lookup
	 * serves both.
	 */
	static WebView web(Activity page) {
		return (WebView) AppHost.find(page, "webView1");
	}

	static PageView view(Activity page) {
		return (PageView) Shadow.extract(web(page));
	}

	/** The page calls the app (JsToAppHandler {method, data}) as its script does; returns the id the reply will carry. */
	static String send(Activity page, String method, Object data) throws Exception {
		// The message's data is itself a JSON string holding {method, data}, so the page's payload
		// is encoded twice before the whole message is URL-encoded.
		String id = "cb_" + (++lastId);
		JSONObject m = new JSONObject().put("handlerName", "JsToAppHandler").put("callbackId", id)
				.put("data", new JSONObject().put("method", method).put("data", data).toString());
		shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), "yy://message/" + URLEncoder.encode(m.toString(), "UTF-8"));
		return id;
	}

	/** The reply ({responseData, responseCode}) to call id, waiting up to ms; null when none came. */
	static JSONObject reply(Activity page, final String id, long ms) throws Exception {
		final PageView v = view(page);
		// Waits until some recorded message carries this id as its responseId; the loop below then
		// takes the first such message and parses its responseData, which is JSON text.
		AppHost.run(ms, () -> v.sent.toString().contains("\"responseId\":\"" + id + "\""));
		for (JSONObject m : v.sent)
			if (id.equals(m.optString("responseId"))) return new JSONObject(m.getString("responseData"));
		return null;
	}

	static JSONObject call(Activity page, String method, Object data) throws Exception {
		// Waits up to 10000 ms for the reply; for calls answered only after another screen closes,
		// use send and reply instead.
		return reply(page, send(page, method, data), 10000);
	}

	/** What the app last sent to the page's AppToJsHandler: its {responseData, responseCode}. */
	static JSONObject event(Activity page) throws Exception {
		List<JSONObject> sent = view(page).sent;
		// Walks the recorded messages from the newest back and returns the data of the first one
		// sent to AppToJsHandler, which is the latest event.
		for (int i = sent.size() - 1; ; i--)
			if ("AppToJsHandler".equals(sent.get(i).optString("handlerName"))) return new JSONObject(sent.get(i).getString("data"));
	}

	static Activity open(Class<? extends Activity> host, String site) {
		// The page's path goes in the site extra; follow starts the screen and returns it.
		return AppHost.follow(new Intent(AppHost.app(), host).putExtra("site", site));
	}

	/** The screen the page started for a result has closed: Android hands its result to the page below. */
	static void result(Activity child, Intent request) {
		// The child must already have called finish before its result is taken.
		assertTrue(child.isFinishing());
		// Delivers the child's result code and intent to the current screen together with the
		// original request intent, as Android does when the child closes.
		shadowOf(AppHost.current()).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Logs the seed user in on the login screen shown. */
	static void logIn(final Activity login) {
		// Switches to the account tab, which shows the phone and password fields filled in below.
		AppHost.tap(login, "topRadioButton2"); // 账号登录
		((EditText) AppHost.find(login, "phoneNo_et")).setText("13800000000");
		((EditText) AppHost.find(login, "password_et")).setText("123456");
		AppHost.tap(login, "login_tv");
		// The login screen finishes only after the server accepts the login, so this waits up to
		// 10000 ms for that.
		AppHost.run(10000, () -> login.isFinishing());
	}

	/** The page opens the login screen (YC_GotoLoginPage, request 4); after the login the page gets its event. */
	static JSONObject logInFrom(Activity page) throws Exception {
		// The call itself is answered 200 at once; the login outcome arrives later as an event,
		// not as the reply.
		assertEquals(200, call(page, "YC_GotoLoginPage", "").getInt("responseCode"));
		Intent in = AppHost.waitStarted(0);
		Activity login = AppHost.follow(in);
		logIn(login);
		result(login, in);
		// The event's responseData holds the event name and its data, which the tests read next.
		return event(page).getJSONObject("responseData");
	}

	/** Runs opens and picks the item with that text in the list dialog it shows. */
	static void pick(Runnable opens, String item) {
		// Kept to tell a new dialog from the one shown before, since getLatestAlertDialog still
		// returns the old one until a new one appears.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		opens.run();
		// Waits for a newer dialog that also has list items, since a plain message dialog has none
		// to click.
		AppHost.run(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ((ShadowAlertDialog) Shadow.extract(ShadowAlertDialog.getLatestAlertDialog())).getItems() != null);
		ShadowAlertDialog d = Shadow.extract(ShadowAlertDialog.getLatestAlertDialog());
		// Finds the item by its text; indexOf gives -1 when that text is not in the list.
		d.clickOnItem(Arrays.asList(d.getItems()).indexOf(item));
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T first(View v, Class<T> cls) {
		// Depth-first search: returns v when it is of the class, otherwise the first match among
		// its children in order, or null.
		if (cls.isInstance(v)) return (T) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T f = first(((ViewGroup) v).getChildAt(i), cls);
			if (f != null) return f;
		}
		return null;
	}

	static String text(Activity a, String id) {
		return ((TextView) AppHost.find(a, id)).getText().toString();
	}

	@Before
	public void setUp() {
		AppHost.reset();
		AppHost.startServer();
	}

	@Test
	public void aPageOpensWithItsHeaderTitleBackAndReloadAndTheShopPageToo() throws Exception {
		MainTabActivity main = (MainTabActivity) AppHost.follow(new Intent(AppHost.app(), MainTabActivity.class));
		AppHost.tap(AppHost.tabChild(main), "btnB3"); // 出险助手
		Activity page = AppHost.follow(AppHost.waitStarted(0));
		assertTrue(page instanceof WebBridgeActivity);
		String url = Config.URLH5 + "ya/common?name=" + URLEncoder.encode("出险助手", "UTF-8");
		assertEquals(url, view(page).page);
		// Each page load carries the API-ACCESS-TOKEN header with the token of the test set.
		assertEquals("norvotor-api-test", view(page).headers.get("API-ACCESS-TOKEN"));

		// a load error shows the no-network panel; its button reloads the page
		WebView web = web(page);
		// Reports a failed load as the WebView would; the page must then show the no-network
		// panel.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_CONNECTION_REFUSED", url);
		assertTrue(AppHost.texts(page).contains("网络不给力，页面加载失败"));
		// The panel's button must reload the WebView exactly once.
		AppHost.tap(page, "noNeImgBtn");
		assertEquals(1, shadowOf(web).getReloadInvocations());
		// onPageFinished and onReceivedTitle follow the reload as on a real load; afterwards the
		// panel is gone and the header shows the title the page reported.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "出险助手");
		assertFalse(AppHost.texts(page).contains("网络不给力，页面加载失败"));
		assertEquals("出险助手", text(page, "titleTV"));

		// the page opens the shop page: back steps back in its history, the close icon closes it
		assertEquals(200, call(page, "YC_OpenBrowser", new JSONObject().put("url", "ya/shop/goods?id=1")).getInt("responseCode"));
		Activity shop = AppHost.follow(AppHost.waitStarted(0));
		assertTrue(shop instanceof WebBridgeShopActivity);
		assertEquals(Config.URLH5 + "ya/shop/goods?id=1", view(shop).page);
		WebView shopWeb = web(shop);
		shadowOf(shopWeb).getWebViewClient().onReceivedError(shopWeb, -2, "net::ERR_CONNECTION_REFUSED", view(shop).page);
		AppHost.tap(shop, "noNeImgBtn");
		assertEquals(1, shadowOf(shopWeb).getReloadInvocations());
		// On the shop page the panel is already hidden right after the reload tap, with no
		// finished load reported.
		assertFalse(AppHost.texts(shop).contains("网络不给力，页面加载失败"));
		// With history to go back to, the back arrow steps back in it and leaves the screen open.
		shadowOf(shopWeb).setCanGoBack(true);
		AppHost.tap(shop, "leftBackIV");
		assertEquals(1, shadowOf(shopWeb).getGoBackInvocations());
		assertFalse(shop.isFinishing());
		// The close icon finishes the shop screen even though it still has history.
		AppHost.tap(shop, "leftCloseIV");
		assertTrue(shop.isFinishing());
		// Closing the shop returns to the page that opened it; that page's own back icon then
		// returns to the main tab screen.
		assertSame(page, AppHost.current());

		AppHost.tap(page, "leftIV");
		assertTrue(page.isFinishing());
		assertSame(main, AppHost.current());
	}

	@Test
	public void loginAddCarAndSeriesResultsReachThePage() throws Exception {
		// An empty file in the public Pictures folder gives the album picker something to list for
		// the licence photo.
		File pic = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "licence.png");
		pic.getParentFile().mkdirs();
		new FileOutputStream(pic).close();
		// Counts the hosts so that each pass types a different plate: b54321, then b54322.
		int n = 0;
		for (Class<? extends Activity> host : Arrays.asList(WebBridgeActivity.class, WebBridgeShopActivity.class)) {
			Activity page = open(host, "ya/order");
			JSONObject login = logInFrom(page);
			assertEquals("LoginSuccess", login.getString("event"));
			assertEquals("13800000000", new JSONObject(login.getString("data")).getJSONObject("user").getString("phone"));

			// add car: a series id that is no number is refused; a good one opens the form with that series
			JSONObject refused = call(page, "YC_GotoAddCar", new JSONObject().put("seriesId", ""));
			// An empty series id is refused with 400 and success "0", and no form opens.
			assertEquals(400, refused.getInt("responseCode"));
			assertEquals("0", refused.getJSONObject("responseData").getString("success"));
			call(page, "YC_GotoAddCar", new JSONObject().put("seriesId", "101").put("seriesName", "蓝鲸 A3"));
			Intent in = AppHost.waitStarted(0);
			final T2MyCarDetailActivity car = (T2MyCarDetailActivity) AppHost.follow(in);
			// The form opens with the series name sent in the call.
			assertEquals("蓝鲸 A3", text(car, "cxNameTV"));
			((EditText) AppHost.find(car, "car_no")).setText("b5432" + (++n));
			// pick taps the field and then chooses the named entry in the list dialog that
			// appears.
			pick(() -> AppHost.tap(car, "cityLayout"), "上海 浦东新区");
			pick(() -> AppHost.tap(car, "xingShiZhengIV"), "从相册中选取");
			Intent pickIn = AppHost.waitStarted(0);
			Activity picker = AppHost.follow(pickIn);
			// The picker's views are found by type from its decor view: its first list's first
			// picture is chosen and its first button confirms.
			first(picker.getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
			first(picker.getWindow().getDecorView(), Button.class).performClick();
			result(picker, pickIn);
			// Waits for paperImage to be filled from the chosen picture before submitting the
			// form.
			AppHost.run(10000, () -> car.paperImage.length() > 0);
			AppHost.tap(car, "right_tv"); // 提交
			AppHost.run(10000, () -> car.isFinishing());
			result(car, in);
			// The new car reaches the page as an AddCarSuccess event once the form's result is
			// delivered.
			JSONObject added = event(page).getJSONObject("responseData");
			assertEquals("AddCarSuccess", added.getString("event"));
			// The plate typed as b5432n comes back upper-cased behind 沪, e.g. b54321 becomes
			// 沪B54321.
			assertEquals("沪B5432" + n, added.getJSONObject("data").getString("carcode"));
			assertTrue(added.getJSONObject("data").getString("carId").length() > 0);

			// series: the picker's choice goes back as the reply to YC_OpenSeries
			String id = send(page, "YC_OpenSeries", "");
			in = AppHost.waitStarted(0);
			// send is used rather than call because the answer comes only after the chooser
			// closes, so the id is kept to read it then.
			Activity choose = AppHost.follow(in);
			// Brands and series load from the server, so each list is awaited before its first
			// item is clicked.
			AppHost.run(10000, () -> AppHost.texts(choose).contains("蓝鲸汽车"));
			((ListView) AppHost.find(choose, "brandListView")).performItemClick(null, 0, 0);
			AppHost.run(10000, () -> AppHost.texts(choose).contains("蓝鲸 A3"));
			((ListView) AppHost.find(choose, "seriesListView")).performItemClick(null, 0, 0);
			result(choose, in);
			// The result was already delivered, so the reply is read without waiting.
			JSONObject series = reply(page, id, 0).getJSONObject("responseData");
			assertEquals("101", series.getString("seriesId"));
			assertEquals("蓝鲸 A3", series.getString("seriesName"));
		}
	}

	@Test
	public void paymentsAreAnsweredUnpaidAndAWechatResultReachesThePage() throws Exception {
		for (Class<? extends Activity> host : Arrays.asList(WebBridgeActivity.class, WebBridgeShopActivity.class)) {
			Activity page = open(host, "ya/order/pay?id=1");
			JSONObject ali = call(page, "YC_AliPay", new JSONObject("{query:{redirectURL:'ya/order/1',"
					+ "result:{query:'partner=\"2088\"&out_trade_no=\"1\"',sign:'a+b=',sign_type:'RSA'}}}"));
			// Alipay is answered at once with code -2 and the message 支付失败.
			assertEquals(-2, ali.getInt("responseCode"));
			assertEquals("支付失败", ali.getJSONObject("responseData").getString("message"));

			String id = send(page, "YC_WeixiPay", new JSONObject("{redirectURL:'ya/order/1',result:{appid:'wx1',"
					+ "partnerid:'1',prepayid:'p1','package':'Sign=WXPay',noncestr:'n',timestamp:'1',sign:'s'}}"));
			// Without a WeChat client the app only shows a toast and leaves the call open, so
			// there is no reply yet.
			assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());
			assertNull(reply(page, id, 0));

			// WeChat's result (here: cancelled) goes through WXPayEntryActivity to the handler of the page that paid,
			// which YC_WeixiPay names when a WeChat client is there
			WXPayEntryActivity.payHandler = page instanceof WebBridgeActivity ? ((WebBridgeActivity) page).mHandler : ((WebBridgeShopActivity) page).mHandler;
			// follow returns the paying page, so the entry screen has forwarded the result and
			// closed itself.
			assertSame(page, AppHost.follow(new Intent(AppHost.app(), WXPayEntryActivity.class)
					.putExtra("_wxapi_baseresp_errcode", -2).putExtra("_wxapi_baseresp_errstr", "用户取消")));
			// The cancel becomes the reply to the first YC_WeixiPay id, with code -2 and the
			// message 取消支付.
			JSONObject wx = reply(page, id, 1000);
			assertEquals(-2, wx.getInt("responseCode"));
			assertEquals("取消支付", wx.getJSONObject("responseData").getString("message"));
		}
		// a result for a payment no page of this process asked for (the process was started anew): the screen just closes
		WXPayEntryActivity.payHandler = null;
		// With no handler the entry screen only closes, and the last page opened in the loop, a
		// shop host, is current again.
		assertTrue(AppHost.follow(new Intent(AppHost.app(), WXPayEntryActivity.class).putExtra("_wxapi_baseresp_errcode", 0)) instanceof WebBridgeShopActivity);
	}

	/**
	 * A GET request for url that is not for the main frame, not a redirect, has no gesture and
	 * carries no headers, for the request-taking overload of shouldInterceptRequest.
	 */
	static WebResourceRequest request(final String url) {
		return new WebResourceRequest() {
			public Uri getUrl() {
				return Uri.parse(url);
			}

			public boolean isForMainFrame() {
				return false;
			}

			public boolean isRedirect() {
				return false;
			}

			public boolean hasGesture() {
				return false;
			}

			public String getMethod() {
				return "GET";
			}

			public Map<String, String> getRequestHeaders() {
				return new HashMap<String, String>();
			}
		};
	}

	/** What the page's request of address gets from the app, by both of the client's calls; null when the WebView loads it itself. */
	static String served(WebView web, String address) throws Exception {
		WebViewClient client = shadowOf(web).getWebViewClient();
		WebResourceResponse byUrl = client.shouldInterceptRequest(web, address), byRequest = client.shouldInterceptRequest(web, request(address));
		// Both intercept overloads must agree on whether they serve the address.
		assertEquals(byUrl == null, byRequest == null);
		// Reads the whole body, since the \A delimiter matches only at the start of the input.
		return byUrl == null ? null : new java.util.Scanner(byUrl.getData(), "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void aPageGetsThePicturesOnTheDeviceByTheirPathAndNoOtherFile() throws Exception {
		File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "shown.jpg");
		picture.getParentFile().mkdirs();
		Files.write(picture.toPath(), "picture".getBytes("UTF-8"));
		File own = new File(AppHost.app().getFilesDir(), "own.txt");
		Files.write(own.toPath(), "the app's own".getBytes("UTF-8"));
		Activity splash = AppHost.follow(new Intent(AppHost.app(), SplashActivity.class));
		WebView splashWeb = (WebView) splash.findViewById(R.id.webView);
		// The splash screen's WebView and the WebViews of both hosts must all answer the same way.
		for (WebView web : Arrays.asList(splashWeb, web(open(WebBridgeActivity.class, "ya/a")), web(open(WebBridgeShopActivity.class, "ya/shop")))) {
			// localresource followed by an absolute path serves a picture from public Pictures to
			// the page.
			assertEquals("picture", served(web, Config.localresource + picture));
			// A file in the app's own files folder is not served and is left to the WebView
			// itself.
			assertNull(served(web, Config.localresource + own));
		}
	}

	@Test
	public void aFileChoiceThePageCantGetIsAnsweredAndTheNextOneOpens() throws Exception {
		// Collects every value handed to the chooser callback; null means nothing was chosen.
		final List<Uri> answers = new ArrayList<Uri>();
		ValueCallback<Uri> callback = new ValueCallback<Uri>() {
			public void onReceiveValue(Uri value) {
				answers.add(value);
			}
		};
		for (Class<? extends Activity> host : Arrays.asList(WebBridgeActivity.class, WebBridgeShopActivity.class)) {
			answers.clear();
			Activity page = open(host, "ya/order/comment");
			Object chrome = shadowOf(web(page)).getWebChromeClient();
			Runnable choose = () -> {
				// Each host has its own MyWebChromeClient class, so the call is made on whichever
				// type the page uses.
				if (chrome instanceof WebBridgeActivity.MyWebChromeClient) ((WebBridgeActivity.MyWebChromeClient) chrome).openFileChooser(callback);
				else ((WebBridgeShopActivity.MyWebChromeClient) chrome).openFileChooser(callback);
			};
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED); // no storage: nothing to choose
			choose.run();
			// With storage unmounted the callback is answered null at once, and no menu appears.
			assertEquals(Arrays.asList((Uri) null), answers);

			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			choose.run(); // the camera or album menu: backed out of
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(menu.isShowing());
			// Cancelling the menu must also answer null; AppHost.run(100) gives the cancel time to
			// reach the callback before the count is checked.
			menu.cancel();
			AppHost.run(100);
			assertEquals(2, answers.size());

			choose.run(); // the album, backed out of
			// Item 1 opens the album for a result; a cancelled result answers null a third time.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			IntentForResult album = shadowOf(page).getNextStartedActivityForResult();
			shadowOf(page).receiveResult(album.intent, Activity.RESULT_CANCELED, null);
			assertEquals(Arrays.asList((Uri) null, null, null), answers);

			choose.run(); // and the page can ask again
			// A new menu appears and shows, so the earlier answers left the page free to ask
			// again.
			assertTrue(ShadowAlertDialog.getLatestAlertDialog() != menu && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			AppHost.current();
		}
	}
}
