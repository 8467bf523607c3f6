package cn.norvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.norvotor.utils.Config;
import cn.norvotor.utils.DataContainer;

import com.core.utils.UserInfo;

import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The start screen (SplashActivity) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashActivityTest {

	SharedPreferences prefs;

	@Before
	public void setUp() {
		AppHost.reset();
		AppHost.startServer();
		prefs = AppHost.app().getSharedPreferences(Config.packageName + ".main_preferences", Context.MODE_PRIVATE);
	}

	/** The picture splashTopV holds is the advert the server gave (240 px wide), not splash_top. */
	static boolean showsAdvert(SplashActivity s) {
		ImageView top = (ImageView) s.findViewById(R.id.splashTopV);
		return top.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) top.getDrawable()).getBitmap().getWidth() == 240;
	}

	@Test
	public void aReturningUserIsLoggedInAndSkipsToTheMainTabsAndTheAdvertIsKeptForTheNextStart() {
		prefs.edit().putString("isFirstRun", "false").putString("tel", "13800000000").putString("pwd", "123456").commit();
		SplashActivity.dealerHtmlUrl = null;
		final SplashActivity splash = (SplashActivity) AppHost.launch();
		final WebView web = (WebView) splash.findViewById(R.id.webView);
		AppHost.run(1000, () -> shadowOf(web).getLastLoadedUrl() != null);
		assertTrue(shadowOf(web).getLastLoadedUrl().matches(Pattern.quote(Config.URLH5 + "ya/site/start?t=") + "\\d+"));
		// the start page has loaded: it is shown with its skip button, and the screen stays until it is used
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		AppHost.run(4000, () -> showsAdvert(splash) && prefs.contains("yuncarstm") && "1".equals(UserInfo.uid));

		assertFalse(DataContainer.devId.isEmpty());
		assertEquals("13800000000", UserInfo.T2_User_phone);
		assertTrue(prefs.getString("yuncarstm", "").matches("\\d+"));
		assertEquals("", SplashActivity.dealerHtmlUrl); // no maintenance page: the native dealer tab
		assertEquals(Config.ip + "img/adv-start-1.png", prefs.getString("splashTopImgStoragePath", ""));
		assertTrue(AppHost.texts(splash).contains("跳过"));
		assertNull(AppHost.waitStarted(0));
		AppHost.tap(splash, "skipBtn");
		assertEquals(MainTabActivity.class.getName(), AppHost.waitStarted(0).getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// the next start takes the advert picture from storage, before any answer of the server
		SplashActivity next = (SplashActivity) AppHost.follow(new Intent(AppHost.app(), SplashActivity.class));
		assertTrue(showsAdvert(next));
	}

	@Test
	public void aWrongStoredPasswordIsShownAndTheFirstStartGoesOnToTheGuide() {
		prefs.edit().putString("tel", "13800000000").putString("pwd", "000000").commit();
		SplashActivity splash = (SplashActivity) AppHost.launch();
		AppHost.run(1000, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals("", UserInfo.T2_token);

		// the start page fails to load: it stays hidden, and the 3 s timer goes on to the guide
		WebView web = (WebView) splash.findViewById(R.id.webView);
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_CONNECTION_REFUSED", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertFalse(AppHost.texts(splash).contains("跳过"));
		assertEquals(MyGuideViewActivity.class.getName(), AppHost.waitStarted(3000).getComponent().getClassName());
	}
}
