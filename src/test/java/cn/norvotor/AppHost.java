package cn.norvotor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The host's part under Robolectric, shared by the launcher and the tests: the stand-in server,
 * the clock, the activities the app starts (a stack, paused and resumed as Android would), the
 * current tab's activity inside a TabActivity (its window content put into the tab content, as
 * LocalActivityManager does), and looking at a screen (texts, PNG, tapping a view by id name).
 */
public class AppHost {

	/** One built activity; for a TabActivity also its tab activities by tag and the shown one. */
	static class Screen {
		ActivityController<? extends Activity> c;
		boolean resumed = true, stopped;
		Map<String, Screen> tabs = new java.util.HashMap<String, Screen>();
		Screen shownTab;
		String tag;
	}

	static final List<Screen> stack = new ArrayList<Screen>();
	static final Map<Activity, Screen> screens = new IdentityHashMap<Activity, Screen>();

	/** Forgets the activities of an earlier test. */
	public static void reset() {
		stack.clear();
		screens.clear();
		// the app's static state outlives a test in the same sandbox, as the server's does
		com.core.utils.UserInfo.clearAll();
		com.core.utils.VolleyCoreUtils.getHeaders4Json.remove("USER-ACCESS-TOKEN");
		com.core.utils.VolleyCoreUtils.getHeaders4String.remove("USER-ACCESS-TOKEN");
		cn.norvotor.stub.StubServer.start();
		cn.norvotor.stub.StubServer.reset();
		// and requests an earlier test left under way must not answer into this one
		com.android.volleyUtils.VolleyUtils1.getInstance().cancelAll(new com.android.volley.RequestQueue.RequestFilter() {
			public boolean apply(com.android.volley.Request<?> request) {
				return true;
			}
		});
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void startServer() {
		cn.norvotor.stub.StubServer.start();
	}

	// As on Android, URLConnection.getContent() gives the stream for every type (BitmapManager casts
	// it to InputStream); the JVM's desktop handlers answer image/* with an AWT image source. Once per JVM.
	static {
		try {
			java.net.URLConnection.setContentHandlerFactory(new java.net.ContentHandlerFactory() {
				public java.net.ContentHandler createContentHandler(String mimetype) {
					return new java.net.ContentHandler() {
						public Object getContent(java.net.URLConnection c) throws java.io.IOException {
							return c.getInputStream();
						}
					};
				}
			});
		} catch (Error alreadySetByAnotherSandbox) {
		}
	}

	/**
	 * Lets ms of app time pass in 10 ms steps, with short real sleeps for the server's replies;
	 * stops once until is true. Each step runs the tasks due, at most 200: a view that re-posts
	 * itself until its animation ends (Gallery's fling) needs the clock to move on.
	 */
	public static boolean run(long ms, Callable<Boolean> until) {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		try {
			for (long t = 0; ; t += 10) {
				for (int n = 0; n < 200 && !main.isIdle(); n++) main.runOneTask();
				if (until != null && until.call()) return true;
				if (t >= ms) return false;
				if (t % 100 == 0) Thread.sleep(50);
				ShadowSystemClock.advanceBy(10, TimeUnit.MILLISECONDS);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void run(long ms) {
		run(ms, null);
	}

	/** True once the app has started an activity that is not followed yet. */
	public static final Callable<Boolean> STARTED = new Callable<Boolean>() {
		public Boolean call() {
			return shadowOf(app()).peekNextStartedActivity() != null;
		}
	};

	/** Lets the clock run until the app starts an activity (at most ms); returns its intent or null. */
	public static Intent waitStarted(long ms) {
		run(ms, STARTED);
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Starts the manifest's launcher activity. */
	public static Activity launch() {
		Intent i = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return follow(i);
	}

	/** Builds the activity an intent names, as Android would start it: the one shown before is paused and stopped. Null if no app screen answers it. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Intent intent) {
		String cls = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
		if (cls == null) {
			ResolveInfo ri = app().getPackageManager().resolveActivity(intent, 0);
			if (ri == null || ri.activityInfo == null) return null;
			cls = ri.activityInfo.name;
		}
		Screen prev = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (prev != null && !prev.c.get().isFinishing()) {
			pause(prev);
			prev.c.stop();
			prev.stopped = true;
		}
		Screen s = new Screen();
		try {
			s.c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(cls, true, AppHost.class.getClassLoader()), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		stack.add(s);
		screens.put(s.c.get(), s);
		return current();
	}

	/** The newest activity built, finishing or not. */
	public static Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).c.get();
	}

	/** The activity shown now: finished ones are destroyed and the one below comes back; a TabActivity gets its current tab built. */
	public static Activity current() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen s = stack.get(i);
			if (!s.c.get().isFinishing()) continue;
			for (Screen t : s.tabs.values()) end(t);
			end(s);
			stack.remove(i);
		}
		if (stack.isEmpty()) return null;
		Screen top = stack.get(stack.size() - 1);
		if (top.stopped) {
			top.c.restart();
			top.stopped = false;
		}
		resume(top);
		Activity a = top.c.get();
		if (a instanceof TabActivity) tabChild((TabActivity) a);
		return a;
	}

	/** The current tab's activity of a TabActivity, built (or resumed) with the tab activity as its parent. */
	@SuppressWarnings("unchecked")
	public static Activity tabChild(TabActivity host) {
		Screen hs = screens.get(host);
		TabHost th = host.getTabHost();
		TabHost.TabSpec spec = ((ShadowTabHost) Shadow.extract(th)).getCurrentTabSpec();
		String tag = spec.getTag();
		if (hs.shownTab != null && tag.equals(hs.shownTab.tag)) return hs.shownTab.c.get();
		if (hs.shownTab != null) {
			pause(hs.shownTab);
			hs.shownTab.c.get().getWindow().getDecorView().setVisibility(View.GONE);
		}
		Screen s = hs.tabs.get(tag);
		if (s == null) {
			Intent in = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
			s = new Screen();
			s.tag = tag;
			try {
				s.c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(in.getComponent().getClassName(), true, AppHost.class.getClassLoader()), in);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			shadowOf(s.c.get()).setParent(host);
			s.c.create().start().postCreate(null).resume();
			hs.tabs.put(tag, s);
			screens.put(s.c.get(), s);
			((ViewGroup) host.findViewById(android.R.id.tabcontent)).addView(s.c.get().getWindow().getDecorView(),
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			resume(s);
		}
		s.c.get().getWindow().getDecorView().setVisibility(View.VISIBLE);
		hs.shownTab = s;
		return s.c.get();
	}

	static void end(Screen s) {
		pause(s);
		if (!s.stopped) s.c.stop();
		s.c.destroy();
		screens.remove(s.c.get());
	}

	static void pause(Screen s) {
		if (s.shownTab != null) pause(s.shownTab);
		if (s.resumed) s.c.pause();
		s.resumed = false;
	}

	static void resume(Screen s) {
		if (!s.resumed) s.c.resume();
		s.resumed = true;
		if (s.shownTab != null) resume(s.shownTab);
	}

	/** The shown view with that id name (R.id.<name>), searched on the whole screen, tab content included. */
	public static View find(Activity a, String idName) {
		int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
		if (id == 0) throw new IllegalArgumentException("no id " + idName);
		View v = find(a.getWindow().getDecorView(), id);
		if (v == null) throw new IllegalArgumentException("no shown view " + idName + " on " + a.getClass().getName());
		return v;
	}

	static View find(View v, int id) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v.getId() == id) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), id);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** Taps the shown view with that id name, as a user would, and lets the app answer. */
	public static void tap(Activity a, String idName) {
		find(a, idName).performClick();
		run(300);
	}

	/** The texts a user sees on the screen, in layout order. */
	public static List<String> texts(Activity a) {
		List<String> out = new ArrayList<String>();
		texts(a.getWindow().getDecorView(), out);
		return out;
	}

	static void texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t == null || t.length() == 0) t = ((TextView) v).getHint();
			if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
		}
	}

	/** Draws the screen (its window, tab content included) into a PNG file. */
	public static File png(Activity a, File file) {
		try {
			View v = a.getWindow().getDecorView();
			DisplayMetrics dm = a.getResources().getDisplayMetrics();
			v.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
			v.layout(0, 0, dm.widthPixels, dm.heightPixels);
			Bitmap bm = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
			bm.eraseColor(0xFFFFFFFF);
			v.draw(new Canvas(bm));
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return file;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
