/*
 * Shows one image full screen as a dialog fragment, with a spinner that tracks loading progress.
 * The image URL comes from the constructor and from the arguments Bundle, which onAttach reads
 * back. onCreateView switches the window to full screen, hides the activity's shared menu bar, and
 * loads the image through an ImageFetcher backed by a "thumbs" cache. onDestroy undoes the window
 * flags and shows the menu bar again.
 */
package com.telvonor.mimusops.mobile.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.Log;
import com.telvonor.mimusops.mobile.utils.ProgressListener;
import com.telvonor.mimusops.mobile.utils.SimpleProgressListener;
import com.telvonor.mimusops.mobile.utils.caching.ImageCache;
import com.telvonor.mimusops.mobile.utils.caching.ImageFetcher;

public class FullScreenImageFragment extends DialogFragment {

	
	private ImsActivity _myActivity;
	private ImageView mImage;
	private View mTabBar;
	private String _image_url;
	private ProgressBar _progressBar;

	/**
	 * Directory name that ImageCacheParams uses for this fragment's image cache.
	 */
	private static final String IMAGE_CACHE_DIR = "thumbs";
	
	
	public FullScreenImageFragment() {
	}

	public FullScreenImageFragment(ImsActivity activity) {
		_myActivity = activity;
	}
	
	
	/**
	 * The URL is read in onCreateView, and the one-argument constructor leaves it unset. It is
	 * also kept in the arguments, so a fragment the system re-creates shows the same image.
	 */
	public FullScreenImageFragment(ImsActivity activity, String imageUrl) {
		_myActivity = activity;
		_image_url = imageUrl;
		Bundle args = new Bundle();
		args.putString("image_url", imageUrl);
		setArguments(args);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be an ImsActivity or this cast fails; reading the arguments here restores
		// the URL even when the fragment was built with no arguments to its constructor.
		_myActivity = (ImsActivity) context;
		if (getArguments() != null)
			_image_url = getArguments().getString("image_url");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// FLAG_FORCE_NOT_FULLSCREEN takes priority over FLAG_FULLSCREEN, so it is cleared as well
		// for full screen to take effect.
		_myActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        _myActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // mMenuBar is static on ScanMapActivityImsMobile; onDestroy makes it visible again.
        ScanMapActivityImsMobile.mMenuBar.setVisibility(View.INVISIBLE);
        
		if(_myActivity == null)
			_myActivity = (ImsActivity) getActivity();
		
		View _view = inflater.inflate(R.layout.fragment_fullscreen_forum, container, false);
		
		_progressBar = (ProgressBar)_view.findViewById(R.id.spinner_fullscreen);
		Log.i("image", _image_url);
		
		mImage = (ImageView) _view.findViewById(R.id.image_fullscreen);	
		
		//Init caching paramaters
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(_myActivity, IMAGE_CACHE_DIR);
		// Lets the memory part of the cache use a quarter of the memory available to the app.
		cacheParams.setMemCacheSizePercent(0.25f);
		
		// Images are sized using the max_heigth_image_post integer resource; the cache is
		// registered through the activity's fragment manager.
		ImageFetcher mImageFetcher = new ImageFetcher(_myActivity, _myActivity.getResources().getInteger(R.integer.max_heigth_image_post));
		mImageFetcher.addImageCache(_myActivity.getSupportFragmentManager(), cacheParams);

		
		ProgressListener pl = new SimpleProgressListener(_progressBar);	
		// SimpleProgressListener reports load progress to the spinner while loadImage fills
		// mImage.
		ImsToolKit.loadImage(_myActivity, mImageFetcher, mImage, _image_url, pl);
		
		return _view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		 // Reverses the flags set in onCreateView, in the opposite order, so the activity leaves
		 // full screen when the dialog goes away.
		 _myActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	     _myActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	     ScanMapActivityImsMobile.mMenuBar.setVisibility(View.VISIBLE);
	}

}
