package com.telvonor.mimusops.mobile.utils;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Depth transform: a page leaving to the left slides away as usual, and a page leaving to the
 * right stays in place, fading out and shrinking down to MIN_SCALE.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

	private static final float MIN_SCALE = 0.75f;

	@Override
	public void transformPage(View view, float position) {
		int pageWidth = view.getWidth();

		if (position < -1) {
			// off-screen to the left
			view.setAlpha(0);
		} else if (position <= 0) {
			// moving to the left: default slide
			view.setAlpha(1);
			view.setTranslationX(0);
			view.setScaleX(1);
			view.setScaleY(1);
		} else if (position <= 1) {
			// moving to the right: fade out, counter the slide and scale down
			view.setAlpha(1 - position);
			view.setTranslationX(pageWidth * -position);
			float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
			view.setScaleX(scaleFactor);
			view.setScaleY(scaleFactor);
		} else {
			// off-screen to the right
			view.setAlpha(0);
		}
	}
}
