/*
 * Drives the app's start-up path and its no-signal screen under Robolectric, checking each move by
 * the class name of the intent the app starts next. Every test begins from AppHost's reset state
 * with its server running, then launches or follows intents into activities and taps views by
 * their id names. The first test walks splash, guide and main tabs, then launches again with the
 * state it left. The second switches tabs, presses back from a tab's child and reads the intents
 * behind two tab specs without starting them. The third fails a Volley request on a port where
 * nothing listens, so the app's error listener sends the screen to no-signal, whose retry brings
 * it back.
 */
package cn.norvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import cn.norvotor.T2.dealer.T2DealerListActivity;
import cn.norvotor.activity.NoSignalActivity;
import cn.norvotor.index.IndexActivity;
import cn.norvotor.index.around.AroundActivity;
import cn.norvotor.myInfo.MyInfoIndexActivity;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.web.WebBridgeShopActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volleyUtils.VolleyUtils1;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/** The start (guide, main tabs) and the no-signal screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Runs before each test; the first test expects a first run, so no preference or static state
	 * from an earlier test may carry over.
	 */
	@Before
	public void setUp() {
		AppHost.reset();
		AppHost.startServer();
	}

	/**
	 * Asserts first, so a screen that never started fails with "nothing was started" instead of a
	 * NullPointerException from getComponent.
	 */
	static String cls(Intent i) {
		assertNotNull("nothing was started", i);
		return i.getComponent().getClassName();
	}

	@Test
	public void firstRunShowsTheGuideThenTheMainTabs() {
		assertTrue(AppHost.launch() instanceof SplashActivity);
		// Waits up to 6000 for the splash to start its next screen, longer than the 3 s timer the
		// splash test relies on.
		Intent next = AppHost.waitStarted(6000);
		assertEquals(MyGuideViewActivity.class.getName(), cls(next));
		Activity guide = AppHost.follow(next);
		AppHost.tap(guide, "guideEnterBtn");
		// The guide finishes itself as it starts the main tabs, so waitStarted(0) only reads an
		// intent that was already started.
		assertTrue(guide.isFinishing());
		next = AppHost.waitStarted(0);
		assertEquals(MainTabActivity.class.getName(), cls(next));
		Activity main = AppHost.follow(next);
		assertTrue(main instanceof MainTabActivity);
		// mTabHost and btn0 are static fields of MainTabActivity, so the check reads class state,
		// not the followed instance.
		assertEquals(0, MainTabActivity.mTabHost.getCurrentTab());
		assertTrue(MainTabActivity.btn0.isChecked());
		assertTrue(AppHost.tabChild((MainTabActivity) main) instanceof IndexActivity);

		// the guide is shown once: the next start goes straight to the main tabs
		AppHost.launch();
		assertEquals(MainTabActivity.class.getName(), cls(AppHost.waitStarted(6000)));
	}

	@Test
	public void aTabButtonSwitchesTabsAndBackReturnsToTab0() {
		MainTabActivity main = (MainTabActivity) AppHost.follow(new Intent(AppHost.app(), MainTabActivity.class));
		// Gives the main tabs time to build tab 0's child before tabChild reads it.
		AppHost.run(1000);
		Activity index = AppHost.tabChild(main);
		assertTrue(index instanceof IndexActivity);

		AppHost.tap(main, "mainTabBtn3");
		assertEquals(3, MainTabActivity.mTabHost.getCurrentTab());
		Activity my = AppHost.tabChild(main);
		assertTrue(my instanceof MyInfoIndexActivity);
		// The tab child's parent is the MainTabActivity, which is what lets its back press switch
		// the shared tab host.
		assertSame(main, my.getParent());

		// Back from a tab child does not finish it: it switches to tab 0, and the same
		// IndexActivity instance comes back.
		my.onBackPressed();
		assertEquals(0, MainTabActivity.mTabHost.getCurrentTab());
		assertTrue(MainTabActivity.btn0.isChecked());
		assertSame(index, AppHost.tabChild(main));

		// the dealers and shop tabs say "from/type index", so their back returns to tab 0 too
		ShadowTabHost tabs = (ShadowTabHost) Shadow.extract(main.getTabHost());
		// content() reads the intent a tab spec would start, so the extras can be checked without
		// opening the tab.
		Intent dealer = content(tabs.getSpecByTag("dealer"));
		assertEquals(T2DealerListActivity.class.getName(), cls(dealer));
		assertEquals("index", CommonUtils.getExtra(dealer, "from"));
		Intent shop = content(tabs.getSpecByTag("shop"));
		assertEquals(WebBridgeShopActivity.class.getName(), cls(shop));
		assertEquals("index", CommonUtils.getExtra(shop, "type"));
	}

	/**
	 * The shadow of a TabSpec holds the content intent given to setContent; a spec whose content
	 * is not an intent gives nothing to check here.
	 */
	static Intent content(TabHost.TabSpec spec) {
		return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
	}

	@Test
	public void aNetworkErrorSendsTheScreenToNoSignalAndRetryReturns() throws Exception {
		AroundActivity around = (AroundActivity) AppHost.follow(new Intent(AppHost.app(), AroundActivity.class));
		// Binding to port 0 lets the system choose a free port; closing it at once leaves a port
		// where no server listens, so the request fails at connect.
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		// a request of this screen that finds no server, answered by the app's error listener
		StringRequest request = new StringRequest(Request.Method.GET, "http://127.0.0.1:" + port + "/v1/open/app-version",
				new Response.Listener<String>() {
					public void onResponse(String response) {
					}
				}, new VolleyUtils1(around.comUtils, null).errorListener);
		// Without this, Volley could answer the request from its cache and the error path would
		// never run.
		request.setShouldCache(false);
		VolleyUtils1.getInstance().add(request);

		// The screen reaches no-signal only after the connect error reaches the listener, so this
		// waits far longer than the other steps.
		Intent next = AppHost.waitStarted(10000);
		assertEquals(NoSignalActivity.class.getName(), cls(next));
		// The failing screen finishes itself as it starts NoSignalActivity.
		assertTrue(around.isFinishing());
		Activity noSignal = AppHost.follow(next);

		// Retry finishes no-signal and starts a new AroundActivity, which is then built to check
		// it comes up.
		AppHost.tap(noSignal, "noSignalRetryBtn");
		assertTrue(noSignal.isFinishing());
		next = AppHost.waitStarted(0);
		assertEquals(AroundActivity.class.getName(), cls(next));
		assertTrue(AppHost.follow(next) instanceof AroundActivity);
	}
}
