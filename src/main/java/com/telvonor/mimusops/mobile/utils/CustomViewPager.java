package com.telvonor.mimusops.mobile.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off. setCurrentItem still changes the page.
 */
public class CustomViewPager extends ViewPager {

	private boolean enabledPaging = true;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param enabled false blocks swiping between pages
	 */
	public void setEnabledPaging(boolean enabled) {
		this.enabledPaging = enabled;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return enabledPaging && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return enabledPaging && super.onInterceptTouchEvent(event);
	}
}
