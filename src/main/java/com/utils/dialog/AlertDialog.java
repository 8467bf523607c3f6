/*
 * The whole view tree is built in code: a white rounded card with a title, a message, a divider
 * and a row of two equal-width buttons, all sized from the screen density. The title, the divider
 * and the buttons start hidden and are revealed by setTitle or setButton, while the message view
 * is always present. Because show() runs in the constructor, every setter changes a dialog that is
 * already on screen.
 */
package com.utils.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's own alert (not Android's): the constructor shows it at once, and the setters fill in
 * the title, the message and the buttons, each shown once it is set. A button closes the dialog
 * and then runs its listener (a null listener just closes). A tab's child screen shows it on its
 * tab host, which owns the window.
 */
public class AlertDialog {
	private final Dialog dialog;
	private final TextView titleTV, messageTV, negativeTV, positiveTV;
	private final View buttonLine;

	public AlertDialog(Context context) {
		// Only an Activity that has a parent switches owner; any other Context, including a
		// top-level activity, is used as given.
		Context owner = context;
		if (context instanceof Activity && ((Activity) context).getParent() != null)
			owner = ((Activity) context).getParent();
		// dp is pixels per density-independent pixel. For example, 2.0 on xhdpi turns 280 * dp
		// into a 560-pixel minimum width.
		float dp = owner.getResources().getDisplayMetrics().density;

		dialog = new Dialog(owner);
		// This must come before setContentView, and the card draws its own title instead.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout root = new LinearLayout(owner);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setMinimumWidth((int) (280 * dp));
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		bg.setCornerRadius(8 * dp);
		root.setBackground(bg);

		titleTV = new TextView(owner);
		titleTV.setTextColor(0xFF222222);
		titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleTV.setTypeface(Typeface.DEFAULT_BOLD);
		titleTV.setGravity(Gravity.CENTER);
		titleTV.setPadding((int) (16 * dp), (int) (16 * dp), (int) (16 * dp), 0);
		titleTV.setVisibility(View.GONE);
		root.addView(titleTV);

		messageTV = new TextView(owner);
		messageTV.setTextColor(0xFF444444);
		messageTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		messageTV.setGravity(Gravity.CENTER);
		messageTV.setPadding((int) (16 * dp), (int) (16 * dp), (int) (16 * dp), (int) (16 * dp));
		root.addView(messageTV);

		buttonLine = new View(owner);
		buttonLine.setBackgroundColor(0xFFDDDDDD);
		buttonLine.setVisibility(View.GONE);
		// Math.max keeps the divider at least one pixel high even below density 1, where for
		// example 0.75 would truncate to 0.
		root.addView(buttonLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, (int) dp)));

		LinearLayout buttons = new LinearLayout(owner);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		negativeTV = button(owner, dp, 0xFF666666);
		positiveTV = button(owner, dp, 0xFF387D98);
		// Width 0 with weight 1 splits the row evenly. If only one button is set, the GONE one
		// takes no space and the other fills the row.
		buttons.addView(negativeTV, new LinearLayout.LayoutParams(0, (int) (48 * dp), 1));
		buttons.addView(positiveTV, new LinearLayout.LayoutParams(0, (int) (48 * dp), 1));
		root.addView(buttons);

		dialog.setContentView(root);
		// The transparent window lets the card's rounded corners show instead of the default
		// dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();
	}

	/**
	 * Each button starts GONE, so it appears only after setButton.
	 */
	private static TextView button(Context context, float dp, int color) {
		TextView tv = new TextView(context);
		tv.setTextColor(color);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv.setGravity(Gravity.CENTER);
		tv.setVisibility(View.GONE);
		return tv;
	}

	public void setTitle(String title) {
		titleTV.setText(title);
		titleTV.setVisibility(View.VISIBLE);
	}

	/**
	 * Unlike the title, the message view stays visible even if it is never set, leaving its
	 * padding as blank space.
	 */
	public void setMessage(String message) {
		messageTV.setText(message);
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		setButton(positiveTV, text, listener);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		setButton(negativeTV, text, listener);
	}

	private void setButton(TextView button, String text, final View.OnClickListener listener) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		// The divider appears as soon as either button is set.
		buttonLine.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing comes first, so a listener that opens another screen does so with
				// this dialog already closed.
				dialog.dismiss();
				if (listener != null)
					listener.onClick(v);
			}
		});
	}
}
