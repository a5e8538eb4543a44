package com.telvonor.mimusops.mobile.utils;

/**
 * The task side of progress reporting. It reports to the listener given through
 * setProgressPublisher.
 */
public interface ProgressPublisher {
	public void setProgress(int percent);
	/**
	 * Tache terminer avec succces
	 */
	public void succed();

	/**
	 * Tache terminer avec echec
	 */
	public void failed();

	public void setProgressPublisher(ProgressListener progressListener);
}
