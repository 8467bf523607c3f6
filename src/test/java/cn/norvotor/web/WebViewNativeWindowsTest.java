/*
 * Calls WebViewNative's YC_* bridge methods the way a page does, through the call, send, reply and
 * event helpers of WebBridgeActivityTest. Each test checks the JSON reply (responseCode and
 * responseData) and also what the call did to the app: activities started or finished, header
 * views, toasts and outgoing intents. An activity a call starts is examined by taking its intent
 * with AppHost.waitStarted and then bringing it up with AppHost.follow, after the call that
 * started it. Before every test, setUp resets AppHost and then starts its server. The class-level
 * Config installs WebBridgeActivityTest.PageView as a shadow for every test.
 */
package cn.norvotor.web;

import static cn.norvotor.web.WebBridgeActivityTest.call;
import static cn.norvotor.web.WebBridgeActivityTest.event;
import static cn.norvotor.web.WebBridgeActivityTest.open;
import static cn.norvotor.web.WebBridgeActivityTest.reply;
import static cn.norvotor.web.WebBridgeActivityTest.send;
import static cn.norvotor.web.WebBridgeActivityTest.text;
import static cn.norvotor.web.WebBridgeActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.norvotor.AppHost;
import cn.norvotor.MainTabActivity;
import cn.norvotor.R;
import cn.norvotor.T2.index.basePriceQueryCar.T2CarListDetailActivity;
import cn.norvotor.myInfo.LoginActivity;
import cn.norvotor.utils.Config;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The first half of WebViewNative's YC_* methods, called as a page calls them. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = WebBridgeActivityTest.PageView.class)
public class WebViewNativeWindowsTest {

	/**
	 * Runs before each test, and reset comes before startServer.
	 */
	@Before
	public void setUp() {
		AppHost.reset();
		AppHost.startServer();
	}

	/**
	 * getInt throws if the reply carries no responseCode, which fails the test rather than
	 * yielding a default.
	 */
	static int code(JSONObject reply) throws Exception {
		return reply.getInt("responseCode");
	}

	/**
	 * Use this right after a call expected to start one activity: it takes the next started intent
	 * and follows it into a running activity.
	 */
	static Activity followNext() {
		return AppHost.follow(AppHost.waitStarted(0));
	}

	@Test
	public void windowsOpenReplaceListAndGoBack() throws Exception {
		MainTabActivity main = (MainTabActivity) AppHost.follow(new Intent(AppHost.app(), MainTabActivity.class));
		Activity index = AppHost.tabChild(main);
		assertEquals(200, code(call(index, "YC_OpenWindow", new JSONObject().put("url", "ya/a"))));
		Activity a = followNext();
		assertEquals(Config.URLH5 + "ya/a", view(a).page);
		// Two windows are opened by one call.
		call(a, "YC_OpenWindows", new JSONArray("[{url:'ya/b'},{url:'ya/c'}]"));
		// The intents come out in reverse list order: the first waitStarted gives ya/c, the second
		// ya/b. Following b before c leaves c on top, above b and a.
		Intent toC = AppHost.waitStarted(0), toB = AppHost.waitStarted(0);
		Activity b = AppHost.follow(toB), c = AppHost.follow(toC);
		assertEquals(Config.URLH5 + "ya/c", view(c).page);
		// Replacing a window finishes the caller (c) and starts the new page (d) in its place.
		call(c, "YC_ReplaceWindow", new JSONObject().put("url", "ya/d"));
		assertTrue(c.isFinishing());
		Activity d = followNext();
		// YC_ReplaceBrowser also finishes its caller, but the page it starts is a
		// WebBridgeShopActivity rather than a WebBridgeActivity.
		call(d, "YC_ReplaceBrowser", new JSONObject().put("url", "ya/shop"));
		assertTrue(d.isFinishing());
		Activity shop = followNext();
		assertTrue(shop instanceof WebBridgeShopActivity);

		// Lists the windows from the top down. The shop, then b, a, the tab's page and "MainTab"
		// appear; c and d are absent because each finished when it was replaced.
		JSONArray names = call(shop, "YC_GetWindowsList", "").getJSONArray("responseData");
		assertEquals(new JSONArray().put(Config.URLH5 + "ya/shop").put(Config.URLH5 + "ya/b").put(Config.URLH5 + "ya/a")
				.put(view(index).page).put("MainTab").toString(), names.toString());

		// Names are matched as the full URLs the list shows, so the bare path "ya/b" is reported
		// as not found.
		assertEquals("name不存在", call(shop, "YC_BackToName", new JSONObject().put("name", "ya/b")).getString("responseData"));
		// Going back to a finishes every window above it, here both shop and b.
		assertEquals(200, code(call(shop, "YC_BackToName", new JSONObject().put("name", Config.URLH5 + "ya/a"))));
		assertTrue(shop.isFinishing() && b.isFinishing());
		assertSame(a, AppHost.current());

		// Only the intent's target class is checked here. The MainTabActivity it asks for is not
		// followed, so main is still the original instance when YC_Back runs below.
		call(a, "YC_BackToRoot", "");
		assertEquals(MainTabActivity.class.getName(), AppHost.waitStarted(0).getComponent().getClassName());
		call(a, "YC_Back", "");
		assertSame(main, AppHost.current());
	}

	@Test
	public void setHeaderShowsItsItemsSendsTheirTapsAndHidesTheHeader() throws Exception {
		Activity page = open(WebBridgeActivity.class, "ya/order");
		// In the left item, data is a JSON string, and the tap event below hands it to the page
		// parsed as an object. The right item carries an icon and a count.
		call(page, "YC_SetHeader", new JSONObject("{title:'我的订单',left:{title:'首页',event:'home',data:'{\"tab\":0}'},"
				+ "right:{icon:'icon_cart',event:'cart',data:'',count:'3'}}"));
		assertEquals("我的订单", text(page, "titleTV"));
		assertEquals("首页", text(page, "leftTV"));
		// The left item has a title and no icon, so leftIV is expected to be gone.
		assertEquals(View.GONE, page.findViewById(R.id.leftIV).getVisibility());
		assertEquals("3", text(page, "dianTV"));
		assertTrue(AppHost.find(page, "rightIV").isShown());

		AppHost.tap(page, "leftLayout");
		JSONObject left = event(page).getJSONObject("responseData");
		assertEquals("home", left.getString("event"));
		// The string '{"tab":0}' arrives as a JSON object whose tab is 0.
		assertEquals(0, left.getJSONObject("data").getInt("tab"));
		// the back key now goes to the page too: it closes with YC_Back
		page.onBackPressed();
		assertFalse(page.isFinishing());
		AppHost.tap(page, "rightLayout");
		JSONObject right = event(page).getJSONObject("responseData");
		assertEquals("cart", right.getString("event"));
		// The count reaches the page as the same string it was set with.
		assertEquals("3", right.getString("count"));

		// show 0 hides the whole header.
		call(page, "YC_SetHeader", new JSONObject().put("show", 0));
		assertEquals(View.GONE, page.findViewById(R.id.headerItem).getVisibility());
		call(page, "YC_Back", "");
		assertTrue(page.isFinishing());
	}

	@Test
	public void userInfoAndHttpRequestsToTheServer() throws Exception {
		Activity page = open(WebBridgeActivity.class, "ya/me");
		WebBridgeActivityTest.logInFrom(page);
		// The alias is the phone number prefixed with "u", as 13800000000 gives u13800000000.
		JSONObject user = call(page, "YC_GetUserInfo", "").getJSONObject("responseData");
		assertEquals("13800000000", user.getString("phone"));
		assertEquals("小诺", user.getString("displayName"));
		assertEquals("u13800000000", user.getString("jpushAlias"));

		// type is given in lower case here and upper case for the POST below; both are accepted.
		JSONObject get = new JSONObject().put("url", Config.URLNew + "user/info").put("type", "get");
		assertEquals("小诺", call(page, "YC_HTTPRequest", get).getJSONObject("responseData").getString("displayName"));
		JSONObject post = new JSONObject().put("url", Config.URLNew + "user/update-info").put("type", "POST")
				.put("data", new JSONObject().put("nickname", "诺诺"));
		JSONObject posted = call(page, "YC_HTTPRequest", post);
		assertEquals(200, code(posted));
		assertEquals("诺诺", posted.getJSONObject("responseData").getString("displayName"));
		// A fresh GET sees the new nickname, so the update is kept by the server and not only
		// echoed back.
		assertEquals("诺诺", call(page, "YC_HTTPRequest", get).getJSONObject("responseData").getString("displayName"));
		// the user's token goes to the app's API alone: the same server named by another host gets none
		get.put("url", Config.URLNew.replace("127.0.0.1", "localhost") + "user/info");
		// When a request is refused, responseData is an array of objects, each with a message.
		assertEquals("请先登录", call(page, "YC_HTTPRequest", get).getJSONArray("responseData").getJSONObject(0).getString("message"));
		// refused by the server: its 422 and its message reach the page
		post.put("data", new JSONObject().put("nickname", ""));
		JSONObject refused = call(page, "YC_HTTPRequest", post);
		assertEquals(422, code(refused));
		assertEquals("昵称需为1-20个字", refused.getJSONArray("responseData").getJSONObject(0).getString("message"));
	}

	@Test
	public void seekCarsListsTheInquiryModelsAndClears() throws Exception {
		Activity page = open(WebBridgeActivity.class, "ya/inquiry");
		// Clearing first makes the empty check hold whatever an earlier step left in the list.
		assertEquals(200, code(call(page, "YC_ClearSeekCars", "")));
		assertEquals(0, call(page, "YC_GetSeekCars", "").getJSONArray("responseData").length());

		final Activity series = AppHost.follow(new Intent(AppHost.app(), T2CarListDetailActivity.class)
				.putExtra("cxid", "101").putExtra("title", "蓝鲸 A3"));
		// Waits up to 10000 ms until the series screen shows its add-to-inquiry text. The run
		// below then lets another second pass before tapping.
		AppHost.run(10000, () -> AppHost.texts(series).contains("加入询价单"));
		AppHost.run(1000);
		AppHost.tap(series, "actionV");
		// back_iv returns to the web page, and the assertSame below checks that the page is on top
		// again.
		AppHost.tap(series, "back_iv");
		assertSame(page, AppHost.current());

		JSONArray cars = call(page, "YC_GetSeekCars", "").getJSONArray("responseData");
		assertEquals(1, cars.length());
		assertEquals("1012501", cars.getJSONObject(0).getString("modelId"));
		// Each listed model comes with its dealers, and there is at least one of them.
		assertTrue(cars.getJSONObject(0).getJSONArray("dealers").length() > 0);
		call(page, "YC_ClearSeekCars", "");
		assertEquals(0, call(page, "YC_GetSeekCars", "").getJSONArray("responseData").length());
	}

	@Test
	public void contactServiceDealerAndCarDetailPassTheLoginGate() throws Exception {
		Activity page = open(WebBridgeActivity.class, "ya/dealer/1");
		JSONObject service = new JSONObject().put("queueName", "售后").put("msgtype", "");
		// Logged out, the call answers 400 and opens the login screen.
		assertEquals(400, code(call(page, "YC_ContactService", service)));
		Activity login = followNext();
		assertTrue(login instanceof LoginActivity);
		WebBridgeActivityTest.logIn(login);
		// After logging in, the page is back on top, and the same call now succeeds.
		assertSame(page, AppHost.current());

		assertEquals(200, code(call(page, "YC_ContactService", service)));
		Activity chat = followNext();
		assertTrue(AppHost.texts(chat).contains("与 在线客服（售后） 的对话"));
		chat.finish();
		call(page, "YC_ContactDealer", new JSONObject().put("jpushAlias", "d1").put("dealerId", "1")
				.put("displayName", "浦东4S店").put("avatarUrl", ""));
		Intent in = AppHost.waitStarted(0);
		// The chat is addressed to the dealer's jpushAlias, and phone is the logged-in user's own
		// number.
		assertEquals("d1", in.getStringExtra("userId"));
		assertEquals("13800000000", in.getStringExtra("phone"));
		assertTrue(AppHost.texts(AppHost.follow(in)).contains("与 浦东4S店 的对话"));
		AppHost.current().finish();

		call(page, "YC_GotoCarDetail", new JSONObject().put("id", "1"));
		final Activity car = followNext();
		// run returns whether its condition came true within 10000 ms, so a car detail that never
		// shows A12345 fails here.
		assertTrue(AppHost.run(10000, () -> AppHost.texts(car).contains("A12345")));
		assertEquals("爱车详情", text(car, "title_tv"));
	}

	@Test
	public void shareCallAndAnUnknownMethod() throws Exception {
		Activity page = open(WebBridgeActivity.class, "ya/news/1");
		// The title is URL-encoded here, and the description is already percent-encoded.
		JSONObject share = new JSONObject().put("title", URLEncoder.encode("春季保养节", "UTF-8"))
				.put("description", "%E4%BF%9D%E5%85%BB").put("weburl", Config.URLH5 + "ya/news/1").put("activePlatforms", 22);
		JSONObject shared = call(page, "YC_Share", share);
		// The share stub always reports an error, so the reply is 400 with "分享失败", and the stub's
		// toast is shown.
		assertEquals(400, code(shared));
		assertEquals("分享失败", shared.getString("responseData"));
		assertEquals("此处不能分享", ShadowToast.getTextOfLatestToast());
		// a second share within 1.5 s is ignored
		assertNull(reply(page, send(page, "YC_Share", share), 0));
		// Waiting 1600 ms passes the 1.5 s window, so this share is handled again.
		AppHost.run(1600);
		assertEquals("分享失败", call(page, "YC_Share", share).getString("responseData"));

		assertEquals(200, code(call(page, "YC_callNumber", new JSONObject().put("number", "021-50001001"))));
		Intent dial = AppHost.waitStarted(0);
		// ACTION_DIAL only fills in the dialer; it does not place the call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:021-50001001", dial.getDataString());

		// Method names are case-sensitive, so YC_CallNumber is unknown. An unknown method still
		// answers 200, and its responseData names the method.
		JSONObject unknown = call(page, "YC_CallNumber", new JSONObject().put("number", "021-50001001"));
		assertEquals(200, code(unknown));
		assertEquals("传入方法名无效，methodName:YC_CallNumber", unknown.getString("responseData"));
	}
}
