package cn.norvotor.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import cn.norvotor.AppHost;
import cn.norvotor.T2.index.basePriceQueryCar.utils.T2DataContainer;
import cn.norvotor.myInfo.LoginActivity;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** WebViewNative's YC_* methods (second half) as a page in WebBridgeActivity calls them. */
@RunWith(RobolectricTestRunner.class)
public class WebViewNativeAppTest {

	WebBridgeActivity page;
	/**
	 * Id of the latest call; reply() accepts only a message answering this id.
	 */
	String callbackId;
	/**
	 * JUnit builds a new test object for each test, so ids restart at cb_1 in every test.
	 */
	int calls;

	@Before
	public void setUp() {
		AppHost.reset();
		AppHost.startServer();
		// Reached through the class rather than a test object, so it is cleared here to drop
		// choices left by an earlier test.
		T2DataContainer.selectedMaps.clear();
		Intent intent = new Intent(AppHost.app(), WebBridgeActivity.class);
		CommonUtils.putExtra(intent, "site", "ya/test");
		page = (WebBridgeActivity) AppHost.follow(intent);
		// After a short run for the page to load, started() empties the queue, so each test sees
		// only the screens its own calls start.
		AppHost.run(500);
		started();
	}

	/** The page calls method with data (a JSON value) through the bridge; returns the app's reply, null if none came yet. */
	JSONObject call(String method, Object data) throws Exception {
		callbackId = "cb_" + (++calls);
		// Here the inner {method, data} stays a JSON object inside the message instead of being
		// turned into a string.
		JSONObject message = new JSONObject().put("handlerName", "JsToAppHandler").put("callbackId", callbackId)
				.put("data", new JSONObject().put("method", method).put("data", data));
		shadowOf(page.mWebView).getWebViewClient().shouldOverrideUrlLoading(page.mWebView,
				"yy://message/" + URLEncoder.encode(message.toString(), "UTF-8"));
		// Returns at once: a reply that is not sent during the call gives null, and the caller
		// reads it later through reply().
		return reply();
	}

	/** The reply to the last call if it is the last thing sent to the page: {responseData, responseCode}. */
	JSONObject reply() throws Exception {
		String url = shadowOf(page.mWebView).getLastLoadedUrl();
		String prefix = "javascript:WebViewJavascriptBridge._handleMessageFromNative(";
		// If the last loaded URL is not a bridge message, no reply has come yet.
		if (url == null || !url.startsWith(prefix)) return null;
		JSONObject m = new JSONObject(url.substring(prefix.length(), url.length() - 1));
		// A bridge message for another id, such as an event, also counts as no reply.
		return callbackId.equals(m.optString("responseId")) ? new JSONObject(m.getString("responseData")) : null;
	}

	/** The class names of the activities started since the last look, in the order started. */
	static List<String> started() {
		List<String> out = new ArrayList<String>();
		// Robolectric hands back the latest start first, so inserting each at the front restores
		// the order in which they started.
		for (Intent i; (i = shadowOf(AppHost.app()).getNextStartedActivity()) != null; ) {
			// Keeps only the simple class name and appends the sorted extras, e.g.
			// T2MyCarDetailActivity[pagetype=add].
			out.add(0, i.getComponent().getShortClassName().replaceAll(".*\\.", "") + extras(i));
		}
		return out;
	}

	static String extras(Intent i) {
		// An intent without extras gives an empty string, so the bare class name is shown.
		if (i.getExtras() == null) return "";
		List<String> kv = new ArrayList<String>();
		for (String k : i.getExtras().keySet()) kv.add(k + "=" + i.getExtras().get(k));
		// Sorted so the text does not depend on Bundle key order; it prints as [from=indexh5,
		// type=1] style.
		Collections.sort(kv);
		return kv.toString();
	}

	/** Logs 13800000000 in on the login screen, as a user would. */
	static void logIn() {
		final Activity login = AppHost.follow(new Intent(AppHost.app(), LoginActivity.class));
		AppHost.tap(login, "topRadioButton2"); // 账号登录
		((EditText) AppHost.find(login, "phoneNo_et")).setText("13800000000");
		((EditText) AppHost.find(login, "password_et")).setText("123456");
		AppHost.tap(login, "login_tv");
		// Waits up to 5000 ms for the login screen to finish.
		assertTrue(AppHost.run(5000, () -> login.isFinishing()));
		AppHost.current();
		// Empties the queue of starts, so the table check that follows sees only the screens its
		// own calls open.
		started();
	}

	/** What the activity started for a result hands back, delivered to the page as Android would. */
	void result(IntentForResult request, Activity child) {
		shadowOf(page).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	@Test
	public void openAppWindowOpensEachScreenByNameLoggedInScreensAfterLogin() throws Exception {
		String[] table = { // name (* needs login) = the screens it starts
				"SeekCars=T2BasePriceQueryCarActivity[type=1], T2ChooseCarActivity", "BrandSeekCars=T2ChooseCarActivity",
				"Maintenance=T2ChooseCar4FepairUpkeepActivity[type=2]", "ServiceNet=T2DealerListActivity",
				"AboutMe=AboutUsActivity", "LoginPage=LoginActivity", "RegisterPage=FindPasswordOrRegisterActivity[type=1]",
				"*myTicketList=MyTicketActivity", "*myCarList=T2MyCarListActivity", "*trafficViolationList=ViolationQueryActivity",
				"*changePassword=PasswordUpdateActivity", "*MessageTabBarController=MessageActivity",
				"*AddMyCar=T2MyCarDetailActivity[pagetype=add]", "*MyInformation=MyInfoActivity",
				"*norvotorMessage=MessageActivityYuncar", "*ConversationListController=MessageActivityChat", "NoSuchWindow=" };
		// The table runs twice: logged out, each row marked * starts only LoginActivity; logged
		// in, it starts its own screens.
		for (boolean loggedIn : new boolean[] { false, true }) {
			if (loggedIn) logIn();
			for (String row : table) {
				// The name lies between the optional * and '=', e.g.
				// "*myCarList=T2MyCarListActivity" gives myCarList.
				String name = row.substring(row.startsWith("*") ? 1 : 0, row.indexOf('='));
				// Every name, including an unknown one, is answered 200; NoSuchWindow simply
				// starts no screen.
				assertEquals(name, 200, call("YC_OpenAppWindow", new JSONObject().put("name", name)).getInt("responseCode"));
				String screens = row.startsWith("*") && !loggedIn ? "LoginActivity" : row.substring(row.indexOf('=') + 1);
				assertEquals(name, screens, String.join(", ", started()));
			}
		}
	}

	@Test
	public void openSeriesHandsTheChosenSeriesToThePage() throws Exception {
		// No reply is sent at once; the answer waits until the chooser closes.
		assertNull(call("YC_OpenSeries", ""));
		IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(WebBridgeActivity.YC_OpenSeries, request.requestCode);
		// The chooser is started with fromH5=1 and type=3.
		assertEquals("T2ChooseCarActivity[fromH5=1, type=3]", started().get(0));
		Activity chooser = AppHost.follow(request.intent);
		final ListView brands = (ListView) AppHost.find(chooser, "brandListView");
		final ListView series = (ListView) AppHost.find(chooser, "seriesListView");
		// Waits for four brands, clicks the one at position 1, then waits for its two series and
		// clicks the one at position 1.
		assertTrue(AppHost.run(5000, () -> brands.getCount() == 4));
		brands.performItemClick(null, 1, 1); // 青松汽车
		assertTrue(AppHost.run(5000, () -> series.getCount() == 2));
		series.performItemClick(null, 1, 1);
		// Clicking a series closes the chooser at once, with no confirm step.
		assertTrue(chooser.isFinishing());
		result(request, chooser);
		JSONObject chosen = reply().getJSONObject("responseData");
		// The reply carries the series id, name and price range of the chosen series.
		assertEquals("202 青松 X7 18.99-26.49万", chosen.getString("seriesId") + " " + chosen.getString("seriesName") + " " + chosen.getString("price"));
	}

	@Test
	public void gotoServiceNetOpensTheDealersOfTheTicket() throws Exception {
		// The coupon filter in relaxed JSON: its services, dealer ids and series ids.
		JSONObject filter = new JSONObject("{couponServices:[{name:'MAINTAIN'}],couponDealerIds:[1,2,6],couponSeriesIds:[101,102]}");
		assertEquals(200, call("YC_GotoServiceNet", filter).getInt("responseCode"));
		Intent next = shadowOf(AppHost.app()).peekNextStartedActivity();
		// The filter is passed through as an extra, printed here as its JSON text, together with
		// from=indexh5.
		assertEquals("[T2DealerListActivity[filterFromMyTicketDetails=" + filter + ", from=indexh5]]", started().toString());
		final Activity dealers = AppHost.follow(next);
		// The dealer list loads from the server, so one expected dealer is awaited first.
		assertTrue(AppHost.run(5000, () -> AppHost.texts(dealers).contains("上海蓝鲸浦东4S店")));
		// the ticket's dealers for its service and series, not a dealer of another brand
		assertTrue(AppHost.texts(dealers).contains("上海蓝鲸青松徐汇店"));
		assertTrue(!AppHost.texts(dealers).contains("上海青松闵行4S店"));
	}

	@Test
	public void ticketDetailShowsTheTicket() throws Exception {
		logIn();
		// Opens the details of ticket 1 for the logged-in user.
		assertEquals(200, call("YC_TicketDetail", new JSONObject().put("id", "1")).getInt("responseCode"));
		Intent next = shadowOf(AppHost.app()).peekNextStartedActivity();
		assertEquals("[MyTicketDetailsActivity[id=1]]", started().toString());
		final Activity details = AppHost.follow(next);
		// The details load from the server, so both the ticket's name and its code are awaited.
		assertTrue(AppHost.run(5000, () -> AppHost.texts(details).containsAll(Arrays.asList("100元保养代金券", "NV100M0001"))));
	}

	@Test
	public void getLocationWithoutAFixAsksToTurnItOnWithOneGivesIt() throws Exception {
		JSONObject r = call("YC_GetLocation", "");
		// With no last known position the answer is 422, with a message about location services in
		// the first item of an array.
		assertEquals(422, r.getInt("responseCode"));
		assertTrue(r.getJSONArray("responseData").getJSONObject(0).getString("message").contains("定位服务"));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.23);
		fix.setLongitude(121.47);
		// Gives the GPS provider a last known fix, which the second call reports as strings.
		shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(fix.getProvider(), fix);
		r = call("YC_GetLocation", "");
		assertEquals("{\"longitude\":\"121.47\",\"latitude\":\"31.23\"}", r.getJSONObject("responseData").toString());
	}

	@Test
	public void gotoMapListsThePlaceWithItsDistanceOnce() throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.23);
		fix.setLongitude(121.47);
		shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(fix.getProvider(), fix);
		// Name and address are sent URL-encoded, and the map screen must show them decoded.
		JSONObject place = new JSONObject().put("name", URLEncoder.encode("诺沃车服中心", "UTF-8"))
				.put("addr", URLEncoder.encode("上海市浦东新区世纪大道1号", "UTF-8")).put("longitude", "121.52").put("latitude", "31.23");
		assertEquals(200, call("YC_GotoMap", place).getInt("responseCode"));
		Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals("诺沃车服中心", CommonUtils.getExtra(next, "titleIn"));
		final Activity map = AppHost.follow(next);
		List<String> texts = AppHost.texts(map);
		assertTrue(texts.toString(), texts.contains("诺沃车服中心") && texts.toString().contains("上海市浦东新区世纪大道1号"));
		assertTrue(texts.toString(), texts.contains("距离 4.8KM")); // 0.05 degrees of longitude east at 31.23 N
		// while the map is shown a second call is refused
		assertEquals(400, call("YC_GotoMap", place).getInt("responseCode"));
	}

	@Test
	public void chooseImagesFromTheAlbumThenUploadThem() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		// Three pictures in public Pictures; c.png exists only so that a third pick can be
		// refused.
		File a = picture(pictures, "a.png"), b = picture(pictures, "b.png");
		picture(pictures, "c.png");

		// sourceType lists the album first, yet the menu puts the camera first.
		assertNull(call("YC_ChooseImage", new JSONObject("{count:'2',sourceType:['album','camera']}")));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "拍照", "从相册中选取" }, shadowOf(menu).getItems());
		shadowOf(menu).clickOnItem(1);
		IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(ImageUtils.REQUEST_PHOTO_CODE, request.requestCode);
		started();
		Activity picker = AppHost.follow(request.intent);
		// The picker's parts are found by position: its list is the second child of the content
		// root and its done button the fourth.
		ViewGroup content = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		ListView list = (ListView) content.getChildAt(1);
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 2, 2); // a third one is over the count the page asked for
		content.getChildAt(3).performClick(); // 完成
		result(request, picker);
		JSONArray chosen = reply().getJSONArray("responseData");
		assertEquals(new JSONArray().put("http://localresource" + b).put("http://localresource" + a).toString(), chosen.toString());
		AppHost.current();

		assertNull(call("YC_UploadImage", chosen));
		// The upload is answered later, so its reply is awaited.
		assertTrue(AppHost.run(5000, () -> reply() != null));
		JSONArray uploaded = reply().getJSONArray("responseData");
		assertEquals(2, uploaded.length());
		try (InputStream in = new URL(uploaded.getJSONObject(0).getString("link")).openStream()) { // the server holds b.png
			// Reading both sides as ISO-8859-1 maps each byte to one char, so the comparison is
			// byte for byte.
			assertEquals(new String(Files.readAllBytes(b.toPath()), "ISO-8859-1"), new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next());
		}
	}

	@Test
	public void chooseImageWithTheCameraGivesThePhoto() throws Exception {
		assertNull(call("YC_ChooseImage", new JSONObject("{count:'1',sourceType:['camera']}")));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "拍照" }, shadowOf(menu).getItems());
		shadowOf(menu).clickOnItem(0);
		IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(ImageUtils.REQUEST_CAMERA_CODE, request.requestCode);
		// The camera is started with the system capture action and an output location in
		// EXTRA_OUTPUT.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		// the camera writes the photo where the intent says and answers OK
		File photo = new File(((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		picture(photo.getParentFile(), photo.getName());
		// No result intent is given: the app must find the photo at the EXTRA_OUTPUT path.
		shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals(new JSONArray().put("http://localresource" + photo).toString(), reply().getJSONArray("responseData").toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPhotoTaggedToBeTurnedIsTurnedAtFullSize() throws Exception {
		assertNull(call("YC_ChooseImage", new JSONObject("{count:'1',sourceType:['camera']}")));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
		// the camera: a 1600x1200 photo of a phone held upright, tagged to be turned 90 degrees
		File photo = new File(((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// The photo is 1600 wide and 1200 high before it is turned.
			Bitmap.createBitmap(1600, 1200, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(photo.getPath());
		// The tag asks for a 90 degree turn, which the app must apply to the image itself.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, null);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		// Strips the localresource prefix to open the file the reply names.
		try (InputStream in = new java.io.FileInputStream(reply().getJSONArray("responseData").getString(0).substring(Config.localresource.length()))) {
			BitmapFactory.decodeStream(in, null, size);
		}
		// Turned by 90 degrees and not scaled down, width and height swap: 1600x1200 becomes
		// 1200x1600.
		assertEquals("1200x1600", size.outWidth + "x" + size.outHeight);
	}

	static File picture(File dir, String name) throws Exception {
		File f = new File(dir, name);
		// Each file's content includes its name, so every picture's bytes differ, which the upload
		// check relies on.
		Files.write(f.toPath(), ("\u0089PNG stand-in picture " + name).getBytes("UTF-8"));
		return f;
	}

	@Test
	public void unreadCountAndDeviceId() throws Exception {
		assertEquals(0, call("YC_GetUnreadmsg", "").getJSONObject("responseData").getInt("count")); // the chat stand-in has none
		// YC_IMEI and YC_IDFA both answer the same id under the key IMEI.
		String imei = call("YC_IMEI", "").getJSONObject("responseData").getString("IMEI");
		assertTrue(imei.length() > 0);
		assertEquals(imei, call("YC_IDFA", "").getJSONObject("responseData").getString("IMEI"));
		assertEquals(imei, new CommonUtils(page, null).fetchDevId()); // the id the app sends the server as deviceno
	}

	@Test
	public void removeAllCacheEmptiesTheCacheFolders() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with its storage in
		// One file in a subfolder of the internal cache and one in the external cache, 4096 bytes
		// each; the call must delete both.
		File inner = new File(page.getCacheDir(), "volley/x.bin"), outer = new File(page.getExternalCacheDir(), "y.bin");
		inner.getParentFile().mkdirs();
		Files.write(inner.toPath(), new byte[4096]);
		Files.write(outer.toPath(), new byte[4096]);
		// The success text comes back under the key url.
		assertEquals("清除缓存成功", call("YC_RemoveAllCache", "").getJSONObject("responseData").getString("url"));
		assertTrue(!inner.exists());
		assertTrue(!outer.exists());
	}
}
