/*
 * Checks the dealer list in its two entries: as the dealers tab, which loads nothing until a
 * location fix exists, and opened from a ticket, which keeps the list to the ticket's service,
 * brand and dealers. setUp reuses SeekCarTest's setup for the server seed and a fix in 上海. The two
 * shown helpers collect dealer names from the screen's texts, one after waiting for a named row
 * and one at once. The first test clears the fix, sees the failure toast and an empty list, then
 * restores it and returns to the same tab child.
 */
package cn.norvotor.T2.dealer;

import static cn.norvotor.T2.SeekCarTest.row;
import static cn.norvotor.T2.SeekCarTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import cn.norvotor.AppHost;
import cn.norvotor.MainTabActivity;
import cn.norvotor.T2.SeekCarTest;
import cn.norvotor.myInfo.MyTicketTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The dealer list as the dealers tab (it waits for a location fix) and from a ticket (the ticket's service and dealers). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // a tall screen: every row of a page and the footer show at once
public class T2DealerListTest {

	@Before
	public void setUp() {
		new SeekCarTest().setUp(); // server seed, and a location fix in the centre of 上海
	}

	/** The dealers listed, once the one named last shows. */
	static String shown(Activity dealers, String last) {
		// The wait uses SeekCarTest.row, which gives the server up to 5000 to fill the list.
		row(dealers, "pullDownView", last);
		return shown(dealers);
	}

	/**
	 * Reads without waiting, for the case where the list is expected to stay empty and no row can
	 * be waited for.
	 */
	static String shown(Activity dealers) {
		List<String> names = new ArrayList<String>();
		for (String t : AppHost.texts(dealers)) {
			if (t.endsWith("店") || t.endsWith("中心")) names.add(t);
		}
		return names.toString();
	}

	@Test
	public void theDealersTabWaitsForALocationFixAndItsBackReturnsToTheHomeTab() {
		LocationManager lm = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
		// Keeps the fix that setUp stored, so it can be restored once the no-fix case has been
		// seen.
		Location fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		ShadowLocationManager gps = shadowOf(lm);
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		MainTabActivity main = (MainTabActivity) AppHost.follow(new Intent(AppHost.app(), MainTabActivity.class));
		AppHost.run(500);
		AppHost.tap(main, "mainTabBtn1");
		Activity dealers = AppHost.tabChild(main);
		// With no last known location, the tab shows the failure toast within this wait and lists
		// nobody.
		AppHost.run(2000);
		assertEquals("获取当前地理位置失败。。。", ShadowToast.getTextOfLatestToast());
		assertEquals("[]", shown(dealers));

		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix); // back on the tab once there is a fix
		AppHost.tap(main, "mainTabBtn0");
		AppHost.tabChild(main);
		AppHost.tap(main, "mainTabBtn1");
		// Leaving tab 1 and coming back reuses the same child activity; the list loads on this
		// return, now that a fix exists.
		assertSame(dealers, AppHost.tabChild(main));
		assertEquals("[上海蓝鲸浦东4S店, 上海蓝鲸青松徐汇店, 上海赤焰旗舰中心, 上海速洁洗车中心]", shown(dealers, "上海速洁洗车中心"));
		assertTrue(AppHost.texts(dealers).contains("5.1km"));

		// Back from the dealers tab does not leave the app: it switches the tab host to tab 0.
		AppHost.tap(dealers, "back_iv");
		assertEquals(0, MainTabActivity.mTabHost.getCurrentTab());
		assertTrue(MainTabActivity.btn0.isChecked());
	}

	@Test
	public void fromATicketTheListKeepsToTheTicketsServiceAndDealersInEachArea() {
		Activity list = MyTicketTest.tickets("13800000000", "123456", "100元保养代金券");
		// The ticket's 适用网点 button opens the dealer list with the ticket's service and dealers.
		AppHost.tap(MyTicketTest.details(list, "100元保养代金券"), "serviceButton"); // 适用网点
		Activity dealers = AppHost.follow(AppHost.waitStarted(0));
		assertEquals("[上海蓝鲸浦东4S店, 上海蓝鲸青松徐汇店]", shown(dealers, "上海蓝鲸青松徐汇店"));
		// Only the ticket's two 上海 dealers show, on one page; service reads 保养 and brand 全品牌 until
		// a brand is picked.
		assertTrue(AppHost.texts(dealers).containsAll(Arrays.asList("上海市", "保养", "全品牌", "5.1km", "已经到结尾了 [第1页/共1页]")));
		// The service tab cannot be tapped, since a ticket allows just its one service.
		assertFalse(AppHost.find(dealers, "tabMidBtnLayout").isClickable()); // the ticket's one service

		AppHost.tap(dealers, "tabLeftBtnLayout");
		tapRow(dealers, "cityListView1", "江苏");
		tapRow(dealers, "cityListView2", "南京");
		// The area changes but the ticket's limit stays: 南京 shows one dealer here, where the
		// dealers tab shows two.
		assertEquals("[南京蓝鲸河西4S店]", shown(dealers, "南京蓝鲸河西4S店"));
		assertTrue(AppHost.texts(dealers).containsAll(Arrays.asList("江苏南京", "保养")));

		// the brand panel offers the ticket's brand and series alone
		AppHost.tap(dealers, "tabRightLayout");
		tapRow(dealers, "brandListView1", "蓝鲸汽车");
		tapRow(dealers, "brandListView2", "蓝鲸 A3");
		// The brand panel lists only the ticket's brand, so another seeded brand never appears.
		assertFalse(AppHost.texts(dealers).contains("青松汽车"));
		assertEquals("[南京蓝鲸河西4S店]", shown(dealers, "南京蓝鲸河西4S店"));

		tapRow(dealers, "pullDownView", "南京蓝鲸河西4S店");
		Activity details = AppHost.follow(AppHost.waitStarted(0));
		// A row of the ticket's list opens the same details screen as the dealers tab does.
		assertTrue(details instanceof T2DealerDetailsActivity);
		assertTrue(AppHost.texts(details).contains("南京蓝鲸河西4S店"));
	}
}
