package cn.norvotor;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, as the device would: the stand-in server, the manifest's
 * launcher activity, the clock, and every activity the app starts (the current tab's activity
 * inside a tab screen). Each screen shown is printed (class and visible texts) and drawn to
 * target/screens/NN_Name.png. -Dtaps=id1,id2 taps those views (by id name) in order, one on each
 * screen then shown. Left out of the normal test run; README: mvn -o -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

	int n = 0;
	Activity lastShown;

	@Test
	public void launch() {
		AppHost.reset();
		AppHost.startServer();
		String[] taps = System.getProperty("taps", "").trim().split("\\s*,\\s*");
		int t = taps[0].length() == 0 ? taps.length : 0;

		AppHost.launch();
		boolean fresh = true; // the screen on top is not drawn in its present state yet
		for (int step = 0; step < 60; step++) {
			boolean started = AppHost.run(3000, AppHost.STARTED);
			if (!started) {
				if (fresh) show(AppHost.current());
				fresh = false;
				started = AppHost.run(6000, AppHost.STARTED);
			} else if (AppHost.top() != lastShown) {
				show(AppHost.top());
			}
			if (started) {
				// the host hands the latest start first; a device stacks them in start order
				java.util.LinkedList<Intent> starts = new java.util.LinkedList<Intent>();
				for (Intent i; (i = AppHost.waitStarted(0)) != null; ) starts.addFirst(i);
				for (Intent next : starts) {
					if (AppHost.follow(next) == null) System.out.println("(not an app screen: " + next + ")");
				}
				fresh = true;
				continue;
			}
			if (t >= taps.length || AppHost.current() == null) break;
			System.out.println("tap " + taps[t]);
			AppHost.tap(AppHost.current(), taps[t++]);
			fresh = true;
		}
	}

	void show(Activity a) {
		if (a == null) return;
		lastShown = a;
		String name = a.getClass().getSimpleName();
		String title = a.getClass().getName();
		if (a instanceof TabActivity) {
			Activity child = AppHost.tabChild((TabActivity) a);
			name += "_" + child.getClass().getSimpleName();
			title += " > " + child.getClass().getName();
		}
		File png = AppHost.png(a, new File("target/screens", String.format("%02d_%s.png", ++n, name)));
		System.out.println("== " + title);
		System.out.println("   texts: " + AppHost.texts(a));
		System.out.println("   png:   " + png.getPath());
	}
}
