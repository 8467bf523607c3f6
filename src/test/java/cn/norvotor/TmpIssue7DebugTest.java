package cn.norvotor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TmpIssue7DebugTest {
	@Test
	public void t() {
		AppHost.reset();
		AppHost.startServer();
		MainTabActivity main = (MainTabActivity) AppHost.follow(new Intent(AppHost.app(), MainTabActivity.class));
		Activity index = AppHost.tabChild(main);
		long t0 = System.currentTimeMillis();
		for (int i = 0; i < 40; i++) {
			AppHost.run(500);
			System.out.println("DBG " + (System.currentTimeMillis() - t0) + " adv=" + index.findViewById(R.id.advDefaultImg).getVisibility() + " float=" + main.findViewById(R.id.floatAdvLayout).getVisibility());
		}
	}
}
