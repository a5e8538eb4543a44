// Stand-in for Google Play services' Circle (maps). The real maps code runs inside the Play
// services app on a device, which no registry serves. Nothing adds a circle to a map here; the
// class only holds the settings its callers set.
package com.google.android.gms.maps.model;

public final class Circle {

	private double mRadius;
	private int mStrokeColor;
	private int mFillColor;

	public void setRadius(double radius) {
		mRadius = radius;
	}

	public void setStrokeColor(int color) {
		mStrokeColor = color;
	}

	public void setFillColor(int color) {
		mFillColor = color;
	}
}
