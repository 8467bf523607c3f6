package cn.norvotor.T2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import cn.norvotor.AppHost;
import cn.norvotor.MainTabActivity;
import cn.norvotor.R;
import cn.norvotor.T2.dealer.T2DealerListActivity;
import cn.norvotor.T2.index.basePriceQueryCar.utils.T2DataContainer;
import cn.norvotor.stub.StubServer;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.web.WebBridgeActivity;

import com.solo.pulldown.PullDownView;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Seek a car from the home page (series, models by year, inquiry), YC_OpenSeries, repair and upkeep. */
@RunWith(RobolectricTestRunner.class)
public class SeekCarTest {

	@Before
	public void setUp() {
		AppHost.reset();
		AppHost.startServer();
		T2DataContainer.selectedMaps.clear(); // static: it outlives a test in the same sandbox
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2304);
		fix.setLongitude(121.4737);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** The home tab inside the main tabs, as the app starts. */
	static Activity home() {
		MainTabActivity main = (MainTabActivity) AppHost.follow(new Intent(AppHost.app(), MainTabActivity.class));
		AppHost.run(500);
		return AppHost.tabChild(main);
	}

	/** The shown row of a list (view id name) holding text, waiting for the server's answer to fill it. */
	public static View row(Activity a, String list, final String text) {
		final ListView lv = listView(a, list);
		final View[] row = new View[1];
		AppHost.run(5000, () -> {
			for (int i = 0; i < lv.getChildCount(); i++) {
				ArrayList<View> out = new ArrayList<View>();
				lv.getChildAt(i).findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
				if (!out.isEmpty()) return (row[0] = lv.getChildAt(i)) != null;
			}
			return false;
		});
		assertNotNull(text + " not shown in " + list + ": " + AppHost.texts(a), row[0]);
		return row[0];
	}

	static ListView listView(Activity a, String list) {
		View v = AppHost.find(a, list);
		return v instanceof PullDownView ? ((PullDownView) v).getListView() : (ListView) v;
	}

	public static void tapRow(Activity a, String list, String text) {
		ListView lv = listView(a, list);
		View r = row(a, list, text);
		int pos = lv.getPositionForView(r);
		lv.performItemClick(r, pos, lv.getItemIdAtPosition(pos));
		AppHost.run(300);
	}

	/** Logs 13800000000 in on the login screen the app opened, and returns to the screen below. */
	static Activity logIn(Intent loginIntent) {
		final Activity login = AppHost.follow(loginIntent);
		AppHost.tap(login, "topRadioButton2"); // 账号登录
		((EditText) AppHost.find(login, "phoneNo_et")).setText("13800000000");
		((EditText) AppHost.find(login, "password_et")).setText("123456");
		AppHost.tap(login, "login_tv");
		assertTrue(AppHost.run(5000, () -> login.isFinishing()));
		return AppHost.current();
	}

	/** The page's bridge call of method; the app's reply {responseCode, responseData}, or null if none came yet. */
	static JSONObject call(WebBridgeActivity page, String method, String id) throws Exception {
		WebView web = (WebView) AppHost.find(page, "webView1");
		JSONObject m = new JSONObject().put("handlerName", "JsToAppHandler").put("callbackId", id)
				.put("data", new JSONObject().put("method", method).toString());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "yy://message/" + URLEncoder.encode(m.toString(), "UTF-8"));
		return reply(page, id);
	}

	static JSONObject reply(WebBridgeActivity page, String id) throws Exception {
		String url = shadowOf((WebView) AppHost.find(page, "webView1")).getLastLoadedUrl();
		String prefix = "javascript:WebViewJavascriptBridge._handleMessageFromNative(";
		if (url == null || !url.startsWith(prefix)) return null;
		JSONObject m = new JSONObject(url.substring(prefix.length(), url.length() - 1));
		return id.equals(m.optString("responseId")) ? new JSONObject(m.getString("responseData")) : null;
	}

	static WebBridgeActivity page() {
		Intent i = new Intent(AppHost.app(), WebBridgeActivity.class);
		CommonUtils.putExtra(i, "site", "ya/seek");
		WebBridgeActivity page = (WebBridgeActivity) AppHost.follow(i);
		AppHost.run(500);
		return page;
	}

	@Test
	public void homeSeekCarAddsTwoModelsByYearToTheInquiryWhichIsSentToTheServer() throws Exception {
		AppHost.tap(home(), "btnT1");
		Intent choose = AppHost.waitStarted(0); // started last, so it sits over the inquiry list
		Intent inquiry = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals("1", CommonUtils.getExtra(inquiry, "type"));
		Activity list = AppHost.follow(inquiry);
		Activity chooser = AppHost.follow(choose);
		tapRow(chooser, "brandListView", "蓝鲸汽车");
		tapRow(chooser, "seriesListView", "蓝鲸 A3");
		Intent next = AppHost.waitStarted(0);
		assertEquals("101", CommonUtils.getExtra(next, "cxid"));
		Activity series = AppHost.follow(next);
		// the series screen has asked which dealers sell it (as a user, who sees the screen loaded)
		assertTrue(AppHost.run(5000, () -> ((cn.norvotor.T2.index.basePriceQueryCar.T2CarListDetailActivity) series).dealerStr != null));

		// the model years newest first; the newest year's models show, each row adds its model
		row(series, "pullDownView", "2025款 1.4T 自动旗舰型");
		List<String> texts = AppHost.texts(series);
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("蓝鲸 A3", "2025", "2024", "2023", "2025款 1.5L 自动舒适型")));
		assertFalse(texts.contains("2024款 1.5L 自动舒适型"));
		row(series, "pullDownView", "2025款 1.4T 自动旗舰型").findViewById(R.id.actionV).performClick();
		AppHost.tap(series, "tabBtn2");
		View r = row(series, "pullDownView", "2024款 1.5L 自动舒适型");
		r.findViewById(R.id.actionV).performClick();
		AppHost.run(300);
		assertTrue(AppHost.texts(series).contains("移出询价单"));
		AppHost.tap(series, "back_iv");
		AppHost.tap(AppHost.current(), "back_iv");
		assertEquals(list, AppHost.current());
		row(list, "listView", "2024款 1.5L 自动舒适型");
		texts = AppHost.texts(list);
		assertTrue(texts.toString(), texts.contains("蓝鲸 A3 2025款 1.4T 自动旗舰型") && texts.contains("蓝鲸 A3 2024款 1.5L 自动舒适型"));
		assertTrue(texts.contains("询价经销商 1 家")); // 上海蓝鲸浦东4S店 sells new 蓝鲸 cars

		// a page asks for the inquiry list: each model with its dealers
		WebBridgeActivity page = page();
		JSONArray cars = call(page, "YC_GetSeekCars", "cb1").getJSONArray("responseData");
		assertEquals(2, cars.length());
		String got = cars.toString();
		assertTrue(got, got.contains("{\"modelId\":\"1012502\",\"dealers\":[1]}") && got.contains("{\"modelId\":\"1012401\",\"dealers\":[1]}"));
		page.finish();
		AppHost.current();

		// sending asks for a login first; then the list empties and the server holds the inquiry
		AppHost.tap(list, "bottomBtn");
		assertEquals(list, logIn(AppHost.waitStarted(0)));
		AppHost.tap(list, "bottomBtn");
		assertTrue(AppHost.run(5000, () -> T2DataContainer.selectedMaps.isEmpty()));
		AppHost.run(300);
		assertTrue(AppHost.texts(list).contains("询价单是空的，点右上角“添加车型”"));
		Field db = StubServer.class.getDeclaredField("db");
		db.setAccessible(true);
		JSONArray held = ((JSONObject) db.get(null)).getJSONArray("inquiries");
		assertEquals(1, held.length());
		assertEquals(1, held.getJSONObject(0).getInt("uid"));
		assertEquals(2, held.getJSONObject(0).getJSONArray("cars").length());
		assertEquals(0, call(page(), "YC_GetSeekCars", "cb2").getJSONArray("responseData").length());
	}

	@Test
	public void openSeriesReturnsTheChosenSeriesToThePage() throws Exception {
		WebBridgeActivity page = page();
		assertEquals(null, call(page, "YC_OpenSeries", "cb1")); // the answer comes once a series is chosen
		Intent choose = AppHost.waitStarted(0);
		IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(WebBridgeActivity.YC_OpenSeries, request.requestCode);
		Activity chooser = AppHost.follow(choose);
		tapRow(chooser, "brandListView", "青松汽车");
		tapRow(chooser, "seriesListView", "青松 X7");
		assertTrue(chooser.isFinishing());
		assertEquals(page, AppHost.current());
		shadowOf(page).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		JSONObject series = reply(page, "cb1").getJSONObject("responseData");
		assertEquals("202", series.getString("seriesId"));
		assertEquals("青松 X7", series.getString("seriesName"));
		assertEquals("18.99-26.49万", series.getString("price"));
	}

	@Test
	public void repairAndUpkeepEndsOnTheDealersForTheChosenCar() throws Exception {
		AppHost.tap(home(), "btnT3");
		Intent next = AppHost.waitStarted(0);
		assertEquals("2", CommonUtils.getExtra(next, "type"));
		Activity cars = AppHost.follow(next);
		// not logged in: the login screen comes first, and the cars show after it
		assertEquals(cars, logIn(AppHost.waitStarted(0)));
		tapRow(cars, "listView", "沪B67890"); // 青松 C1, not the default car
		next = AppHost.waitStarted(0);
		assertEquals(T2DealerListActivity.class.getName(), next.getComponent().getClassName());
		Activity dealers = AppHost.follow(next);
		row(dealers, "pullDownView", "上海青松闵行4S店");
		List<String> texts = AppHost.texts(dealers);
		assertTrue(texts.toString(), texts.contains("上海蓝鲸青松徐汇店") && !texts.contains("上海蓝鲸浦东4S店"));
		assertTrue(texts.contains("保养")); // the first of its services, repair and upkeep
	}
}
