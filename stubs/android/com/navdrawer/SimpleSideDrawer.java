// Stand-in for the simple-side-drawer library (com.navdrawer), which no registry serves: a small
// working replacement. The left behind-view is inflated into the activity's content frame, hidden,
// so activity.findViewById finds its views; toggleLeftDrawer shows and hides it.
package com.navdrawer;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SimpleSideDrawer {

	private final Activity activity;
	private View leftBehindView;

	public SimpleSideDrawer(Activity activity) {
		this.activity = activity;
	}

	public View setLeftBehindContentView(int layout) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		if (leftBehindView != null) {
			content.removeView(leftBehindView);
		}
		leftBehindView = LayoutInflater.from(activity).inflate(layout, content, false);
		int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.8f);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT);
		if (leftBehindView.getBackground() == null) {
			Drawable background = activity.getWindow().getDecorView().getBackground();
			if (background != null && background.getConstantState() != null) {
				leftBehindView.setBackgroundDrawable(background.getConstantState().newDrawable());
			}
		}
		// Touches on the open drawer stay in it.
		leftBehindView.setClickable(true);
		leftBehindView.setVisibility(View.GONE);
		content.addView(leftBehindView, params);
		return leftBehindView;
	}

	public void toggleLeftDrawer() {
		if (leftBehindView == null) {
			return;
		}
		if (leftBehindView.getVisibility() == View.VISIBLE) {
			leftBehindView.setVisibility(View.GONE);
		} else {
			// Shown at once on top of the content, whereas the library slides the content view
			// aside with an animation.
			leftBehindView.setVisibility(View.VISIBLE);
			leftBehindView.bringToFront();
		}
	}
}
