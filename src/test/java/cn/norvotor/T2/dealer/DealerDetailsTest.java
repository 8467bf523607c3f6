/*
 * Checks the dealer list shown as the dealers tab, and one dealer's details, on a screen tall
 * enough to lay out a full page and its footer together. setUp reuses SeekCarTest's setup, so the
 * server seed and the same location fix hold here. dealerTab opens tab 1 and waits for the first
 * seeded dealer; shown waits for a named row and then collects the names that end in 店 or 中心. The
 * first test pages the list and narrows it by area, service and brand in turn; the second opens a
 * dealer's details and follows its dial and map buttons, then comes back.
 */
package cn.norvotor.T2.dealer;

import static cn.norvotor.T2.SeekCarTest.row;
import static cn.norvotor.T2.SeekCarTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.norvotor.AppHost;
import cn.norvotor.MainTabActivity;
import cn.norvotor.T2.SeekCarTest;
import cn.norvotor.index.around.AroundMapActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The dealer list's filters and pages, a dealer's details, calling it and the map list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // a tall screen: every row of a page and the footer show at once
public class DealerDetailsTest {

	@Before
	public void setUp() {
		// setUp of SeekCarTest is an instance method, so a throwaway instance runs it; the test's
		// own instance keeps no state of its own.
		new SeekCarTest().setUp(); // server seed, and a location fix in the centre of 上海
	}

	/** The dealers tab of the main tabs, its first page shown. */
	static Activity dealerTab() {
		MainTabActivity main = (MainTabActivity) AppHost.follow(new Intent(AppHost.app(), MainTabActivity.class));
		AppHost.run(500);
		// Tab 1 is the dealers tab; row then waits up to 5000 for the server's first page to fill
		// the list.
		AppHost.tap(main, "mainTabBtn1");
		Activity dealers = AppHost.tabChild(main);
		row(dealers, "pullDownView", "上海蓝鲸浦东4S店");
		return dealers;
	}

	/**
	 * findViewsWithText matches any text that contains the string, ignoring case, so "显示更多信息"
	 * finds the footer "显示更多信息 [第1页/共2页]"; with no match, out.get(0) throws.
	 */
	static void tapText(Activity a, String text) {
		ArrayList<View> out = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
		out.get(0).performClick();
		AppHost.run(300);
	}

	/** The dealers listed, once the one named last shows. */
	static List<String> shown(Activity dealers, String last) {
		// Waits for the last expected row first, so a page still loading is not read half filled.
		row(dealers, "pullDownView", last);
		List<String> names = new ArrayList<String>();
		for (String t : AppHost.texts(dealers)) {
			// Keeps dealer names by their endings; "上海市" or "江苏南京" are left out, while any other
			// text ending in 店 or 中心 would be counted.
			if (t.endsWith("店") || t.endsWith("中心")) names.add(t);
		}
		return names;
	}

	@Test
	public void theDealerListFiltersByAreaServiceAndBrandAndPagesWithDistances() {
		Activity dealers = dealerTab();
		// 上海 first, nearest first, four a page
		List<String> texts = AppHost.texts(dealers);
		// Four dealers a page over 2 pages: the footer's tap appends page 2, so the list then
		// holds 5 names, the fifth at 15.7km.
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("上海市", "5.1km", "5.4km", "显示更多信息 [第1页/共2页]")));
		assertEquals("[上海蓝鲸浦东4S店, 上海蓝鲸青松徐汇店, 上海赤焰旗舰中心, 上海速洁洗车中心]", shown(dealers, "上海速洁洗车中心").toString());
		tapText(dealers, "显示更多信息");
		assertEquals(5, shown(dealers, "上海青松闵行4S店").size());
		assertTrue(AppHost.texts(dealers).containsAll(java.util.Arrays.asList("15.7km", "已经到结尾了 [第2页/共2页]")));

		// The area panel has two lists: the province, then its cities; picking 南京 leaves two
		// dealers.
		AppHost.tap(dealers, "tabLeftBtnLayout");
		tapRow(dealers, "cityListView1", "江苏");
		tapRow(dealers, "cityListView2", "南京");
		assertEquals("[南京白鹭新能源中心, 南京蓝鲸河西4S店]", shown(dealers, "南京蓝鲸河西4S店").toString());
		assertTrue(AppHost.texts(dealers).contains("江苏南京"));

		AppHost.tap(dealers, "tabMidBtnLayout");
		tapRow(dealers, "serviceListView", "维修");
		assertEquals("[南京蓝鲸河西4S店]", shown(dealers, "南京蓝鲸河西4S店").toString());
		// The service panel is opened again to pick 保养; only the wait for its row is checked, not
		// the list.
		AppHost.tap(dealers, "tabMidBtnLayout");
		tapRow(dealers, "serviceListView", "保养");
		shown(dealers, "南京白鹭新能源中心");

		AppHost.tap(dealers, "tabRightLayout");
		tapRow(dealers, "brandListView1", "白鹭汽车");
		tapRow(dealers, "brandListView2", "白鹭 E2");
		assertEquals("[南京白鹭新能源中心]", shown(dealers, "南京白鹭新能源中心").toString());
		// The brand tab's label shows the chosen brand and series run together.
		assertTrue(AppHost.texts(dealers).containsAll(java.util.Arrays.asList("保养", "白鹭汽车白鹭 E2")));
	}

	@Test
	public void aDealersDetailsCallItAndShowItOnTheMapList() {
		tapRow(dealerTab(), "pullDownView", "上海蓝鲸浦东4S店");
		Activity details = AppHost.follow(AppHost.waitStarted(0));
		assertTrue(AppHost.texts(details).containsAll(java.util.Arrays.asList("上海蓝鲸浦东4S店", "评分：4.8",
				"地址：浦东新区 上海市浦东新区张杨路1001号", "距离：5.1km", "营业时间：08:30-18:00", "电话：021-50001001",
				"服务项目：新车销售、保养、维修、洗车")));

		AppHost.tap(details, "callBtn");
		Intent dial = AppHost.waitStarted(0);
		// The call button only starts a dial intent with the shown number as a tel: URI; nothing
		// is placed.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:021-50001001", dial.getDataString());

		AppHost.tap(details, "mapBtn");
		Activity map = AppHost.follow(AppHost.waitStarted(0));
		// isForeground is a static flag of AroundMapActivity, true while the map is shown and
		// false once back leaves it.
		assertTrue(map instanceof AroundMapActivity && AroundMapActivity.isForeground);
		// The map list writes distance as "5.1KM", where the dealer list writes "5.1km".
		row(map, "listView", "距离 5.1KM");
		assertTrue(AppHost.texts(map).containsAll(java.util.Arrays.asList("上海蓝鲸浦东4S店",
				"上海市浦东新区张杨路1001号\n经度 121.527，纬度 31.229")));
		AppHost.tap(map, "back_iv");
		assertEquals(details, AppHost.current());
		assertFalse(AroundMapActivity.isForeground);
	}
}
