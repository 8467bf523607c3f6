package cn.norvotor.answers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * A modal "please wait" dialog on one activity. Show and close may be called from any thread
 * (they run on the main thread, in call order), repeatedly, and with no dialog open; a null or
 * finishing activity shows nothing. A tab's child screen shows it on its tab host, which owns the
 * window.
 */
public class WaitingDialogUtils {
	private final Activity activity;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ProgressDialog dialog;
	/** what the last show or close asked for; a show still queued after a close does nothing */
	private volatile boolean wanted = false;

	public WaitingDialogUtils(Activity activity) {
		this.activity = activity;
	}

	public void waitingDialogShow() {
		waitingDialogShow("加载中，请稍等...");
	}

	public void waitingDialogShow(final String msg) {
		wanted = true;
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (!wanted)
					return;
				Activity owner = activity;
				if (owner != null && owner.getParent() != null)
					owner = owner.getParent();
				if (owner == null || owner.isFinishing())
					return;
				try {
					if (dialog == null) {
						dialog = new ProgressDialog(owner);
						dialog.setCanceledOnTouchOutside(false);
					}
					dialog.setMessage(msg);
					if (!dialog.isShowing())
						dialog.show();
				} catch (Exception e) {
					Log.d("WaitingDialogUtils", "show: " + e);
				}
			}
		});
	}

	public void waitingDialogClose() {
		wanted = false;
		runOnMain(new Runnable() {
			@Override
			public void run() {
				try {
					if (dialog != null && dialog.isShowing())
						dialog.dismiss();
				} catch (Exception e) {
					Log.d("WaitingDialogUtils", "close: " + e);
				}
			}
		});
	}

	private void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			mainHandler.post(r);
	}
}
