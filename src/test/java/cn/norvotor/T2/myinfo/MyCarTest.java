/*
 * Exercises the my-cars screens against the test server: listing, the default car, deleting,
 * adding, editing after review and adding from a web page. myInfo logs in by writing the phone and
 * password to preferences and calling the splash's auto login, then carList opens the list and
 * waits for the seeded default plate. Helpers find rows by plate, tap text in dialogs, feed a
 * picked photo and a region into the detail screen, and hand a finished screen's result to the
 * screen below. server() speaks to the same server as another client does, to change data the open
 * screens don't know of and to read back what the app saved.
 */
package cn.norvotor.T2.myinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvotor.AppHost;
import cn.norvotor.MainTabActivity;
import cn.norvotor.R;
import cn.norvotor.SplashActivity;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Config;

import com.core.utils.UserInfo;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.solo.pulldown.PullDownActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My cars (list, default, delete, add, review then edit, add from a web page). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MyCarTest {

	@Before
	public void setUp() {
		// Reset comes before the server starts, so every test sees the same seeded cars.
		AppHost.reset();
		AppHost.startServer();
	}

	/** The my-centre tab after the app's auto login with a saved phone and password (as SplashActivity does). */
	public static Activity myInfo(String phone, String pwd) {
		// The main tabs come first because the my-centre screen only exists as tab 3's child.
		MainTabActivity main = (MainTabActivity) AppHost.follow(new Intent(AppHost.app(), MainTabActivity.class));
		AppHost.tap(main, "mainTabBtn3");
		Activity my = AppHost.tabChild(main);
		// Saves tel and pwd where the splash reads them, then calls its auto login directly
		// instead of starting the splash.
		CommonUtils cu = new CommonUtils(my, null);
		cu.putString("tel", phone);
		cu.putString("pwd", pwd);
		cu.commitPreferences();
		SplashActivity.loginAuto4T2(cu, my, null);
		// Waits up to 8000 until a uid is set and myCarsV has a click listener, since open taps
		// that view next.
		assertTrue("login", AppHost.run(8000, () -> UserInfo.uid.length() > 0 && my.findViewById(R.id.myCarsV).hasOnClickListeners()));
		return my;
	}

	/** Taps a view and builds the screen it starts. */
	public static Activity open(Activity from, String idName) {
		AppHost.tap(from, idName);
		// Waits up to 3000 for the tap to start a screen, and fails naming the view if none did.
		Intent next = AppHost.waitStarted(3000);
		assertNotNull("nothing started from " + idName, next);
		return AppHost.follow(next);
	}

	/** A request to the stand-in server from another client (back office, another device of the user). */
	public static JSONObject server(String path, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Config.URLNew + path).openConnection();
		// Sends the app's API token and the current user token, so calls act as the logged-in
		// user.
		c.setRequestProperty("API-ACCESS-TOKEN", Config.API_ACCESS_TOKEN);
		c.setRequestProperty("USER-ACCESS-TOKEN", UserInfo.T2_token);
		if (body != null) {
			// Setting doOutput makes HttpURLConnection send a POST; with no body the request stays
			// a GET.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		}
		// Any status but 200 fails with the path as message.
		assertEquals(path, 200, c.getResponseCode());
		// The "\A" delimiter makes Scanner return the whole body as one token, which must be one
		// JSON object.
		return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}

	/** Taps the shown text (a dialog or picker button) under v. */
	public static boolean tapText(View v, String text) {
		// Skips invisible views and their subtrees, so hidden buttons with the same label are not
		// tapped.
		if (v.getVisibility() != View.VISIBLE) return false;
		// Matches the whole text exactly, unlike findViewsWithText, which matches text containing
		// the string; the search is depth first and stops at the first hit.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			v.performClick();
			AppHost.run(300);
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (tapText(((ViewGroup) v).getChildAt(i), text)) return true;
		}
		return false;
	}

	public static void tapDialog(String text) {
		assertTrue(text, tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
	}

	static Activity carList() {
		Activity list = open(myInfo("13800000000", "123456"), "myCarsV");
		assertTrue(AppHost.run(5000, () -> row(list, "沪A12345") != null));
		return list;
	}

	/** The shown row of a plate, or null. */
	static View row(Activity list, String plate) {
		// Only the rows laid out now are searched, so a plate scrolled off screen gives null, as
		// does one not yet loaded; this makes it usable as a wait condition.
		ListView lv = ((PullDownActivity) list).mListView;
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = (TextView) lv.getChildAt(i).findViewById(R.id.carLicenseV);
			if (t != null && plate.equals(t.getText().toString())) return lv.getChildAt(i);
		}
		return null;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void tapRow(Activity list, String plate, int id) {
		// Throws if the plate has no shown row; the 2000 wait covers the server call and the
		// list's refresh.
		row(list, plate).findViewById(id).performClick();
		AppHost.run(2000);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** A screen started for a result has finished: the one below comes back and gets the result. */
	static void back(Activity child, Activity below, Intent request) {
		assertTrue(child.isFinishing());
		AppHost.current();
		// Robolectric does not pass a finished screen's result back by itself, so the code and
		// intent the child set are handed to the screen below.
		shadowOf(below).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		AppHost.run(300);
	}

	/** Taps the first item of a list once it has loaded. */
	static void pick(ListView list) {
		AppHost.run(3000, () -> list.getChildCount() > 0);
		// Clicks position 0 and passes 0 as the id, not the adapter's own id for that row.
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppHost.run(300);
	}

	/** A photo put into the pictures folder, picked through the photo picker, uploaded. */
	static void photo(Activity detail) throws Exception {
		// The picker lists this folder, so the file is written there before the picker opens.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		FileOutputStream f = new FileOutputStream(new File(dir, "licence.png"));
		f.write(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
		f.close();
		AppHost.tap(detail, "xingShiZhengIV");
		// Item 0 is the album choice, which starts the picker for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 从相册中选取
		Intent request = AppHost.waitStarted(1000);
		Activity picker = AppHost.follow(request);
		pick((ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1)); // title, files, ...
		assertTrue(tapText(picker.getWindow().getDecorView(), "完成"));
		back(picker, detail, request);
		ImageView iv = (ImageView) AppHost.find(detail, "xingShiZhengIV");
		// The image view only gets a drawable once the upload has answered, so the wait covers the
		// upload.
		assertTrue("uploaded", AppHost.run(5000, () -> iv.getDrawable() != null));
	}

	/** Picks a city by its shown name ("上海 闵行区") from the region dialog. */
	static void city(Activity detail, String name) {
		AppHost.tap(detail, "cityLayout");
		AppHost.run(2000, () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		// Clicks each item with exactly that text; if none matches, nothing is clicked and nothing
		// fails here.
		for (int i = 0; i < items.length; i++) {
			if (name.equals(items[i].toString())) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		}
	}

	static void submit(Activity detail) {
		AppHost.tap(detail, "right_tv");
		AppHost.run(2000, () -> detail.isFinishing());
		// The detail screen finishes on success, and the toast says the car waits for review.
		assertEquals("提交成功，请等待认证", toast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theListShowsTheSeededCarsDefaultFirst() {
		Activity list = carList();
		String shown = AppHost.texts(list).toString();
		for (String s : new String[] {"沪B67890", "苏E24680", "沪C13579", "沪D24680", "已认证", "认证中", "认证失败", "未认证"}) {
			assertTrue(s, shown.contains(s));
		}
		// Child 1, not 0, holds the first car, and there the default car sits.
		View first = ((PullDownActivity) list).mListView.getChildAt(1);
		assertEquals("沪A12345", text(first, R.id.carLicenseV));
		assertTrue(((CheckBox) first.findViewById(R.id.defaultCarCB)).isChecked());
		// The native graphics mode set on this test lets the screenshot hold the drawn screen.
		AppHost.png(list, new File("target/pics/mycar-list.png"));
	}

	@Test
	public void anotherDefaultCarGoesToTheTopAndADeletedCarGoes() {
		Activity list = carList();
		tapRow(list, "沪D24680", R.id.defaultCarCB);
		assertEquals("已设为默认车辆", toast());
		View first = ((PullDownActivity) list).mListView.getChildAt(1);
		assertEquals("沪D24680", text(first, R.id.carLicenseV));
		// The new default moves to the top, its box can't be unchecked, and the former default's
		// box clears.
		assertFalse(first.findViewById(R.id.defaultCarCB).isEnabled());
		assertFalse(((CheckBox) row(list, "沪A12345").findViewById(R.id.defaultCarCB)).isChecked());

		tapRow(list, "沪C13579", R.id.carDeleteLayout);
		assertEquals("删除成功", toast());
		assertNull(row(list, "沪C13579"));
	}

	@Test
	public void aDeleteIsRefusedWhileTheCarIsUnderReview() throws Exception {
		Activity list = carList();
		tapRow(list, "沪B67890", R.id.carDeleteLayout);
		// The car shown as under review is refused at once.
		assertEquals("车辆认证中，请勿删除!", toast());
		// the refused car is sent for review again from another device; this list still shows it refused
		server("user/car-owner-save", new JSONObject().put("id", "3").put("carLicense", "苏E24680").put("region", "2002")
				.put("series", "301").put("paperImage", "seed-paper-3a,seed-paper-3b"));
		tapRow(list, "苏E24680", R.id.carDeleteLayout);
		// This refusal cannot come from the list's shown status; the toast lacks the final "!" of
		// the first refusal.
		assertEquals("车辆认证中，请勿删除", toast());
		assertEquals("UPLOAD", server("user/car-owner?id=3", null).getString("paperStatus"));
	}

	@Test
	public void anAddedCarWaitsForReview() throws Exception {
		Activity list = carList();
		Activity detail = open(list, "right_tv");
		((TextView) AppHost.find(detail, "car_no")).setText("a98765");
		city(detail, "上海 闵行区");
		AppHost.tap(detail, "carXiLayout");
		Intent request = AppHost.waitStarted(1000);
		Activity choose = AppHost.follow(request);
		pick((ListView) AppHost.find(choose, "brandListView"));
		pick((ListView) AppHost.find(choose, "seriesListView"));
		// The series chooser was started for a result, so back hands its choice to the detail
		// screen.
		back(choose, detail, request);
		assertEquals("蓝鲸 A3", text(detail.getWindow().getDecorView(), R.id.cxNameTV));

		AppHost.tap(detail, "right_tv"); // no photo yet
		AppHost.run(2000);
		// Submitting without a licence photo is refused, and the screen stays open.
		assertEquals("请上传行驶证照片", toast());
		assertFalse(detail.isFinishing());

		photo(detail);
		submit(detail);
		AppHost.current();
		AppHost.run(3000, () -> row(list, "沪A98765") != null);
		assertEquals("认证中", text(row(list, "沪A98765"), R.id.paperStatusCommentV));
		assertEquals("蓝鲸 A3", text(row(list, "沪A98765"), R.id.brandNameV));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aReviewedCarIsEditedAndItsReminderSwitched() throws Exception {
		Activity list = carList();
		// The back office marks car 2 VALID with an engine number before the edit screen opens, so
		// it loads as reviewed.
		server("admin/car-owner-review?id=2&status=VALID&carEngine=EN6620418", null);
		tapRow(list, "沪B67890", R.id.carEditLayout);
		Activity detail = AppHost.follow(AppHost.waitStarted(0));
		AppHost.run(3000, () -> AppHost.texts(detail).contains("认证成功"));
		assertTrue(AppHost.texts(detail).contains("EN6620418"));
		CompoundButton remind = (CompoundButton) AppHost.find(detail, "breakRuleSB");
		assertFalse(remind.isChecked());
		remind.performClick();
		AppHost.run(2000);
		assertEquals("违章提醒已开启", toast());
		// The switch saves the reminder on the server at once, before any submit.
		assertEquals("OPEN", server("user/car-owner?id=2", null).getString("peccancyStatus"));
		AppHost.png(detail, new File("target/pics/mycar-detail.png"));

		city(detail, "上海 闵行区");
		submit(detail);
		JSONObject car = server("user/car-owner?id=2", null);
		// Submitting an edit of a reviewed car sends it back to review, with the new region
		// stored.
		assertEquals("UPLOAD", car.getString("paperStatus"));
		assertEquals("闵行区", car.getJSONObject("region").getString("name"));
		AppHost.current();
		AppHost.run(2000);
		assertEquals("认证中", text(row(list, "沪B67890"), R.id.paperStatusCommentV));
	}

	@Test
	public void addingFromAWebPageReturnsPlateAndIdToThePage() throws Exception {
		Activity web = open(myInfo("13800000000", "123456"), "checkCarFreeLayout");
		BridgeWebView wv = (BridgeWebView) web.findViewById(R.id.webView1);
		// The call is a JSON string inside data, which is itself a string inside the message; with
		// no callbackId, any answer must come as a message pushed to the page.
		String call = new JSONObject().put("method", "YC_GotoAddCar")
				.put("data", new JSONObject().put("seriesId", "201").put("seriesName", "青松 C1").toString()).toString();
		String msg = new JSONObject().put("handlerName", "JsToAppHandler").put("data", call).toString();
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "yy://message/" + URLEncoder.encode(msg, "UTF-8"));
		Intent request = AppHost.waitStarted(1000);
		Activity detail = AppHost.follow(request);
		assertEquals("青松 C1", text(detail.getWindow().getDecorView(), R.id.cxNameTV));
		((TextView) AppHost.find(detail, "car_no")).setText("A55555");
		city(detail, "上海 浦东新区");
		photo(detail);
		submit(detail);
		// The detail screen was started for a result by the web screen, which passes the new car
		// on to the page.
		back(detail, web, request);
		// the page gets javascript:WebViewJavascriptBridge._handleMessageFromNative({..}), AppToJsHandler's data
		String page = shadowOf(wv).getLastLoadedUrl();
		// Strips everything up to "(" and the final ")", then parses the data string again to
		// reach the event object.
		JSONObject toPage = new JSONObject(new JSONObject(page.substring(page.indexOf('(') + 1, page.length() - 1)).getString("data"));
		assertEquals("AddCarSuccess", toPage.getJSONObject("responseData").getString("event"));
		JSONObject car = toPage.getJSONObject("responseData").getJSONObject("data");
		// Typed as "A55555" with a 上海 region, the plate comes back as "沪A55555", and the returned
		// carId finds the same car on the server.
		assertEquals("沪A55555", car.getString("carcode"));
		assertEquals("沪A55555", server("user/car-owner?id=" + car.getString("carId"), null).getString("carLicense"));
	}
}
