/*
 * Receives start, progress and end events from a long-running task.
 */
package com.telvonor.mimusops.mobile.utils;

public interface ProgressListener {
	/**
	 * show progress bar
	 */
	public void initProgress(int maxProgress);
	public void showProgress(int currentProgress); 
	public void failLongTask();
	public void succeedLongTask();
}
