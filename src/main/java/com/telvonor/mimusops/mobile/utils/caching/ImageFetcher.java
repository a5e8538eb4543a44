package com.telvonor.mimusops.mobile.utils.caching;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.ProgressListener;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images into ImageViews by handing each load on to ImsToolKit.loadImage, which downloads
 * the right size for the screen and caches it. While the fetcher's work is paused, its loads are
 * held and start when the work resumes; after setExitTasksEarly(true) it starts no load.
 */
public class ImageFetcher {

	/** A load asked while its fetcher was paused. */
	private static class HeldLoad {
		ImageFetcher fetcher;
		String data;
		ProgressListener listener;
	}

	/** Held loads by view, for every fetcher: the last load asked for a view replaces the one before. */
	private static final Map<ImageView, HeldLoad> sHeld = new WeakHashMap<ImageView, HeldLoad>();

	private Context mContext;
	private int mImageWidth;
	private int mImageHeight;
	private ImageCache.ImageCacheParams mCacheParams;
	private int mLoadingImage;
	private boolean mPauseWork = false;
	private boolean mExitTasksEarly = false;

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		mContext = context;
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
	}

	public ImageFetcher(Context context, int imageSize) {
		this(context, imageSize, imageSize);
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mCacheParams = cacheParams;
	}

	/**
	 * Kept for the fetcher's settings; ImsToolKit shows its own placeholder while it loads.
	 */
	public void setLoadingImage(int resId) {
		mLoadingImage = resId;
	}

	/**
	 * Loads data (an image URL or a path on the files host) into imageView.
	 */
	public void loadImage(String data, ImageView imageView, ProgressListener listener) {
		if (mExitTasksEarly) {
			return;
		}
		synchronized (sHeld) {
			if (mPauseWork) {
				HeldLoad held = new HeldLoad();
				held.fetcher = this;
				held.data = data;
				held.listener = listener;
				sHeld.put(imageView, held);
				return;
			}
		}
		ImsToolKit.loadImage(mContext, this, imageView, data, listener);
	}

	/**
	 * Drops the load held for imageView, if any. A download ImsToolKit has started runs to its end.
	 */
	public static void cancelWork(ImageView imageView) {
		synchronized (sHeld) {
			sHeld.remove(imageView);
		}
	}

	public void setPauseWork(boolean pauseWork) {
		Map<ImageView, HeldLoad> resumed = new WeakHashMap<ImageView, HeldLoad>();
		synchronized (sHeld) {
			mPauseWork = pauseWork;
			if (pauseWork) {
				return;
			}
			Iterator<Map.Entry<ImageView, HeldLoad>> it = sHeld.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<ImageView, HeldLoad> entry = it.next();
				if (entry.getValue().fetcher == this) {
					resumed.put(entry.getKey(), entry.getValue());
					it.remove();
				}
			}
		}
		for (Map.Entry<ImageView, HeldLoad> entry : resumed.entrySet()) {
			loadImage(entry.getValue().data, entry.getKey(), entry.getValue().listener);
		}
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		setPauseWork(false);
	}

	/**
	 * Writes the HTTP response cache, which holds the downloaded images, out to its files.
	 */
	public void flushCache() {
		HttpResponseCache cache = HttpResponseCache.getInstalled();
		if (cache != null) {
			cache.flush();
		}
	}

	/**
	 * Writes the cache out. The HTTP response cache is shared by the whole process, so it stays
	 * open.
	 */
	public void closeCache() {
		flushCache();
	}
}
