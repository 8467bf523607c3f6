/*
 * Robolectric tests of the violation query screen, opened from the my-info screen of a logged-in
 * seed user. Each test resets the host, starts its local server, opens the screen with MyCarTest's
 * helpers and then checks which cars and violation rows appear. Server changes made through
 * server(...) before or after the screen opens act as edits from another device. One test feeds
 * raw answers straight to the screen's Volley handlers to see what an answer that is not JSON does
 * to the lists. The last test uses a second seed user whose only reviewed car is sent for review
 * again, so the screen offers to add a car.
 */
package cn.norvotor.myInfo;

import static cn.norvotor.T2.myinfo.MyCarTest.myInfo;
import static cn.norvotor.T2.myinfo.MyCarTest.open;
import static cn.norvotor.T2.myinfo.MyCarTest.server;
import static cn.norvotor.T2.myinfo.MyCarTest.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import cn.norvotor.AppHost;
import cn.norvotor.T2.myinfo.T2MyCarDetailActivity;
import cn.norvotor.myInfo.utils.ViolationQueryUtils;
import cn.norvotor.utils.CommonUtils;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The violation query of the reviewed cars. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ViolationQueryTest {

	@Before
	public void setUp() {
		// Runs before every test, so any server change an earlier test made with server(...) is
		// followed by a reset before the next test starts.
		AppHost.reset();
		AppHost.startServer();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aReviewedCarShowsItsSeededViolations() {
		// Logs in as the seed user through myInfo and opens the entry named violation_query from
		// that screen; open returns the activity it reached.
		final Activity q = open(myInfo("13800000000", "123456"), "violation_query");
		assertTrue(q instanceof ViolationQueryActivity);
		// The rows are filled only after the network answer, so this waits up to 5000 ms for the
		// text of a seeded violation to appear and fails if it never does.
		assertTrue(AppHost.run(5000, () -> AppHost.texts(q).contains("机动车违反规定停放")));
		String shown = AppHost.texts(q).toString();
		// the reviewed car with the query open; 沪D24680 is reviewed but its reminder is off
		assertTrue(shown, shown.contains("沪A12345") && !shown.contains("沪D24680"));
		assertTrue(shown, shown.contains("驾驶机动车在高速公路上超过规定时速不足20%") && shown.contains("机动车违反禁止标线指示"));
		// Checks the joined text of all views rather than each view, so the place, amount and
		// month may each be part of a longer text.
		assertTrue(shown, shown.contains("沪嘉高速K12") && shown.contains("400") && shown.contains("2026-08"));
		// Writes a picture of the screen under target/pics; the NATIVE graphics mode on this test
		// is what lets the views be drawn into a real image.
		AppHost.png(q, new File("target/pics/violations.png"));
	}

	@Test
	public void aRefusedQueryLeavesNoRowsOfTheCarBefore() throws Exception {
		Activity my = myInfo("13800000000", "123456");
		// Turns the reminder on for car 5 before the screen opens, so that car joins the gallery
		// as its second entry instead of being hidden.
		server("user/car-owner-remind", new JSONObject().put("id", "5").put("remind", "1"));
		final ViolationQueryActivity q = (ViolationQueryActivity) open(my, "violation_query");
		assertTrue(AppHost.run(5000, () -> AppHost.texts(q).contains("机动车违反规定停放")));
		// car B (沪D24680) is sent for review again from another device: its query is refused
		server("user/car-owner-save", new JSONObject().put("id", "5").put("carLicense", "沪D24680").put("region", "1001")
				.put("series", "102").put("paperImage", "seed-paper-5"));
		// Confirms the gallery order before selecting: entry 0 is the car already shown and entry
		// 1 is the car now back under review.
		assertEquals("沪D24680", q.dataMapListGallery.get(1).get("carLicense"));
		((android.widget.Gallery) AppHost.find(q, "carGallery")).setSelection(1);
		assertTrue(AppHost.run(5000, () -> "爱车通过认证后才能查询违章".equals(ShadowToast.getTextOfLatestToast())));
		// The refusal text also ends up as the pull-down view's footer text.
		assertEquals("爱车通过认证后才能查询违章", q.mPullDownView.notifyDidMoreGetText());
		// The adapter holds no rows afterwards, so nothing of the first car's list remains under
		// the second car.
		assertEquals(0, q.myAdapter.getCount());
		assertTrue(!AppHost.texts(q).contains("机动车违反规定停放"));
	}

	@Test
	public void aCarWithoutBrandOrRegionIsKeptAndAnAnswerThatIsNoJsonEmptiesTheLists() throws Exception {
		final ViolationQueryActivity q = (ViolationQueryActivity) open(myInfo("13800000000", "123456"), "violation_query");
		assertTrue(AppHost.run(5000, () -> AppHost.texts(q).contains("机动车违反规定停放")));
		// A second utils object bound to the same activity lets the test hand answers to the
		// screen's handlers directly, with no network in between.
		ViolationQueryUtils utils = new ViolationQueryUtils(new CommonUtils(q), q);
		// An HTML page is not JSON; the handler must still empty the adapter rather than keep the
		// rows loaded before.
		utils.jsonHandlerByVolley4ViolationQuery.onResponse("<html>");
		assertEquals(0, q.myAdapter.getCount());
		// The ListView's own count follows its adapter only once the adapter has announced its
		// change, so equal counts show the list was refreshed.
		assertEquals(q.mListView.getAdapter().getCount(), q.mListView.getCount()); // the list was told

		android.widget.Gallery gallery = (android.widget.Gallery) AppHost.find(q, "carGallery");
		// Two cars in relaxed JSON with unquoted keys and single quotes; the first has neither
		// brand nor region, and both must still reach the gallery.
		utils.jsonHandlerByVolley4mycarlist.onResponse("[{id:'1',carLicense:'沪A12345',paperStatus:'VALID',peccancyStatus:'OPEN'},"
				+ "{id:'5',carLicense:'沪D24680',paperStatus:'VALID',peccancyStatus:'OPEN',brand:{id:'102'},region:{id:'1001'}}]");
		assertEquals(2, gallery.getCount());
		// A car list that is not JSON empties the gallery, taking it from 2 entries to 0.
		utils.jsonHandlerByVolley4mycarlist.onResponse("<html>");
		assertEquals(0, gallery.getCount());
	}

	@Test
	public void withNoReviewedCarItOffersToAddOne() throws Exception {
		// The second seed user; sending car 6 for review again below leaves this user with no
		// reviewed car at all.
		Activity my = myInfo("13900000000", "654321");
		// the user's one reviewed car is sent for review again from another device
		server("user/car-owner-save", new JSONObject().put("id", "6").put("carLicense", "苏A11223").put("region", "2001")
				.put("series", "202").put("paperImage", "seed-paper-6"));
		final Activity q = open(my, "violation_query");
		// No text is awaited here, so the screen gets a fixed 3000 ms to load before its header is
		// read.
		AppHost.run(3000);
		// With no reviewed car the header's right text reads 添加, and a dialog offers the same
		// action.
		assertEquals("添加", ((android.widget.TextView) AppHost.find(q, "right_tv")).getText().toString());
		tapDialog("添加");
		Intent add = AppHost.waitStarted(0);
		// Tapping the dialog's 添加 must start the car detail screen, with pagetype set to add.
		assertEquals(T2MyCarDetailActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("add", CommonUtils.getExtra(add, "pagetype"));
	}
}
