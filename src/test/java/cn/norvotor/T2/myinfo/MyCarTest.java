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
import android.widget.ListView;
import android.widget.TextView;

import cn.norvotor.AppHost;
import cn.norvotor.MainTabActivity;
import cn.norvotor.R;
import cn.norvotor.SplashActivity;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Config;
import cn.norvotor.web.WebBridgeActivity;

import com.core.utils.UserInfo;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.solo.pulldown.PullDownActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 9: my cars (list, default, delete, add, review and edit, add from a web page). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MyCarTest {

	@Before
	public void setUp() {
		AppHost.reset();
		AppHost.startServer();
	}

	// ---- shared with ViolationQueryTest

	/** The my-centre tab after the app's auto login (SplashActivity.loginAuto4T2 with the saved phone and password). */
	public static Activity myInfo(String phone, String pwd) {
		MainTabActivity main = (MainTabActivity) AppHost.follow(new Intent(AppHost.app(), MainTabActivity.class));
		AppHost.tap(main, "mainTabBtn3");
		final Activity my = AppHost.tabChild(main);
		CommonUtils cu = new CommonUtils(my, null);
		cu.putString("tel", phone);
		cu.putString("pwd", pwd);
		cu.commitPreferences();
		SplashActivity.loginAuto4T2(cu, my, null);
		assertTrue("login", AppHost.run(8000, () -> UserInfo.uid != null && UserInfo.uid.length() > 0
				&& my.findViewById(R.id.myCarsV).hasOnClickListeners()));
		return my;
	}

	/** Taps a view and builds the screen it starts. */
	public static Activity open(Activity from, String idName) {
		AppHost.tap(from, idName);
		Intent next = AppHost.waitStarted(3000);
		assertNotNull("nothing started from " + idName, next);
		return AppHost.follow(next);
	}

	/** A request to the stand-in server as another client (back office, another device) would send it. */
	public static JSONObject server(String path, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Config.URLNew + path).openConnection();
		c.setRequestProperty("API-ACCESS-TOKEN", Config.API_ACCESS_TOKEN);
		c.setRequestProperty("USER-ACCESS-TOKEN", UserInfo.T2_token);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			OutputStream out = c.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
		}
		assertEquals(path, 200, c.getResponseCode());
		InputStream in = c.getInputStream();
		String s = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new JSONObject(s);
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps the shown text (a dialog button) under root. */
	public static boolean tapText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return false;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			v.performClick();
			AppHost.run(300);
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (tapText(((ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	public static void tapDialog(String text) {
		assertTrue(text, tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
	}

	// ---- this screen's steps

	static Activity carList() {
		Activity list = open(myInfo("13800000000", "123456"), "myCarsV");
		assertTrue(list instanceof T2MyCarListActivity);
		assertTrue(AppHost.run(5000, () -> row(list, "沪A12345") != null));
		return list;
	}

	/** The shown row of a plate, or null. */
	static View row(Activity list, String plate) {
		ListView lv = ((PullDownActivity) list).mListView;
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = (TextView) lv.getChildAt(i).findViewById(R.id.carLicenseV);
			if (t != null && plate.equals(t.getText().toString())) return lv.getChildAt(i);
		}
		return null;
	}

	static void tapRow(Activity list, String plate, int id) {
		row(list, plate).findViewById(id).performClick();
		AppHost.run(2000);
	}

	/** A screen started for a result finishes: the one below gets the result, as Android gives it. */
	static Activity back(Activity child, Activity below, Intent request) {
		assertTrue(child.isFinishing());
		AppHost.current();
		shadowOf(below).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		AppHost.run(300);
		return below;
	}

	/** Picks a photo from the pictures folder for an image view of the detail screen and waits for its upload. */
	static void photo(Activity detail, String idName) throws Exception {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		FileOutputStream f = new FileOutputStream(new File(dir, "licence.png"));
		f.write(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
		f.close();
		AppHost.tap(detail, idName);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 从相册中选取
		Intent request = AppHost.waitStarted(1000);
		Activity picker = AppHost.follow(request);
		ListView files = findList(picker.getWindow().getDecorView());
		files.performItemClick(files.getChildAt(0), 0, 0);
		assertTrue(tapText(picker.getWindow().getDecorView(), "完成"));
		back(picker, detail, request);
		final android.widget.ImageView iv = (android.widget.ImageView) AppHost.find(detail, idName);
		assertTrue("uploaded", AppHost.run(5000, () -> iv.getDrawable() != null));
	}

	static ListView findList(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		}
		return null;
	}

	/** Picks a city from the region dialog by its shown name ("上海 闵行区"). */
	static void city(Activity detail, String name) {
		AppHost.tap(detail, "cityLayout");
		AppHost.run(2000, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		for (int i = 0; i < items.length; i++) {
			if (name.equals(items[i].toString())) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		}
	}

	static String texts(Activity a) {
		return AppHost.texts(a).toString();
	}

	// ---- the jobs

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theListShowsTheSeededCarsWithTheDefaultFirst() {
		Activity list = carList();
		String shown = texts(list);
		for (String plate : new String[] {"沪A12345", "沪B67890", "苏E24680", "沪C13579", "沪D24680"}) {
			assertTrue(plate, shown.contains(plate));
		}
		assertTrue(shown, shown.contains("已认证") && shown.contains("认证中") && shown.contains("认证失败") && shown.contains("未认证"));
		View first = ((PullDownActivity) list).mListView.getChildAt(1);
		assertEquals("沪A12345", ((TextView) first.findViewById(R.id.carLicenseV)).getText().toString());
		assertTrue(((CheckBox) first.findViewById(R.id.defaultCarCB)).isChecked());
		AppHost.png(list, new File("target/pics/mycar-list.png"));
	}

	@Test
	public void anotherDefaultCarMovesToTheTopAndADeletedCarGoes() {
		Activity list = carList();
		tapRow(list, "沪D24680", R.id.defaultCarCB);
		assertEquals("已设为默认车辆", toast());
		View first = ((PullDownActivity) list).mListView.getChildAt(1);
		assertEquals("沪D24680", ((TextView) first.findViewById(R.id.carLicenseV)).getText().toString());
		assertFalse(first.findViewById(R.id.defaultCarCB).isEnabled());
		assertFalse(((CheckBox) row(list, "沪A12345").findViewById(R.id.defaultCarCB)).isChecked());

		tapRow(list, "沪C13579", R.id.carDeleteLayout);
		assertEquals("删除成功", toast());
		assertNull(row(list, "沪C13579"));
		assertFalse(texts(list).contains("沪C13579"));
	}

	@Test
	public void aDeleteIsRefusedWhileTheCarIsUnderReview() throws Exception {
		Activity list = carList();
		tapRow(list, "沪B67890", R.id.carDeleteLayout);
		assertEquals("车辆认证中，请勿删除!", toast());
		// the refused car is sent for review again from another device; this list still shows it refused
		server("user/car-owner-save", new JSONObject().put("id", "3").put("carLicense", "苏E24680").put("region", "2002")
				.put("series", "301").put("paperImage", "seed-paper-3a,seed-paper-3b"));
		tapRow(list, "苏E24680", R.id.carDeleteLayout);
		assertEquals("车辆认证中，请勿删除", toast());
		assertTrue(server("user/car-owner?id=3", null).optString("paperStatus").equals("UPLOAD"));
		assertNotNull(row(list, "苏E24680"));
	}

	@Test
	public void anAddedCarWaitsForReview() throws Exception {
		Activity list = carList();
		Activity detail = open(list, "right_tv");
		assertTrue(texts(detail).contains("添加爱车"));
		((TextView) AppHost.find(detail, "car_no")).setText("a98765");
		assertEquals("A98765", ((TextView) AppHost.find(detail, "car_no")).getText().toString());
		city(detail, "上海 闵行区");
		AppHost.tap(detail, "carXiLayout");
		Intent request = AppHost.waitStarted(1000);
		final Activity choose = AppHost.follow(request);
		final ListView brands = (ListView) AppHost.find(choose, "brandListView");
		AppHost.run(3000, () -> brands.getChildCount() > 0);
		brands.performItemClick(brands.getChildAt(0), 0, 0);
		final ListView series = (ListView) AppHost.find(choose, "seriesListView");
		AppHost.run(3000, () -> series.getChildCount() > 0);
		series.performItemClick(series.getChildAt(0), 0, 0);
		back(choose, detail, request);
		String seriesName = ((TextView) AppHost.find(detail, "cxNameTV")).getText().toString();
		assertTrue(seriesName.length() > 0);

		AppHost.tap(detail, "right_tv"); // no photo yet: the server asks for it
		AppHost.run(2000);
		assertEquals("请上传行驶证照片", toast());
		assertFalse(detail.isFinishing());

		photo(detail, "xingShiZhengIV");
		AppHost.tap(detail, "right_tv");
		AppHost.run(2000, () -> detail.isFinishing());
		assertEquals("提交成功，请等待认证", toast());
		assertTrue(detail.isFinishing());
		AppHost.current();
		AppHost.run(3000, () -> row(list, "沪A98765") != null);
		assertEquals("认证中", ((TextView) row(list, "沪A98765").findViewById(R.id.paperStatusCommentV)).getText().toString());
		assertEquals(seriesName, ((TextView) row(list, "沪A98765").findViewById(R.id.brandNameV)).getText().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aReviewedCarIsEditedAndItsReminderSwitched() throws Exception {
		Activity list = carList();
		server("admin/car-owner-review?id=2&status=VALID", null);
		tapRow(list, "沪B67890", R.id.carEditLayout);
		Activity detail = AppHost.follow(AppHost.waitStarted(0));
		AppHost.run(3000, () -> texts(detail).contains("认证成功"));
		CompoundButton remind = (CompoundButton) AppHost.find(detail, "breakRuleSB");
		assertFalse(remind.isChecked());
		remind.performClick();
		AppHost.run(2000);
		assertEquals("违章提醒已开启", toast());
		assertEquals("OPEN", server("user/car-owner?id=2", null).optString("peccancyStatus"));
		AppHost.png(detail, new File("target/pics/mycar-detail.png"));

		city(detail, "上海 闵行区");
		AppHost.tap(detail, "right_tv");
		AppHost.run(2000, () -> detail.isFinishing());
		assertEquals("提交成功，请等待认证", toast());
		JSONObject car = server("user/car-owner?id=2", null);
		assertEquals("UPLOAD", car.optString("paperStatus"));
		assertEquals("闵行区", car.optJSONObject("region").optString("name"));
		AppHost.current();
		AppHost.run(2000);
		assertEquals("认证中", ((TextView) row(list, "沪B67890").findViewById(R.id.paperStatusCommentV)).getText().toString());
	}

	@Test
	public void addingFromAWebPageReturnsPlateAndIdToThePage() throws Exception {
		Activity my = myInfo("13800000000", "123456");
		WebBridgeActivity web = (WebBridgeActivity) open(my, "checkCarFreeLayout");
		BridgeWebView wv = (BridgeWebView) web.findViewById(R.id.webView1);
		String call = new JSONObject().put("method", "YC_GotoAddCar")
				.put("data", new JSONObject().put("seriesId", "201").put("seriesName", "青松 C1").toString()).toString();
		String msg = new JSONObject().put("handlerName", "JsToAppHandler").put("data", call).toString();
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "yy://message/" + URLEncoder.encode(msg, "UTF-8"));
		Intent request = AppHost.waitStarted(1000);
		Activity detail = AppHost.follow(request);
		assertEquals("青松 C1", ((TextView) AppHost.find(detail, "cxNameTV")).getText().toString());
		((TextView) AppHost.find(detail, "car_no")).setText("A55555");
		city(detail, "上海 浦东新区");
		photo(detail, "xingShiZhengIV");
		AppHost.tap(detail, "right_tv");
		AppHost.run(2000, () -> detail.isFinishing());
		back(detail, web, request);
		String page = shadowOf(wv).getLastLoadedUrl();
		System.out.println("PAGE " + page);
		assertTrue(page, page.contains("AddCarSuccess") && page.contains("沪A55555") && page.contains("7"));
	}
}
