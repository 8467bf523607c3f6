/*
 * Robolectric tests for the account screens reached from the login screen and from the "我的" tab;
 * setUp resets AppHost, starts its server and opens MainTabActivity for each test. stub reads a
 * static field of StubServer through reflection, so tests can inspect or change the server's data,
 * and MessageTest reuses it together with logIn and myTab. Typing, toast reading and the login tap
 * come from LoginActivityTest. Server-side effects are checked by logging in again with the new
 * password or by changing the server's data and repeating a request.
 */
package cn.norvotor.myInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.norvotor.AppHost;
import cn.norvotor.MainTabActivity;
import cn.norvotor.stub.StubServer;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Register, find password, change password, edit the nickname, about and the update check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountScreensTest {

	/**
	 * Set in setUp. The register test replaces it with the MainTabActivity that registering
	 * starts.
	 */
	MainTabActivity main;

	@Before
	public void setUp() {
		AppHost.reset();
		AppHost.startServer();
		main = (MainTabActivity) AppHost.follow(new Intent(AppHost.app(), MainTabActivity.class));
	}

	/** A static of the stand-in server: "db" (the data it holds now), "server" (its HttpServer). */
	static Object stub(String name) throws Exception {
		// getDeclaredField throws NoSuchFieldException for an unknown name. setAccessible allows
		// reading a private field, and get(null) works only because the field is static.
		Field f = StubServer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static String text(Activity a, String id) {
		// AppHost.find resolves the view by its id name; the cast fails with ClassCastException if
		// the view is not a TextView.
		return ((TextView) AppHost.find(a, id)).getText().toString();
	}

	/** Logs the seeded user in on the login screen; back on the screen before it. */
	static void logIn(String pwd) {
		Activity login = AppHost.follow(new Intent(AppHost.app(), LoginActivity.class));
		// topRadioButton2 switches the login screen to phone-and-password login before the fields
		// are typed.
		AppHost.tap(login, "topRadioButton2");
		LoginActivityTest.type(login, "phoneNo_et", "13800000000");
		LoginActivityTest.type(login, "password_et", pwd);
		LoginActivityTest.login(login);
		// The latest toast is the failure message, so a refused login shows why.
		assertTrue(LoginActivityTest.toast(), login.isFinishing());
		AppHost.current();
	}

	/** The "我的" tab, its data loaded. */
	static Activity myTab(MainTabActivity main) {
		// Selects the "我的" tab, then waits up to 3000 ms for itemTextView to exist, taken as the
		// sign that the tab's data has loaded.
		AppHost.tap(main, "mainTabBtn3");
		final Activity my = AppHost.tabChild(main);
		AppHost.run(3000, () -> my.findViewById(cn.norvotor.R.id.itemTextView) != null);
		return my;
	}

	/** The login screen's 注册 (register_tv) or 忘记密码 (forgetPwd_tv), with an SMS code asked for phone. */
	static Activity form(String link, String phone) {
		Activity login = AppHost.follow(new Intent(AppHost.app(), LoginActivity.class));
		AppHost.tap(login, link);
		// Follows the register or find-password screen that the link starts, then asks for an SMS
		// code for phone.
		Activity f = AppHost.follow(AppHost.waitStarted(0));
		LoginActivityTest.type(f, "phoneNo_et", phone);
		AppHost.tap(f, "password_validate_btn_shortmsg");
		// Waits until the toast confirming that a code was sent appears.
		AppHost.run(3000, () -> LoginActivityTest.toast().startsWith("验证码已发送至"));
		return f;
	}

	@Test
	public void registerWithTheTextedCodeLandsLoggedInOnTheMainTabs() {
		Activity f = form("register_tv", "13700000001");
		assertEquals("注册", text(f, "title_tv"));
		// The phone is masked in the toast: 13700000001 keeps its first three and last four
		// digits, giving 137****0001.
		assertEquals("验证码已发送至137****0001", LoginActivityTest.toast());
		AppHost.tap(f, "submit_tv");
		// Submitting with only the phone filled is refused with a prompt, before any request is
		// made.
		assertEquals("请输入手机号、验证码和密码", LoginActivityTest.toast());
		// lastSmsCode gives the code the server issued for this phone.
		LoginActivityTest.type(f, "password_validate", StubServer.lastSmsCode("13700000001"));
		LoginActivityTest.type(f, "password_et", "abcdef");
		AppHost.tap(f, "submit_tv");
		// Waits up to 5000 ms for the screen that a successful registration starts.
		Intent next = AppHost.waitStarted(5000);
		assertTrue(f.isFinishing());
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		main = (MainTabActivity) AppHost.follow(next);
		assertEquals(0, MainTabActivity.mTabHost.getCurrentTab());
		// The new user's nickname, 用户0001, carries the last four digits of 13700000001.
		assertEquals("13700000001\n昵称：用户0001", text(myTab(main), "uidV"));
		// The registration password is stored in preferences through CommonUtils.
		assertEquals("abcdef", new CommonUtils(main).getString("pwd", ""));
	}

	@Test
	public void findPasswordSetsANewOneThatLogsIn() {
		Activity f = form("forgetPwd_tv", "13800000000");
		assertEquals("找回密码", text(f, "title_tv"));
		LoginActivityTest.type(f, "password_validate", StubServer.lastSmsCode("13800000000"));
		LoginActivityTest.type(f, "password_et", "newpass1");
		AppHost.tap(f, "submit_tv");
		assertEquals(MainTabActivity.class.getName(), AppHost.waitStarted(5000).getComponent().getClassName());
		assertTrue(f.isFinishing());
		AppHost.current();
		// A login with the new password succeeds only if the server kept it.
		logIn("newpass1"); // the server holds the new password
	}

	@Test
	public void aWrongCodeIsRefusedWithTheServersMessage() {
		Activity f = form("forgetPwd_tv", "13800000000");
		// "12345" is not the code the server sent, so the server's error message comes back as a
		// toast, the form stays open and nothing is started.
		LoginActivityTest.type(f, "password_validate", "12345");
		LoginActivityTest.type(f, "password_et", "newpass1");
		AppHost.tap(f, "submit_tv");
		AppHost.run(3000, () -> "验证码错误".equals(LoginActivityTest.toast()));
		assertEquals("验证码错误", LoginActivityTest.toast());
		assertFalse(f.isFinishing());
		assertNull(AppHost.waitStarted(0));
	}

	@Test
	public void changePasswordChecksTheOldOneAndKeepsTheNewOne() {
		logIn("123456");
		AppHost.tap(myTab(main), "password_update");
		final Activity p = AppHost.follow(AppHost.waitStarted(0));
		// A wrong old password is tried first; it must be refused and leave the screen open.
		LoginActivityTest.type(p, "oldPassword_et", "654321");
		LoginActivityTest.type(p, "newPassword_et", "second2");
		AppHost.tap(p, "submit_tv");
		AppHost.run(3000, () -> "原密码错误".equals(LoginActivityTest.toast()));
		assertEquals("原密码错误", LoginActivityTest.toast());
		assertFalse(p.isFinishing());
		LoginActivityTest.type(p, "oldPassword_et", "123456");
		AppHost.tap(p, "submit_tv");
		// With the right old password the screen closes, the success toast shows, and the new
		// password replaces the stored one.
		AppHost.run(3000, () -> p.isFinishing());
		assertEquals("密码修改成功", LoginActivityTest.toast());
		assertEquals("second2", new CommonUtils(main).getString("pwd", ""));
		AppHost.current();
		logIn("second2");
	}

	@Test
	public void aNewNicknameShowsOnMyInfo() {
		logIn("123456");
		AppHost.tap(myTab(main), "my_info");
		final Activity info = AppHost.follow(AppHost.waitStarted(0));
		// Waits for the seeded user's nickname before opening its edit screen.
		AppHost.run(3000, () -> text(info, "nickname_tv").equals("小诺"));
		AppHost.tap(info, "nickname_tl");
		final Activity m = AppHost.follow(AppHost.waitStarted(0));
		assertEquals("小诺", ((EditText) AppHost.find(m, "value_et")).getText().toString());
		LoginActivityTest.type(m, "value_et", "新昵称");
		AppHost.tap(m, "submit_tv");
		AppHost.run(3000, () -> m.isFinishing());
		// After the edit screen closes, the info screen is on top again and shows the new
		// nickname.
		assertEquals(info, AppHost.current());
		AppHost.run(3000, () -> text(info, "nickname_tv").equals("新昵称"));
		assertEquals("新昵称", text(info, "nickname_tv"));
	}

	@Test
	public void aboutShowsTheVersion() {
		AppHost.tap(myTab(main), "about_us");
		Activity about = AppHost.follow(AppHost.waitStarted(0));
		assertEquals("诺沃车", text(about, "appName_tv"));
		assertEquals("版本 1.0.0", text(about, "version_tv"));
	}

	@Test
	public void theUpdateCheckSaysUpToDateOrOffersTheNewerVersion() throws Exception {
		final Activity my = myTab(main);
		AppHost.tap(my, "upgrade");
		AppHost.run(3000, () -> "已是最新版本".equals(LoginActivityTest.toast()));
		assertEquals("已是最新版本", LoginActivityTest.toast());
		// No update dialog yet: dialogTitle gives "" when no dialog text contains "发现新版本".
		assertEquals("", dialogTitle());

		((JSONObject) stub("db")).getJSONObject("appVersions").getJSONObject("android").put("versionCode", 2).put("versionName", "1.1.0");
		AppHost.tap(my, "upgrade");
		AppHost.run(3000, () -> dialogTitle().length() > 0);
		assertEquals("发现新版本 1.1.0", dialogTitle());
		// Tapping 立即下载 starts an ACTION_VIEW intent for the server's download address.
		MyInfoIndexActivityTest.tapDialogButton("立即下载");
		Intent download = AppHost.waitStarted(0);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(Uri.parse(Config.ip + "h5/download/android"), download.getData());
	}

	/** The title of the update dialog shown last, "" if none. */
	static String dialogTitle() {
		// The latest dialog's decor view is searched for views whose text contains "发现新版本", and
		// the first match's full text is returned. The result is "" when there is no dialog or no
		// such text.
		ArrayList<View> found = new ArrayList<View>();
		if (ShadowDialog.getLatestDialog() != null) {
			ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "发现新版本", View.FIND_VIEWS_WITH_TEXT);
		}
		return found.isEmpty() ? "" : ((TextView) found.get(0)).getText().toString();
	}
}
