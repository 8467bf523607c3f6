/*
 * Tests the 我的 tab inside the main tab host, first logged out and then after a login made from the
 * tab itself. opened taps an entry and reduces the intent it started to a class name or a web
 * address, so tables of ids and expected destinations are checked in loops. The last two tests
 * talk to the old form API with a hongDian request built in askUnreadAnswers. They read the
 * unread-answer count before and after the app resets it, and check that two requests sent
 * together each get their own reply.
 */
package cn.norvotor.myInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.norvotor.AppHost;
import cn.norvotor.MainTabActivity;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Config;
import cn.norvotor.utils.httpclient.HttpClientUtils;
import cn.norvotor.web.WebBridgeActivity;

import com.core.utils.UserInfo;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The "我的" tab (MyInfoIndexActivity inside MainTabActivity) and the old form API's red-dot reset. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyInfoIndexActivityTest {

	/**
	 * Entries that need a login: with no user, each must open LoginActivity instead of its own
	 * screen.
	 */
	static final String[] GATED = { "topV", "my_info", "password_update", "messageTV", "rightLayout", "my_ask",
			"my_ticket", "checkCarFreeLayout", "myCarsV", "violation_query", "itemLayout", "pointLogLayout",
			"sign4pointLayout", "orderShopLayout", "orderBuyCar", "orderMagCar", "usedCarLayout", "friendsHelpLayout" };

	/**
	 * main is kept to check that logIn and the login screen's back button return to this same tab
	 * host.
	 */
	MainTabActivity main;
	Activity my;

	@Before
	public void setUp() {
		AppHost.reset();
		AppHost.startServer();
		main = (MainTabActivity) AppHost.follow(new Intent(AppHost.app(), MainTabActivity.class));
		AppHost.tap(main, "mainTabBtn3");
		my = AppHost.tabChild(main);
		// Waits until the server's labels for the ticket and shop entries are shown, before any
		// test reads the tab.
		AppHost.run(3000, () -> text("my_ticketTV").equals("我的票券") && text("itemTextView").equals("积分商城"));
	}

	/** The text of a view of the tab, shown or not. */
	String text(String id) {
		// The id name is resolved at run time with getIdentifier, so names need no R constant; an
		// unknown name finds no view and gives "".
		TextView v = (TextView) my.findViewById(my.getResources().getIdentifier(id, "id", my.getPackageName()));
		return v == null ? "" : v.getText().toString();
	}

	/** What a tap opens: the class name, or the address of a web page. */
	String opened(String id) {
		AppHost.tap(my, id);
		Intent i = AppHost.waitStarted(0);
		String cls = i.getComponent().getClassName();
		// Web entries all start WebBridgeActivity, so its site extra tells them apart; other
		// screens reduce to the simple class name, e.g. cn.norvotor.myInfo.LoginActivity gives
		// LoginActivity.
		return cls.equals(WebBridgeActivity.class.getName()) ? CommonUtils.getExtra(i, "site") : cls.substring(cls.lastIndexOf('.') + 1);
	}

	/** Logs in through the login screen that a tap on the head opens, and comes back to the tab. */
	void logIn() {
		// While logged out, topV opens the login screen, as the gated test checks.
		AppHost.tap(my, "topV");
		Activity login = AppHost.follow(AppHost.waitStarted(0));
		AppHost.tap(login, "topRadioButton2");
		LoginActivityTest.type(login, "phoneNo_et", "13800000000");
		LoginActivityTest.type(login, "password_et", "123456");
		LoginActivityTest.login(login);
		// Finishing the login must bring back the very same tab host, not a new one.
		assertSame(main, AppHost.current());
		// The point count comes from the server after the login, so it is waited for.
		AppHost.run(3000, () -> text("pointTV").equals("我的积分:120"));
	}

	@Test
	public void loggedOutTheTabOffersLoginAndEveryGatedEntryOpensTheLoginScreen() {
		assertEquals("立即登录速驰网", text("uidV"));
		// head_portrait is INVISIBLE, keeping its space, while the badge rightTV is GONE.
		assertEquals(View.INVISIBLE, my.findViewById(cn.norvotor.R.id.head_portrait).getVisibility());
		assertEquals(View.GONE, my.findViewById(cn.norvotor.R.id.rightTV).getVisibility());
		for (String id : GATED) {
			// The id is the assertion message, so a failure names the entry.
			assertEquals(id, "LoginActivity", opened(id));
		}
		assertEquals("AboutUsActivity", opened("about_us"));
		assertEquals("CaptureActivity", opened("code2Layout"));
		// zeroWait opens a full address built on Config.ip, unlike the relative H5 paths of the
		// logged-in entries.
		assertEquals(Config.ip + "?app_act=mobile/test_zero_wait&go=zerowait/order/list", opened("zeroWait"));
		AppHost.tap(my, "upgrade");
		// The version check answers in the background; its toast is waited for up to 3 s and then
		// asserted.
		AppHost.run(3000, () -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loggedInTheTabShowsTheUserCreditAndBadgeAndEachEntryOpensItsScreen() throws Exception {
		logIn();
		// uidV shows the phone number and the nickname on two lines.
		assertEquals("13800000000\n昵称：小诺", text("uidV"));
		assertEquals("我的积分:120", text("pointTV"));
		assertEquals("4", text("rightTV")); // the user's unread messages on the server
		// Writes an image of the main screen under target/screens for viewing; nothing asserts on
		// it.
		AppHost.png(main, new File("target/screens/my-tab-logged-in.png"));
		String[][] expected = { { "topV", "MyInfoActivity" }, { "my_info", "MyInfoActivity" },
				{ "password_update", "PasswordUpdateActivity" }, { "messageTV", "MessageActivity" },
				{ "rightLayout", "MessageActivity" }, { "my_ticket", "MyTicketActivity" },
				{ "checkCarFreeLayout", Config.URLH5 + "ya/check-car" }, { "myCarsV", "T2MyCarListActivity" },
				{ "violation_query", "ViolationQueryActivity" }, { "itemLayout", Config.URLH5 + "ya/shop" },
				{ "signin", "/?app_act=qd/qd" } };
		for (String[] e : expected) {
			assertEquals(e[0], e[1], opened(e[0]));
		}
		// These entries share one H5 page and differ only in the name query, URL-encoded as UTF-8
		// after ya/common?name=.
		String[][] common = { { "pointLogLayout", "积分日志" }, { "sign4pointLayout", "签到赚积分" },
				{ "orderShopLayout", "商城订单" }, { "orderBuyCar", "询价-订单列表" }, { "orderMagCar", "维保-订单列表" },
				{ "usedCarLayout", "二手车列表" }, { "friendsHelpLayout", "朋友帮选列表" } };
		for (String[] e : common) {
			assertEquals(e[0], "ya/common?name=" + URLEncoder.encode(e[1], "UTF-8"), opened(e[0]));
		}
	}

	@Test
	public void logoutClearsTheUserAndOpensTheLoginScreen() {
		logIn();
		AppHost.tap(my, "goOutV");
		tapDialogButton("退出");
		assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
		assertEquals("", UserInfo.uid);
		// The default x would come back if the key were removed, so this needs pwd stored as an
		// empty string.
		assertEquals("", AppHost.app().getSharedPreferences(Config.packageName + ".main_preferences", Context.MODE_PRIVATE).getString("pwd", "x"));
		// The unread badge hides again on logout.
		assertEquals(View.GONE, my.findViewById(cn.norvotor.R.id.rightTV).getVisibility());
		Activity login = AppHost.follow(AppHost.waitStarted(0));
		assertTrue(login instanceof LoginActivity);
		// Backing out of the login screen leaves the user logged out on the same tab, which shows
		// the login prompt again.
		AppHost.tap(login, "back_iv");
		assertSame(main, AppHost.current());
		assertEquals("立即登录速驰网", text("uidV"));
	}

	/**
	 * Clicks the button of the newest dialog whose text is exactly label; the other screens' tests
	 * use it too.
	 */
	static void tapDialogButton(String label) {
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT also returns views that only contain label, ignoring case, so the
		// loop keeps exact matches; each exact match gets clicked.
		root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (((TextView) v).getText().toString().equals(label)) v.performClick();
		}
		// Gives the click's handlers 300 ms to run before the caller checks toasts or screens.
		AppHost.run(300);
	}

	@Test
	public void myQuestionsResetsTheRedDotThroughTheSignedOldFormApi() {
		logIn();
		// The seeded user has 2 unread answers before the questions screen opens.
		assertEquals(2, unreadAnswers());
		assertEquals("MyQuestionActivity", opened("my_ask"));
		// Opening MyQuestionActivity sets the app's question red-dot flag to "0".
		assertEquals("0", UserInfo.isHongDianQA);
		assertEquals(0, unreadAnswers()); // the server accepted the app's signed hread=1
	}

	@Test
	public void twoOldApiRequestsSentTogetherEachGetTheirAnswer() throws Exception {
		logIn();
		List<Integer> answers = new ArrayList<Integer>();
		askUnreadAnswers(answers);
		Thread.sleep(2); // each with its own nowtime
		askUnreadAnswers(answers);
		// Both replies must arrive within 10 s; both counts are 2 because hread=0 only asks.
		AppHost.run(10000, () -> answers.size() == 2);
		assertEquals("[2, 2]", answers.toString());
	}

	/** Asks the old API for the count of unread answers to the user's questions (hread=0 only asks); the answer (-2: refused) goes into answers. */
	void askUnreadAnswers(final List<Integer> answers) {
		Properties p = new Properties();
		p.put("htype", "1");
		p.put("hread", "0");
		p.put("uid", UserInfo.uid);
		// success adds one list entry per reply, so callers count replies by the list's size.
		HttpClientUtils.post("method=hongDian", p, new CommonUtils(my), false, new HttpClientUtils.JsonResultHandler() {
			@Override
			public void success(JSONObject o) {
				// responseCode "1" carries the count in hnum; any other code is stored as -2, so a
				// refusal differs from a count of 0.
				answers.add("1".equals(o.optString("responseCode")) ? o.optInt("hnum") : -2);
			}
		});
	}

	/**
	 * Sends one request and waits up to 10 s for its reply; returns the count, or -2 when refused,
	 * and get(0) throws if no reply came.
	 */
	int unreadAnswers() {
		List<Integer> answers = new ArrayList<Integer>();
		askUnreadAnswers(answers);
		AppHost.run(10000, () -> !answers.isEmpty());
		return answers.get(0);
	}
}
