/*
 * Robolectric tests that drive the home tab shown inside MainTabActivity, against a server AppHost
 * starts before each test. Each test opens MainTabActivity through open, which keeps both the main
 * activity and its tab child. opened taps a view by id, then follows the chain of screens the tap
 * starts, and returns one string of class names and chosen extras for the assertions to compare.
 * ShadowPageWebView is installed for the whole class by the Config annotation; it records the last
 * non-javascript URL and the headers given to a WebView, and web() reads that record back for a
 * screen.
 */
package cn.norvotor.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.norvotor.AppHost;
import cn.norvotor.MainTabActivity;
import cn.norvotor.R;
import cn.norvotor.T2.index.basePriceQueryCar.utils.T2DataContainer;
import cn.norvotor.utils.Config;

import com.core.utils.UserInfo;
import com.utils.imageSwitcher.GuideGallery;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** The home tab (IndexActivity inside MainTabActivity) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = IndexActivityTest.ShadowPageWebView.class)
public class IndexActivityTest {

	/**
	 * Set by open. index is the home tab's child activity; both opened and the tests act on it.
	 */
	MainTabActivity main;
	Activity index;

	@Before
	public void setUp() {
		// The host is reset before the server starts, so each test begins from cleared host state.
		// selectedMaps is a static map, so it outlives a single test in the same process and has
		// to be cleared here.
		AppHost.reset();
		AppHost.startServer();
		T2DataContainer.selectedMaps.clear();
	}

	void open(Intent intent) {
		// follow creates the activity the intent names, and tabChild gives the activity shown in
		// its current tab.
		main = (MainTabActivity) AppHost.follow(intent);
		index = AppHost.tabChild(main);
	}

	/** What a tap opens: each screen started, built as Android would, with its page address, type or queue; then what those start. */
	String opened(String id) {
		// The tap is followed by rounds of draining started intents. Each intent is recorded, then
		// followed and finished at once, so any screen it starts appears in the next round; the
		// loop stops at the first empty round. For example, btnT1 gives
		// "T2BasePriceQueryCarActivity type=1 T2ChooseCarActivity": round one records the
		// base-price screen with type=1, following it starts T2ChooseCarActivity for round two,
		// and round three is empty.
		AppHost.tap(index, id);
		String out = "";
		for (List<Intent> started = started(); !started.isEmpty(); started = started()) {
			for (Intent i : started) {
				String cls = i.getComponent().getClassName();
				// Keeps the simple class name after the last dot; a name without a dot gives
				// lastIndexOf -1, so substring(0) keeps it whole.
				out += " " + cls.substring(cls.lastIndexOf('.') + 1);
				// Only these three extras are reported, always in this order whatever order they
				// were put in, and they are URL-decoded so encoded Chinese names compare as
				// readable text.
				for (String k : new String[] { "site", "type", "queueName" })
					if (i.hasExtra(k)) out += " " + k + "=" + URLDecoder.decode(i.getStringExtra(k));
				AppHost.follow(i).finish();
			}
		}
		AppHost.current();
		// trim drops the space placed before the first entry; a tap that starts nothing gives "".
		return out.trim();
	}

	/** The screens started since the last look, in start order (the host gives the latest first). */
	static List<Intent> started() {
		List<Intent> started = new ArrayList<Intent>();
		// waitStarted(0) is polled until it returns null. Inserting at index 0 reverses the host's
		// latest-first order: if the host yields B and then A, the list becomes [A, B].
		for (Intent i; (i = AppHost.waitStarted(0)) != null;) started.add(0, i);
		return started;
	}

	/** Keeps the last page (not a javascript: message of the bridge) a WebView was asked to load, and its headers. */
	@Implements(WebView.class)
	public static class ShadowPageWebView extends ShadowWebView {
		/**
		 * The URL and a copy of the headers from the last loadUrl call that was not a javascript:
		 * URL; both stay null until such a call.
		 */
		String page;
		Map<String, String> headers;

		@Implementation
		protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
			// javascript: URLs are skipped so bridge messages do not overwrite the page record.
			// The headers are copied into a new map, so later changes to the caller's map do not
			// alter what was recorded.
			if (!url.startsWith("javascript:")) {
				page = url;
				headers = additionalHttpHeaders == null ? null : new HashMap<String, String>(additionalHttpHeaders);
			}
			// The call still goes through to ShadowWebView, so its own record of loaded URLs
			// (getLastLoadedUrl) keeps seeing every URL, javascript ones included.
			super.loadUrl(url, additionalHttpHeaders);
		}
	}

	static ShadowPageWebView web(Activity a) {
		// The cast holds only because the class-level Config installs ShadowPageWebView for
		// WebView. The activity must contain webView1.
		return (ShadowPageWebView) Shadow.extract(a.findViewById(R.id.webView1));
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void theAdvertsFillTheGalleryAndATapOpensTheAdvertsPage() {
		open(new Intent(AppHost.app(), MainTabActivity.class));
		final GuideGallery gallery = (GuideGallery) index.findViewById(R.id.image_wall_gallery);
		// Waits up to 3000 ms until the gallery holds three adverts.
		AppHost.run(3000, () -> gallery.getCount() == 3);
		// The default image is hidden once the adverts have arrived.
		assertEquals(View.GONE, index.findViewById(R.id.advDefaultImg).getVisibility());
		assertEquals(Arrays.asList("春季保养节", "新车到店", "二手车免费评估"), gallery.getAdNameList());
		// One more second lets the advert images load before the screenshot is written.
		AppHost.run(1000);
		AppHost.png(main, new File("target/screens/IndexActivity.png"));

		// the banner has moved on to the second advert, and the user taps it
		gallery.setSelection(1);
		// Position 1 and id 1 select the second advert, "新车到店", whose page is URLH5 +
		// ya/activity/new-car in the screen that is started.
		gallery.performItemClick(gallery.getSelectedView(), 1, 1);
		assertEquals(Config.URLH5 + "ya/activity/new-car", web(AppHost.follow(AppHost.waitStarted(0))).page);
	}

	@Test
	public void theHomePageLoadsWithTheUsersTokenAndReloadsAfterALoadError() {
		// a user logged in by the start screen from the stored credentials
		AppHost.app().getSharedPreferences(Config.packageName + ".main_preferences", Context.MODE_PRIVATE).edit()
				.putString("isFirstRun", "false").putString("tel", "13800000000").putString("pwd", "123456").commit();
		AppHost.launch();
		// Waits up to 6000 ms for the screen that launch starts and opens it as main.
		open(AppHost.waitStarted(6000));
		assertEquals("1", UserInfo.uid);
		assertEquals(Config.URLH5 + "ya/site/home2", web(index).page);
		// The page request carries both the user's token and the API token as headers.
		assertEquals(UserInfo.T2_token, web(index).headers.get("USER-ACCESS-TOKEN"));
		assertEquals(Config.API_ACCESS_TOKEN, web(index).headers.get("API-ACCESS-TOKEN"));
		WebView wv = (WebView) index.findViewById(R.id.webView1);
		// With a logged-in user btnT2 opens the chat directly; logged out it opens LoginActivity,
		// as the third test shows.
		assertEquals("ChatActivity queueName=有问必答", opened("btnT2"));

		// a failed load shows the no-network panel (an unsupported-scheme error does not); its button reloads
		WebViewClient client = shadowOf(wv).getWebViewClient();
		client.onReceivedError(wv, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "net::ERR_UNKNOWN_URL_SCHEME", "weixin://pay");
		assertFalse(AppHost.texts(main).contains("网络不给力，页面加载失败"));
		// A host-lookup error followed by the page finishing is what makes the panel show.
		client.onReceivedError(wv, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", Config.URLH5 + "ya/site/home2");
		client.onPageFinished(wv, Config.URLH5 + "ya/site/home2");
		assertTrue(AppHost.texts(main).contains("网络不给力，页面加载失败"));
		// The panel's button reloads the WebView exactly once.
		AppHost.tap(main, "noNeImgBtn");
		assertEquals(1, shadowOf(wv).getReloadInvocations());
		// A new load that starts and finishes hides the panel again.
		client.onPageStarted(wv, Config.URLH5 + "ya/site/home2", null);
		client.onPageFinished(wv, Config.URLH5 + "ya/site/home2");
		assertFalse(AppHost.texts(main).contains("网络不给力，页面加载失败"));
	}

	@Test
	public void eachShortcutOpensItsScreenAndBackSendsTheAppToTheBackground() {
		open(new Intent(AppHost.app(), MainTabActivity.class));
		// Each shortcut's chain of screens as opened reports it; btnT3 ends at LoginActivity
		// because no user is logged in here.
		assertEquals("T2BasePriceQueryCarActivity type=1 T2ChooseCarActivity", opened("btnT1"));
		assertEquals("LoginActivity", opened("btnT2")); // questions need a login
		assertEquals("T2ChooseCar4FepairUpkeepActivity type=2 LoginActivity", opened("btnT3"));
		assertEquals("WebBridgeActivity site=ya/common?name=特惠车列表页", opened("btnT4"));
		assertEquals("WebBridgeActivity site=ya/common?name=天天乐APP版", opened("btnB1"));
		assertEquals("WebBridgeActivity site=ya/common?name=二手车评估", opened("btnB2"));
		assertEquals("WebBridgeActivity site=ya/common?name=出险助手", opened("btnB3"));
		assertEquals("AroundActivity", opened("around"));
		assertEquals("WebBridgeActivity site=" + Config.ip + "?app_act=cxzs/do_index type=getOutOfDangerAidIntent", opened("getOutOfDangerAid"));
		assertEquals("UsedCarChooseActivity", opened("usedCarChoose"));
		assertEquals("WebBridgeActivity site=" + Config.ip + "?app_act=usedCar/pg", opened("usedCarAssess"));
		assertEquals("ChatActivity queueName=首页", opened("chatServiceLayout"));

		// the 0-wait page opens without its header, as the caller asks
		AppHost.tap(index, "activity_bt");
		Activity zeroWait = AppHost.follow(AppHost.waitStarted(0));
		assertEquals(Config.ip + "?app_act=mobile/test_zero_wait", web(zeroWait).page);
		assertEquals(View.GONE, zeroWait.findViewById(R.id.headerItem).getVisibility());
		zeroWait.finish();

		// Reference equality: after every screen is finished, MainTabActivity is on top again with
		// the very same home tab child.
		assertTrue(index == AppHost.tabChild((MainTabActivity) AppHost.current()));
		// The back key is consumed (onKeyDown returns true) and moves the task to the back without
		// finishing the home tab.
		assertTrue(index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(main).isTaskMovedToBack());
		assertFalse(index.isFinishing());
	}
}
