/*
 * Tests the ticket screens of the 我的 tab against the seeded test server for two users:
 * 13800000000, who has several cars, and 13900000000, who has one. tickets logs in and opens the
 * list, and details opens one ticket and waits for its code. The QR page the app finally opens is
 * checked through site, which returns the WebBridgeActivity address built on QR. Some steps change
 * server state with MyCarTest.server, as a dealer using a ticket would, and the last test feeds
 * hand-made answers into the screens' response handlers.
 */
package cn.norvotor.myInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvotor.AppHost;
import cn.norvotor.MainTabActivity;
import cn.norvotor.R;
import cn.norvotor.T2.SeekCarTest;
import cn.norvotor.T2.myinfo.MyCarTest;
import cn.norvotor.myInfo.utils.MyTicketUtils;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Constant;
import cn.norvotor.web.WebBridgeActivity;

import com.solo.pulldown.PullDownView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The tickets (list, add by code, details, using one with one or several cars or a dealer choice, the QR screen). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // a tall screen: every ticket and car shows at once
public class MyTicketTest {

	/**
	 * Relative path of the H5 page showing a ticket's QR code; the tests expect the code, licence
	 * and order=0 appended, e.g. QR + NV030W0007&licence=苏A11223&order=0.
	 */
	static final String QR = "ya/user/coupon-qrcode?code=";

	@Before
	public void setUp() {
		new SeekCarTest().setUp(); // server seed, and a location fix for the dealer list
	}

	/**
	 * Logs in through LoginActivity with the phone form; the screen finishing is the sign the
	 * login was accepted.
	 */
	static void logIn(String phone, String password) {
		Activity login = AppHost.follow(new Intent(AppHost.app(), LoginActivity.class));
		AppHost.tap(login, "topRadioButton2");
		LoginActivityTest.type(login, "phoneNo_et", phone);
		LoginActivityTest.type(login, "password_et", password);
		LoginActivityTest.login(login);
		assertTrue(login.isFinishing());
	}

	/** Logs in and opens 我的票券 from the 我的 tab; returns the list once the ticket named first shows. */
	public static Activity tickets(String phone, String password, String first) {
		logIn(phone, password);
		// A fresh main tab host is opened after the login, so the 我的 tab is built with the user
		// present.
		MainTabActivity main = (MainTabActivity) AppHost.follow(new Intent(AppHost.app(), MainTabActivity.class));
		AppHost.tap(main, "mainTabBtn3");
		final Activity my = AppHost.tabChild(main);
		AppHost.run(3000, () -> my.findViewById(R.id.iconLayout).getVisibility() == View.VISIBLE); // the server's icons
		AppHost.tap(my, "my_ticket");
		Activity list = AppHost.follow(AppHost.waitStarted(0));
		// The list is handed back after SeekCarTest.row has found the row titled first.
		SeekCarTest.row(list, "pullDownView", first);
		return list;
	}

	/** The ticket titles listed. */
	static List<String> titles(Activity list) {
		ListView lv = ((PullDownView) AppHost.find(list, "pullDownView")).getListView();
		List<String> out = new ArrayList<String>();
		// Only rows the ListView has laid out are children, hence the tall screen; rows without a
		// couponTitleV are skipped.
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = (TextView) lv.getChildAt(i).findViewById(R.id.couponTitleV);
			if (t != null) out.add(t.getText().toString());
		}
		return out;
	}

	static String titles(Activity list, String last) {
		// Finds the row titled last before reading, then gives the titles in list order in
		// List.toString form, e.g. [80元保养优惠券].
		SeekCarTest.row(list, "pullDownView", last);
		return titles(list).toString();
	}

	/** Taps the ticket titled title; its details screen once the server's answer fills it. */
	public static Activity details(Activity list, String title) {
		SeekCarTest.tapRow(list, "pullDownView", title);
		final Activity d = AppHost.follow(AppHost.waitStarted(0));
		// The details fill from a server answer; codeV turning non-empty within 5 s marks its
		// arrival.
		AppHost.run(5000, () -> ((TextView) d.findViewById(R.id.codeV)).getText().length() > 0);
		return d;
	}

	/** The H5 page a started WebBridgeActivity opens. */
	static String site(Intent i) {
		assertEquals(WebBridgeActivity.class.getName(), i.getComponent().getClassName());
		return CommonUtils.getExtra(i, "site");
	}

	static String cls(Intent i) {
		// The greedy .*\. removes everything up to the last dot, e.g.
		// cn.norvotor.myInfo.MyTicketActivity becomes MyTicketActivity.
		return i.getComponent().getClassName().replaceAll(".*\\.", "");
	}

	static String text(Activity a, String id) {
		return ((TextView) AppHost.find(a, id)).getText().toString();
	}

	/**
	 * True if the newest dialog shows a view containing text, case ignored; false when no dialog
	 * has been shown.
	 */
	static boolean dialogSays(String text) {
		ArrayList<View> found = new ArrayList<View>();
		if (ShadowDialog.getLatestDialog() != null)
			ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	/** Pulls the list down past the threshold and lets go, as a user refreshes it. */
	static void pull(Activity a) {
		ListView lv = ((PullDownView) AppHost.find(a, "pullDownView")).getListView();
		// All three events share one timestamp; the drag goes 1400 px, from y 100 to 1500, then
		// 300 ms let the refresh start.
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 1500, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1500, 0));
		AppHost.run(300);
	}

	@Test
	public void theListShowsEachTabAndAPullShowsWhatTheServerHoldsNow() throws Exception {
		Activity list = tickets("13800000000", "123456", "500元购车礼券");
		// The first tab lists the usable and not-yet-valid tickets; tv1 and tv2 switch to the
		// expired and the used ones.
		assertEquals("[100元保养代金券, 30元洗车券, 200元维修代金券, 500元购车礼券]", titles(list, "500元购车礼券"));
		AppHost.tap(list, "tv1");
		assertEquals("[80元保养优惠券]", titles(list, "80元保养优惠券"));
		AppHost.tap(list, "tv2");
		assertEquals("[150元车险礼券]", titles(list, "150元车险礼券"));

		MyCarTest.server("admin/coupon-use?code=NV030W0002", null); // a dealer takes the 30元洗车券
		// The pull happens on the used tab, so the refreshed list is that tab's, now holding the
		// 30元洗车券 as well.
		pull(list);
		AppHost.tap(list, "tv0"); // ignored while the list loads
		assertEquals("[30元洗车券, 150元车险礼券]", titles(list, "30元洗车券"));
	}

	@Test
	public void addingByCodeRefusesAnEmptyOrUnknownCodeAndAGoodOneJoinsTheList() {
		final Activity list = tickets("13800000000", "123456", "500元购车礼券");
		AppHost.tap(list, "right_img");
		final Activity add = AppHost.follow(AppHost.waitStarted(0));
		// Each row is the code typed and the toast expected: empty, unknown, then a code the
		// server accepts.
		String[][] tries = { { "", "请输入编号" }, { "nvex0000", "兑换码无效" }, { "nvex2025b", "兑换成功，已放入我的票券" } };
		for (String[] t : tries) {
			LoginActivityTest.type(add, "piaoNoV", t[0]);
			// Clears the previous toast so the wait below sees only this tap's toast.
			ShadowToast.reset();
			AppHost.tap(add, "addPiaoBtn");
			AppHost.run(5000, () -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(t[1], LoginActivityTest.toast());
		}
		// A successful exchange closes the add screen and returns to the same list.
		assertTrue(add.isFinishing());
		assertSame(list, AppHost.current());
		// The list reloads with the new ticket appended last, making five rows.
		AppHost.run(5000, () -> titles(list).size() == 5);
		assertEquals("[100元保养代金券, 30元洗车券, 200元维修代金券, 500元购车礼券, 100元保养代金券]", titles(list).toString());
	}

	@Test
	public void theDetailsShowTheTicketAndWhyItCannotBeUsedNow() {
		Activity list = tickets("13800000000", "123456", "500元购车礼券");
		Activity d = details(list, "100元保养代金券");
		// A usable ticket's details show its title, value, code, kind, validity range,
		// description, rules and dealer section.
		assertTrue(AppHost.texts(d).containsAll(Arrays.asList("到店消费时请出示券码", "100元保养代金券", "100元", "NV100M0001", "保养",
				"2024.01.01~2099.12.31", "凭券到指定网点保养可抵扣100元", "仅限认证车辆使用\n每次保养限用一张\n不与其他优惠同享", "适用网点", "立即使用")));
		// A usable ticket's button is enabled.
		assertTrue(AppHost.find(d, "bottomBtn").isEnabled());
		AppHost.tap(d, "back_iv");
		d = details(list, "500元购车礼券"); // used once a model is chosen
		// This ticket hides the bottom bar and offers showCouponsBtn instead, which opens the car
		// choice screen named below.
		assertEquals(View.GONE, d.findViewById(R.id.layoutBottom).getVisibility());
		AppHost.tap(d, "showCouponsBtn");
		assertEquals("T2ChooseCar4FepairUpkeepActivity", cls(AppHost.waitStarted(0)));
		AppHost.tap(d, "back_iv");

		// Each row is the tab to open, the ticket on it, and why it cannot be used; that reason
		// begins tipsTV and is the disabled button's text.
		String[][] states = { { "tv0", "200元维修代金券", "该券还未到使用时间" }, { "tv1", "80元保养优惠券", "该优惠券已过期" },
				{ "tv2", "150元车险礼券", "该优惠券已使用" } };
		for (String[] s : states) {
			AppHost.tap(list, s[0]);
			d = details(list, s[1]);
			assertTrue(text(d, "tipsTV").startsWith(s[2]));
			assertEquals(s[2], text(d, "bottomBtn"));
			assertFalse(AppHost.find(d, "bottomBtn").isEnabled());
			AppHost.tap(d, "back_iv");
		}
		// After the loop d is the used ticket's screen, whose tip adds the time of use.
		assertEquals("该优惠券已使用 使用时间2025-02-20 15:30:00", text(d, "tipsTV"));

		// another user's ticket, as a page opens it by id: the server's refusal, and 确定 closes the screen
		Intent other = new Intent(AppHost.app(), MyTicketDetailsActivity.class);
		// Opens details by id only; id 7 belongs to another user, so the server refuses it.
		CommonUtils.putExtra(other, "id", "7");
		d = AppHost.follow(other);
		// AppHost.run's result is asserted true: the refusal dialog must show within 5 s.
		assertTrue(AppHost.run(5000, () -> dialogSays("优惠券不存在")));
		MyInfoIndexActivityTest.tapDialogButton("确定");
		assertTrue(d.isFinishing());
	}

	@Test
	public void withOneCarATicketOpensItsQrPageDirectlyOrAfterTheDealerChoice() {
		Activity list = tickets("13900000000", "654321", "100元保养代金券");
		Activity d = details(list, "30元洗车券");
		AppHost.tap(d, "bottomBtn");
		// With one car there is no car list: the ticket goes straight to its QR page with that
		// car's licence, after up to 5 s for the server.
		assertEquals(QR + "NV030W0007&licence=苏A11223&order=0", site(AppHost.waitStarted(5000)));
		AppHost.tap(d, "back_iv");

		d = details(list, "100元保养代金券"); // used at a dealer the user picks
		AppHost.tap(d, "bottomBtn");
		// This ticket is used at a dealer, so the button opens the dealer list; choosing one goes
		// straight to the QR page since there is one car.
		Activity dealers = AppHost.follow(AppHost.waitStarted(5000));
		SeekCarTest.tapRow(dealers, "pullDownView", "上海蓝鲸青松徐汇店");
		assertEquals(QR + "NV100M0008&licence=苏A11223&order=0", site(AppHost.waitStarted(0)));
	}

	@Test
	public void withSeveralCarsTheCarListOffersTheDefaultOrTheCarChosenAndOpensTheQrPage() {
		Activity list = tickets("13800000000", "123456", "30元洗车券");
		AppHost.tap(details(list, "30元洗车券"), "bottomBtn");
		Activity cars = AppHost.follow(AppHost.waitStarted(5000));
		// Finding the 沪D24680 row makes sure the car list has loaded before the button is tapped.
		SeekCarTest.row(cars, "pullDownView", "沪D24680");
		AppHost.tap(cars, "bottomBtn");
		assertEquals(QR + "NV030W0002&licence=沪A12345&order=0", site(AppHost.waitStarted(0))); // the first car

		SeekCarTest.tapRow(cars, "pullDownView", "沪A12345"); // a car's series
		// Tapping a car row, not its checkbox, opens that car's series with title and cxid extras.
		Intent series = AppHost.waitStarted(0);
		assertEquals("蓝鲸 A3", series.getStringExtra("title"));
		assertEquals("101", series.getStringExtra("cxid"));

		// Ticking defaultCarCB on 沪C13579 makes it the car the button uses.
		SeekCarTest.row(cars, "pullDownView", "沪C13579").findViewById(R.id.defaultCarCB).performClick();
		AppHost.run(300);
		AppHost.tap(cars, "bottomBtn");
		assertEquals(QR + "NV030W0002&licence=沪C13579&order=0", site(AppHost.waitStarted(0)));
	}

	@Test
	public void aDealerChoiceWithSeveralCarsLeadsToTheCarListWhichGoesByTheCarsPapers() {
		Activity list = tickets("13800000000", "123456", "100元保养代金券");
		AppHost.tap(details(list, "100元保养代金券"), "bottomBtn"); // for certified cars only
		Activity dealers = AppHost.follow(AppHost.waitStarted(5000));
		// Choosing a dealer when the user has several cars leads to MyTicketCarListActivity.
		SeekCarTest.tapRow(dealers, "pullDownView", "上海蓝鲸浦东4S店");
		Activity cars = AppHost.follow(AppHost.waitStarted(0));
		assertTrue(cars instanceof MyTicketCarListActivity);
		// Each row is a car, the papers status its row shows, and the button text once ticked;
		// only 等待认证通过 leaves the button unclickable.
		String[][] byPapers = { { "沪B67890", "认证中", "等待认证通过" }, { "苏E24680", "认证失败", "前往认证" }, { "沪D24680", "已认证", "立即使用" } };
		for (String[] c : byPapers) {
			View row = SeekCarTest.row(cars, "pullDownView", c[0]);
			assertEquals(c[1], ((TextView) row.findViewById(R.id.paperStatusCommentV)).getText().toString());
			row.findViewById(R.id.defaultCarCB).performClick();
			AppHost.run(300);
			assertEquals(c[2], text(cars, "bottomBtn"));
			assertEquals(!c[2].equals("等待认证通过"), AppHost.find(cars, "bottomBtn").isClickable());
			// A refused car's button leads to that car's details, with carId 3.
			if (c[0].equals("苏E24680")) {
				AppHost.tap(cars, "bottomBtn");
				Intent certify = AppHost.waitStarted(0);
				assertEquals("T2MyCarDetailActivity", cls(certify));
				assertEquals("3", CommonUtils.getExtra(certify, "carId"));
			}
		}
	}

	@Test
	public void theQrScreenPollsUntilTheDealerUsesTheTicketThenShowsTheSuccess() throws Exception {
		logIn("13800000000", "123456");
		// Opens the QR screen directly with a code and a licence.
		Intent open = new Intent(AppHost.app(), MyTicket2CodeActivity.class);
		CommonUtils.putExtra(open, "code", "NV030W0002");
		CommonUtils.putExtra(open, "license", "沪A12345");
		final Activity qr = AppHost.follow(open);
		// The QR image must be set within 5 s.
		assertTrue(AppHost.run(5000, () -> ((ImageView) AppHost.find(qr, "code2IV")).getDrawable() != null));
		assertEquals("券码：NV030W0002", text(qr, "code2NumTV"));
		// Nothing starts in 14 s while the ticket is unused.
		assertNull(AppHost.waitStarted(14000)); // polled, not used yet

		MyCarTest.server("admin/coupon-use?code=NV030W0002", null); // the dealer scans it
		// Once the server marks it used, the success screen must open within 12 s.
		Activity suc = AppHost.follow(AppHost.waitStarted(12000));
		List<String> shown = AppHost.texts(suc);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("使用成功", "上海蓝鲸浦东4S店", "30元洗车券", "30")));
		// timeTV holds the time of use as yyyy-MM-dd HH:mm:ss.
		assertTrue(text(suc, "timeTV").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		AppHost.tap(suc, "back_iv");
		// Back from the success screen opens the ticket list and closes the success screen.
		assertEquals(MyTicketActivity.class.getName(), AppHost.waitStarted(0).getComponent().getClassName());
		assertTrue(suc.isFinishing());

		// the QR screen of another ticket, left before the dealer scans it: it polls no more
		AppHost.current();
		// The same intent is reused with another ticket's code; the licence extra stays.
		CommonUtils.putExtra(open, "code", "NV100M0001");
		Activity left = AppHost.follow(open);
		AppHost.tap(left, "back_iv");
		AppHost.current();
		MyCarTest.server("admin/coupon-use?code=NV100M0001", null);
		// The screen was left, so using its ticket on the server starts nothing in 12 s.
		assertNull(AppHost.waitStarted(12000));
	}

	@Test
	public void aTicketWithoutATimeLimitIsListedAndShown() throws Exception {
		MyTicketActivity list = (MyTicketActivity) tickets("13900000000", "654321", "100元保养代金券");
		// With QueryStatus set first, the fed answer replaces the list: afterwards only its two
		// tickets show.
		list.QueryStatus = Constant.QueryStatues_Refresh; // the server's answer to a pull: the first ticket has no time limit
		// The answer goes straight into the handler of a new MyTicketUtils bound to the list, with
		// no server call; the first ticket lacks couponTimeLimit and must still be listed.
		new MyTicketUtils(new CommonUtils(list), list).jsonHandlerByVolley4CouponList.onResponse("[{id:'9',code:'NV060W0009',couponTitle:'60元洗车券'},"
				+ "{id:'8',code:'NV100M0008',couponTitle:'100元保养代金券',couponTimeLimit:{start:'2024-01-01',end:'2099-12-31'}}]");
		AppHost.run(300);
		assertEquals("[60元洗车券, 100元保养代金券]", titles(list).toString());

		MyTicketDetailsActivity d = (MyTicketDetailsActivity) details(list, "100元保养代金券");
		// A second answer, for a ticket with no time limit, is fed into the open details screen,
		// which shows it in place of the tapped ticket.
		d.jsonHandlerByVolley4CouponDetails.onResponse("{id:'9',code:'NV060W0009',couponTitle:'60元洗车券',couponMoney:'60',couponDetails:['到店出示券码']}");
		assertEquals("NV060W0009", text(d, "codeV"));
		assertEquals("60元洗车券", text(d, "couponTitleV"));
	}
}
