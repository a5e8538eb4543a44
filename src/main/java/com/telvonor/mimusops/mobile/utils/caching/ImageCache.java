package com.telvonor.mimusops.mobile.utils.caching;

import android.content.Context;

import java.io.File;

/**
 * Cache settings of an ImageFetcher. The images themselves are cached by ImsToolKit's loads,
 * through the process HTTP response cache that ScanMapActivityImsMobile installs.
 */
public class ImageCache {

	/**
	 * The settings: a cache folder under the app's cache dir, and the share of the app's memory
	 * the memory cache may use.
	 */
	public static class ImageCacheParams {
		public File diskCacheDir;
		public int memCacheSize;

		public ImageCacheParams(Context context, String diskCacheDirectoryName) {
			diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
		}

		/**
		 * @param percent share of the maximum heap, 0.25 for a quarter
		 */
		public void setMemCacheSizePercent(float percent) {
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}
}
