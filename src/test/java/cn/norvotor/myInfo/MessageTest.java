/*
 * Robolectric tests for the seeded user's message list, chat list, and questions and answers
 * lists; setUp logs in and opens the "我的" tab before each test. The list helpers read a
 * PullDownView's ListView through its adapter: rows leaves out header and footer views, the
 * footer's first child holds the paging text, and cell builds a row's view to read one field. open
 * and tapFooterUntil wait until the footer shows "页/共", which appears once a page has loaded. The
 * last test adds a handler to the server's HttpServer for one path and removes it in finally, so
 * the handler does not outlive the test.
 */
package cn.norvotor.myInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvotor.AppHost;
import cn.norvotor.MainTabActivity;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Config;
import cn.norvotor.web.WebBridgeActivity;

import com.solo.pulldown.PullDownView;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The message centre, the chat list and my questions, for the seeded user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageTest {

	MainTabActivity main;
	Activity my;

	@Before
	public void setUp() {
		AppHost.reset();
		AppHost.startServer();
		main = (MainTabActivity) AppHost.follow(new Intent(AppHost.app(), MainTabActivity.class));
		// Logs in before the tab opens, so the tab shows the logged-in user's entries and counts.
		AccountScreensTest.logIn("123456");
		my = AccountScreensTest.myTab(main);
	}

	/** Taps an entry of the "我的" tab and waits for the first page of its list. */
	Activity open(String id) {
		AppHost.tap(my, id);
		Activity a = AppHost.follow(AppHost.waitStarted(0));
		final ListView lv = list(a);
		// Waits up to 5000 ms for the first page, shown by the paging text in the footer.
		AppHost.run(5000, () -> footer(lv).contains("页/共"));
		return a;
	}

	static ListView list(Activity a) {
		return ((PullDownView) AppHost.find(a, "pullDownView")).getListView();
	}

	static int rows(ListView lv) {
		// Only data rows are counted: for example 12 adapter items with one header and one footer
		// give 10.
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	static TextView footerView(ListView lv) {
		// The footer is taken as the adapter's last item. getView with a null convertView builds a
		// fresh view on each call, so its text reflects the adapter's state at that moment.
		return (TextView) ((ViewGroup) lv.getAdapter().getView(lv.getCount() - 1, null, lv)).getChildAt(0);
	}

	static String footer(ListView lv) {
		return footerView(lv).getText().toString();
	}

	/** The text of a view of a row (0 the first data row) as the list draws it. */
	static String cell(ListView lv, int row, String id) {
		// The row index is shifted past the header views, and the view id is looked up by name in
		// the app package's resources.
		View v = lv.getAdapter().getView(row + lv.getHeaderViewsCount(), null, lv);
		return ((TextView) v.findViewById(lv.getResources().getIdentifier(id, "id", Config.packageName))).getText().toString();
	}

	static void tapFooterUntil(final ListView lv, final int n) {
		footerView(lv).performClick();
		// Clicking the footer asks for the next page; the wait ends when the list holds n data
		// rows and paging text is shown again.
		AppHost.run(5000, () -> rows(lv) == n && footer(lv).contains("页/共"));
	}

	static void tapRow(ListView lv, int row) {
		int pos = row + lv.getHeaderViewsCount();
		// The adapter position is passed as both the position and the id.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		// Gives the click's handling 300 ms before the caller checks what was started.
		AppHost.run(300);
	}

	@Test
	public void theMessageListPagesToItsEnd() {
		ListView lv = list(open("messageTV"));
		// 13 seeded messages at 10 a page make two pages. After the second page the footer says it
		// has reached the end, and one more click adds nothing.
		assertEquals(10, rows(lv));
		assertEquals("显示更多信息 [第1页/共2页]", footer(lv));
		assertEquals("欢迎使用诺维车服，完善个人资料可获得20积分。", cell(lv, 0, "messageV"));
		tapFooterUntil(lv, 13);
		assertEquals("已经到结尾了 [第2页/共2页]", footer(lv));
		assertEquals("30元洗车券已放入您的账户。", cell(lv, 12, "messageV"));
		footerView(lv).performClick();
		AppHost.run(1000);
		assertEquals(13, rows(lv));
		assertEquals("已经到结尾了 [第2页/共2页]", footer(lv));
	}

	@Test
	public void aRowOpensItsTarget() {
		ListView lv = list(open("messageTV"));
		// The first row starts nothing, the second opens MyTicketActivity, and the fourth opens
		// its page in WebBridgeActivity.
		tapRow(lv, 0); // a welcome message leads nowhere
		assertNull(AppHost.waitStarted(0));
		tapRow(lv, 1);
		assertEquals(MyTicketActivity.class.getName(), AppHost.waitStarted(0).getComponent().getClassName());
		tapRow(lv, 3);
		Intent page = AppHost.waitStarted(0);
		assertEquals(WebBridgeActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(Config.URLH5 + "ya/activity/spring", CommonUtils.getExtra(page, "site"));
	}

	@Test
	public void deletingAMessageRemovesItOnTheServerAndInTheList() throws Exception {
		final ListView lv = list(open("messageTV"));
		// Position 1 is passed as both position and id; the test expects the message with id 1 to
		// be the one deleted after 删除 is confirmed.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		MyInfoIndexActivityTest.tapDialogButton("删除");
		AppHost.run(5000, () -> rows(lv) == 9);
		assertEquals("删除成功", LoginActivityTest.toast());
		assertEquals("您有一张100元保养代金券即将到账，请在我的票券中查看。", cell(lv, 0, "messageV"));
		// The server's message data must no longer hold any entry with id 1.
		JSONArray held = ((JSONObject) AccountScreensTest.stub("db")).getJSONArray("messages");
		for (int i = 0; i < held.length(); i++) {
			assertTrue(held.getJSONObject(i).getInt("id") != 1);
		}
	}

	@Test
	public void theBadgesDropAfterReadingTheMessages() {
		final TextView badge = (TextView) my.findViewById(cn.norvotor.R.id.rightTV);
		// Both the tab's dot and the "我的" entry show 4, the number of unread seeded messages.
		AppHost.run(3000, () -> "4".equals(MainTabActivity.dianTV.getText().toString()) && "4".equals(badge.getText().toString()));
		assertEquals("4", MainTabActivity.dianTV.getText().toString()); // the unread seeded messages
		assertEquals("4", badge.getText().toString());
		assertEquals(View.VISIBLE, MainTabActivity.dianTV.getVisibility());
		// Opening the message list and going back clears both badges.
		AppHost.tap(open("messageTV"), "back_iv");
		AppHost.current();
		AppHost.run(3000, () -> badge.getVisibility() == View.GONE && MainTabActivity.dianTV.getVisibility() == View.GONE);
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals(View.GONE, MainTabActivity.dianTV.getVisibility());
	}

	@Test
	public void theChatListSaysItIsEmpty() {
		Activity chat = AppHost.follow(new Intent(AppHost.app(), MessageActivityChat.class));
		assertEquals(0, ((ListView) chat.findViewById(cn.norvotor.R.id.chatListView)).getCount());
		assertTrue(AppHost.texts(chat).contains("暂无会话"));
	}

	@Test
	public void myQuestionsPageThroughTheSeededQuestions() {
		ListView lv = list(open("my_ask"));
		assertEquals(10, rows(lv));
		assertEquals("显示更多信息 [第1页/共2页]", footer(lv));
		assertEquals("蓝鲸A3多久做一次小保养？", cell(lv, 0, "titleV"));
		// A question with replies shows "回答:1"; one without shows "未回答", as the last row below
		// shows.
		assertEquals("回答:1", cell(lv, 0, "reply_numV"));
		tapFooterUntil(lv, 12);
		assertEquals("已经到结尾了 [第2页/共2页]", footer(lv));
		assertEquals("电瓶亏电怎么处理？", cell(lv, 11, "titleV"));
		assertEquals("未回答", cell(lv, 11, "reply_numV"));
	}

	@Test
	public void myAnswersListTheSeededAnswers() {
		Activity q = open("my_ask");
		// tv1 switches the screen to the user's answers, which fit on one page of 3 rows.
		AppHost.tap(q, "tv1");
		final ListView lv = list(q);
		AppHost.run(5000, () -> rows(lv) == 3 && footer(lv).contains("页/共"));
		assertEquals("已经到结尾了 [第1页/共1页]", footer(lv));
		assertEquals("青松X7保养一次多少钱？", cell(lv, 0, "titleV"));
		assertEquals("小保养大概600元左右。", cell(lv, 0, "acontentV"));
	}

	/** HttpClientUtils: a reply with pageNo, pageSize, pageCount and total reaches the list once. */
	@Test
	public void aFullPageWithAllFourPagingFieldsIsListedOnce() throws Exception {
		HttpServer server = (HttpServer) AccountScreensTest.stub("server");
		// the old API's question reply as it would be with "total" too
		HttpContext ctx = server.createContext("/old/method=myQuestionAsk", ex -> {
			// The whole request body is read (the "\\A" delimiter makes Scanner return it at once)
			// and its nowtime value is echoed back, or "" when there is none.
			Matcher m = Pattern.compile("nowtime=(\\d+)").matcher(new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
			byte[] b;
			try {
				JSONArray data = new JSONArray();
				for (int i = 1; i <= 10; i++) {
					// Ten questions fill one page of pageSize 10, out of pageCount 2 and a total
					// of 12.
					data.put(new JSONObject().put("qid", i).put("title", "问题" + i).put("reply_num", "0").put("class", "用车").put("date", "2025-01-01 08:00:00"));
				}
				b = new JSONObject().put("nowtime", m.find() ? m.group(1) : "").put("responseCode", "1").put("responseComment", "查询成功")
						.put("pageNo", 1).put("pageSize", 10).put("pageCount", 2).put("total", 12).put("data", data).toString().getBytes("UTF-8");
			} catch (org.json.JSONException e) {
				// JSONException is wrapped because the handler may only throw IOException.
				throw new java.io.IOException(e);
			}
			// The content length is the byte length of the UTF-8 body, not its character count.
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		try {
			ListView lv = list(open("my_ask"));
			// An extra 500 ms lets any second delivery of the reply show up; the list must still
			// hold the 10 rows just once.
			AppHost.run(500);
			assertEquals(10, rows(lv));
			assertEquals("显示更多信息 [第1页/共2页]", footer(lv));
		} finally {
			// Removing the context in finally happens even when an assertion fails.
			server.removeContext(ctx);
		}
	}
}
