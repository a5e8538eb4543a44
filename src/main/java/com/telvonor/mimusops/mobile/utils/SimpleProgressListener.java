/*
 * Shows the given view while a task runs and hides it when the task fails or succeeds; a null view
 * is tolerated and only logging happens.
 */
package com.telvonor.mimusops.mobile.utils;

import android.view.View;

public class SimpleProgressListener implements ProgressListener{
	final static String TAG = ImsToolKit.getTagClass(ProgressListener.class);
	View mProgressBar;
	public SimpleProgressListener(View progressBar){
		mProgressBar = progressBar;
	}
	@Override
	public void initProgress(int maxProgress) {
		Log.i(TAG,"initProgress :show progress bar");
		if (mProgressBar!=null) mProgressBar.setVisibility(View.VISIBLE);
		
	}

	@Override
	public void showProgress(int currentProgress) {
		Log.i(TAG,"showProgress :show progress bar");
		if (mProgressBar!=null) mProgressBar.setVisibility(View.VISIBLE);
		
	}

	@Override
	public void failLongTask() {
		Log.i(TAG,"failLongTask :dismmiss progress bar");
		// INVISIBLE hides the view but keeps its space in the layout, unlike GONE.
		if (mProgressBar!=null) mProgressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void succeedLongTask() {
		Log.i(TAG,"succeedLongTask :dismmiss progress bar");
		if (mProgressBar!=null) mProgressBar.setVisibility(View.INVISIBLE);
		
	}

}
