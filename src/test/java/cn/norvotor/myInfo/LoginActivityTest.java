/*
 * Robolectric tests for LoginActivity: password login, SMS login with its countdown, the login
 * request a web page sends through the bridge, and the advert on the login screen. type, toast and
 * login are static helpers that other test classes in the package reuse. login resets the toast
 * record before its tap, so a toast left from an earlier step cannot end the wait early.
 */
package cn.norvotor.myInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.norvotor.AppHost;
import cn.norvotor.stub.StubServer;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Config;
import cn.norvotor.web.WebBridgeActivity;

import com.core.utils.UserInfo;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** LoginActivity (password and SMS login, a page's login request, its advert) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginActivityTest {

	@Before
	public void setUp() {
		AppHost.reset();
		AppHost.startServer();
	}

	/**
	 * Sets the field's text directly, with no key events.
	 */
	static void type(Activity a, String id, String text) {
		((EditText) AppHost.find(a, id)).setText(text);
	}

	static String toast() {
		// String.valueOf turns a missing toast (null) into "null", so the callers' equals and
		// startsWith checks never meet null.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** Taps 登录 and waits for the server's answer (the screen closes, or a toast tells why not). */
	static void login(final Activity a) {
		ShadowToast.reset();
		AppHost.find(a, "login_tv").performClick();
		// Waits up to 5000 ms until the screen finishes or any toast appears, whichever comes
		// first.
		AppHost.run(5000, () -> a.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void passwordLoginRefusesEmptyAndWrongThenLogsInAndStoresTheCredentials() {
		Activity login = AppHost.follow(new Intent(AppHost.app(), LoginActivity.class));
		AppHost.tap(login, "topRadioButton2");
		login(login);
		// With both fields empty the screen refuses before any request is made.
		assertEquals("请输入手机号或密码", toast());

		type(login, "phoneNo_et", "13800000000");
		type(login, "password_et", "111111");
		login(login);
		assertEquals("账号或密码错误", toast()); // the server's 422
		assertFalse(login.isFinishing());

		type(login, "password_et", "123456");
		login(login);
		assertTrue(login.isFinishing());
		// A successful login fills UserInfo and stores the phone and password in the main
		// preferences.
		assertEquals("1", UserInfo.uid);
		assertEquals("小诺", UserInfo.nickname);
		SharedPreferences prefs = AppHost.app().getSharedPreferences(Config.packageName + ".main_preferences", Context.MODE_PRIVATE);
		assertEquals("13800000000", prefs.getString("tel", ""));
		assertEquals("123456", prefs.getString("pwd", ""));
	}

	@Test
	public void smsLoginWithTheCodeTheServerSentAfterTextAndVoiceRequestsAndTheCountdown() {
		Activity login = AppHost.follow(new Intent(AppHost.app(), LoginActivity.class));
		TextView codeBtn = (TextView) AppHost.find(login, "password_validate_btn_shortmsg");
		// A seven-digit number is refused locally and the button keeps its label, so no countdown
		// starts.
		type(login, "phoneNo_et", "1380000");
		AppHost.tap(login, "password_validate_btn_shortmsg");
		assertEquals("手机号码有误", toast());
		assertEquals("获取验证码", codeBtn.getText().toString());

		type(login, "phoneNo_et", "13800000000");
		AppHost.tap(login, "password_validate_btn_shortmsg");
		AppHost.run(3000, () -> toast().startsWith("验证码已发送至138****0000"));
		// Once a code is sent, the button counts down in seconds, for example "59秒", matched here
		// as 5 followed by one digit, and it cannot be clicked.
		assertTrue(codeBtn.getText().toString().matches("5\\d秒"));
		assertFalse(codeBtn.isClickable());
		AppHost.tap(login, "password_validate_btn_voice");
		AppHost.run(3000, () -> toast().startsWith("语音验证码已发出"));
		// Idling the main looper for 61 seconds runs the countdown out, and the button returns to
		// its label and becomes clickable.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("获取验证码", codeBtn.getText().toString());
		assertTrue(codeBtn.isClickable());

		login(login);
		// SMS login with no code typed is refused locally.
		assertEquals("请输入手机号或验证码", toast());
		type(login, "password_validate", StubServer.lastSmsCode("13800000000"));
		login(login);
		assertTrue(login.isFinishing());
		// The last assertion below checks that no phone is stored in preferences after an SMS
		// login.
		assertEquals("13800000000", UserInfo.T2_User_phone);
		// only the account login keeps the password for the next start
		assertEquals("", AppHost.app().getSharedPreferences(Config.packageName + ".main_preferences", Context.MODE_PRIVATE).getString("tel", ""));
	}

	@Test
	public void aPageAskingForLoginGetsTheLoginReply() throws Exception {
		Intent open = new Intent(AppHost.app(), WebBridgeActivity.class);
		CommonUtils.putExtra(open, "site", "ya/user/center");
		Activity web = AppHost.follow(open);
		WebView page = (WebView) AppHost.find(web, "webView1");
		String call = new JSONObject().put("handlerName", "JsToAppHandler")
				.put("data", new JSONObject().put("method", "YC_GotoLoginPage").put("data", "{}").toString()).toString();
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "yy://message/" + URLEncoder.encode(call, "UTF-8"));
		Intent asked = AppHost.waitStarted(0);
		// The started login intent is marked as coming from WebBridgeActivity.
		assertTrue(CommonUtils.getExtraBoolean(asked, "fromWebBridgeActivity", false));

		Activity login = AppHost.follow(asked);
		AppHost.tap(login, "topRadioButton2");
		type(login, "phoneNo_et", "13800000000");
		type(login, "password_et", "123456");
		login(login);
		assertTrue(login.isFinishing());
		// The login result is handed to the web screen by hand, with the request intent and
		// login's result intent.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		shadowOf(web).receiveResult(asked, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		AppHost.run(100);
		String toPage = shadowOf(page).getLastLoadedUrl();
		// getLastLoadedUrl includes javascript: URLs, so the reply sent back into the page must
		// contain LoginSuccess and the user's token.
		assertTrue(toPage, toPage.contains("LoginSuccess") && toPage.contains(UserInfo.T2_token));
	}

	@Test
	public void anAdvertTapOpensItsPage() {
		final Activity login = AppHost.follow(new Intent(AppHost.app(), LoginActivity.class));
		// Waits until the advert view has been added to contentLayout.
		AppHost.run(3000, () -> ((ViewGroup) AppHost.find(login, "contentLayout")).getChildCount() > 0);
		AppHost.run(1000); // the advert's image
		AppHost.png(login, new File("target/screens/login.png"));
		AppHost.tap(login, "advV");
		Intent page = AppHost.waitStarted(0);
		assertEquals(WebBridgeActivity.class.getName(), page.getComponent().getClassName());
		// The advert's page address is passed to WebBridgeActivity as the site extra.
		assertEquals(Config.URLH5 + "ya/activity/register-gift", CommonUtils.getExtra(page, "site"));
	}
}
