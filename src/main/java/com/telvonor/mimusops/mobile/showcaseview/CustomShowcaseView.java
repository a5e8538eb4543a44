package com.telvonor.mimusops.mobile.showcaseview;

import android.app.Activity;

import com.github.amlcurran.showcaseview.ShowcaseView;

/**
 * The app's entry point to ShowcaseView tutorials.
 */
public class CustomShowcaseView {

	/**
	 * ShowcaseView's own builder: each chained setting goes to it, and build() returns the
	 * ShowcaseView it made.
	 */
	public static class Builder extends ShowcaseView.Builder {

		public Builder(Activity activity) {
			super(activity);
		}
	}
}
