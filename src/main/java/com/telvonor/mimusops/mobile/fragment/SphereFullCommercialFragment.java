/*
 * Shows the full-screen picture of a commercial sphere and fetches its data from the server.
 * onCreateView switches the window to fullscreen, hides the shared menu bar and registers for
 * TYPE_GET_FULL_SPHERE messages. It then sends the request for id_sphere on a background thread
 * and sets up the image fetcher. The reply comes back through onEvent, which parses it with
 * _extractData and posts the image load to the UI thread. onDestroyView unregisters the listener,
 * and onDestroy puts the window flags and the menu bar back.
 */
package com.telvonor.mimusops.mobile.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.enumerates.SphereType;
import com.telvonor.mimusops.mobile.events.MessageEvent;
import com.telvonor.mimusops.mobile.events.MessageEventListener;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.service.HttpService;
import com.telvonor.mimusops.mobile.service.MessageService;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;
import com.telvonor.mimusops.mobile.utils.ProgressListener;
import com.telvonor.mimusops.mobile.utils.SimpleProgressListener;
import com.telvonor.mimusops.mobile.utils.caching.ImageCache;
import com.telvonor.mimusops.mobile.utils.caching.ImageFetcher;

import org.json.simple.JSONObject;

public class SphereFullCommercialFragment extends Fragment implements View.OnClickListener, MessageEventListener {
	/**
	 * Network service that sends the request; it is null in a re-created instance until the
	 * background thread in onCreateView takes the activity's.
	 */
	protected HttpService hs;
	
	/**
	 * These are filled from the server reply by _extractData; _urlMedia can also come from the
	 * saved state.
	 */
	private SphereType _sphere_type;
	private String _full_content, _mime, _urlMedia;
	/**
	 * Key of the sphere to request; it is 0 after the no-argument constructor until the saved
	 * state restores it.
	 */
	private long id_sphere;
	private static final String TAG = ImsToolKit.getTagClass(SphereFullCommercialFragment.class);
	private static final String IMAGE_CACHE_DIR = "thumbs";
	
	private ImageView _commercial_picture;
	private RelativeLayout _loading_layout;
	private RelativeLayout _content_layout;
	/**
	 * This is assigned only when onCreateView restores from saved state, and onEvent's failure
	 * branch uses it only when it is non-null.
	 */
	private ProgressListener _progressListener;

	private ImageFetcher mImageFetcher;

	/**
	 * Message types that MessageService delivers to onEvent; the same array is returned by
	 * getMessageTypeToListen.
	 */
	private MessageType[] _myMessageTypeTable = { MessageType.TYPE_GET_FULL_SPHERE, };
	private Activity _myActivity;

	/**
	 * The system uses this constructor to re-create the fragment; the fields then stay at their
	 * defaults until onCreateView fills them.
	 */
	public SphereFullCommercialFragment() {
	}

	/**
	 * Values set here live only in fields, not in fragment arguments. A re-created instance gets
	 * id_sphere back from its saved state and hs from the activity.
	 */
	public SphereFullCommercialFragment(Activity activity, long id_sphere, HttpService hs) {
		this._myActivity = activity;
		this.id_sphere = id_sphere;
		this.hs = hs;
		Log.i(TAG, "Create the new instance for user");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The activity has to be known before the window flags are changed on the next lines.
		if (_myActivity == null)
			_myActivity = getActivity();
		// Fullscreen on, forced non-fullscreen off; onDestroy does the reverse.
		this._myActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this._myActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		
		View _view;
		if (ImsToolKit.isTablet(getActivity().getApplicationContext()))
			_view = inflater.inflate(R.layout.fragment_item_scan_sphere_commercial_full_layout_tablet, container, false);
		else
			_view = inflater.inflate(R.layout.fragment_item_scan_sphere_commercial_full_layout_mobile, container, false);
		// Static menu bar of the scan activity, shown again in onDestroy.
		ScanMapActivityImsMobile.mMenuBar.setVisibility(View.INVISIBLE);
		// The listener is registered before the request thread starts, so a reply cannot arrive
		// before onEvent is in place.
		MessageService.addMessageListener(_myMessageTypeTable, this);
		
		// A fragment the system re-created has its key back from the saved state.
		if (savedInstanceState != null)
			id_sphere = savedInstanceState.getLong("id_sphere", id_sphere);
		// The network push runs off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, " OnCreate  FULL COMMERCIAL : " + id_sphere);
				// A fragment the system re-created was given no service: it takes the activity's.
				if (hs == null)
					hs = ((ImsActivity) _myActivity).getNetworkService();
				
				Message msgFull = new Message(MessageType.TYPE_GET_FULL_SPHERE, JsonTools.makeSphereFull(id_sphere)
						.toJSONString());
				hs.pushToImsServer(msgFull);	
			}
		}).start();
		
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(_myActivity, IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
		mImageFetcher = new ImageFetcher(_myActivity, _myActivity.getResources().getInteger(R.integer.max_heigth_image_post));
		// The cast requires the host to be an ImsActivity; the cache is attached through its
		// support fragment manager.
		mImageFetcher.addImageCache(((ImsActivity)_myActivity).getSupportFragmentManager(), cacheParams);
		
		_loading_layout = (RelativeLayout) _view.findViewById(R.id.scan_full_sphere_loading);
		_content_layout = (RelativeLayout) _view.findViewById(R.id.full_sphere_commercial_content);
		_commercial_picture = (ImageView) _view.findViewById(R.id.full_sphere_commercial_image);
		
		View errorView = _view.findViewById(R.id.full_sphere_commercial_error_loading_label);
				
		// On restore the saved URL is loaded at once, while the new request also goes out and its
		// reply passes through onEvent.
		if (savedInstanceState != null) {
			_urlMedia = savedInstanceState.getString("url_commercial");
			Log.i(TAG, "url : " + _urlMedia);
			// Hides the loading layout when it finishes and also shows errorView on failure.
			_progressListener = new MyProgressListener(_loading_layout, errorView);
			
			if (_urlMedia != null) {
				ImsToolKit.loadImage(_myActivity, mImageFetcher, _commercial_picture, _urlMedia, _progressListener);
			} else
				_progressListener.failLongTask();
		}
		return _view;
	}
	
	@Override
	public void onDestroyView() {
		MessageService.removeHandler(this);
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		this._myActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		this._myActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ScanMapActivityImsMobile.mMenuBar.setVisibility(View.VISIBLE);		
	}

	/**
	 * Progress listener that, on failure, also reveals an error label next to what
	 * SimpleProgressListener does.
	 */
	private class MyProgressListener extends SimpleProgressListener {

		View _errorView;

		public MyProgressListener(View pb, View errorView) {
			super(pb);
			this._errorView = errorView;
		}

		@Override
		public void failLongTask() {
			super.failLongTask();
			_errorView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.full_sphere_commercial_image) {

		}

	}

	@Override
	public void onEvent(MessageEvent event) {
		// A reply carrying a "response" key is treated as a failure; any other reply is read as
		// the sphere payload.
		String data = event.get_message().get_data();
		if (JsonTools.getStringValue(data, "response") == null) {
			_extractData(data);

			// The picture loads only for red or yellow spheres with an image mime and a URL: for
			// example "image/png" passes, "video/mp4" does not.
			if ((_sphere_type == SphereType.TYPE_RED || _sphere_type == SphereType.TYPE_YELLOW) && _mime != null
					&& _mime.startsWith("image") && _urlMedia != null) {
				//Check if the url is correct or not
				if(ImsToolKit.isUrl(_urlMedia)) {
					// Both loads touch the views, so both are posted to the UI thread.
					_myActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mImageFetcher.loadImage(_urlMedia, _commercial_picture, new SimpleProgressListener(_loading_layout));
						}
					});
				} else {
					// A string that ImsToolKit.isUrl rejects is passed through
					// ImsToolKit.formatUrl before loading.
					_myActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mImageFetcher.loadImage(ImsToolKit.formatUrl(_urlMedia), _commercial_picture, new SimpleProgressListener(_loading_layout));
						}
					});					
				}			
			}
		} else if (_progressListener != null) {
			_progressListener.failLongTask();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The id is always saved; the URL is saved only for red or yellow spheres, so other types
		// restore a null URL and show the error label.
		outState.putLong("id_sphere", id_sphere);
		if (_sphere_type == SphereType.TYPE_RED || _sphere_type == SphereType.TYPE_YELLOW) {
			outState.putString("url_commercial", _urlMedia);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public MessageType[] getMessageTypeToListen() {
		return _myMessageTypeTable;
	}

	@Override
	public String getActivityName() {
		return TAG;
	}

	/**
	 * With isShow true it shows the loading layout and hides the content, and with false it does
	 * the reverse; it runs on the UI thread and renames that thread.
	 */
	@SuppressWarnings({ "unused" })
	private void _doLoading(final boolean isShow) {
		try {

			this._myActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Thread t = Thread.currentThread();
					t.setName("SphereFullCommFrg" + t.getId() + "_uiChangeState");
					if (isShow) {
						_loading_layout.setVisibility(View.VISIBLE);
						_content_layout.setVisibility(View.GONE);
					} else {
						_loading_layout.setVisibility(View.GONE);
						_content_layout.setVisibility(View.VISIBLE);
					}
				}
			});

		} catch (Exception e) {
			Log.e(TAG, "_udpateListBubble() - Failed to read data : ", e);
		}
	}

	/**
	 * If "type" is missing, String.valueOf gives "null" and Integer.parseInt throws
	 * NumberFormatException.
	 */
	private void _extractData(String data) {
		_sphere_type = SphereType.resolveType(Integer.parseInt(String.valueOf(JsonTools.getJsonObjectFromRacineTag(data, "sphere")
				.get("type"))));
		JSONObject sphereData = JsonTools.getJsonObjectFromRacineTag(data, "sphere_data");
		// When a field or the "media" object is absent, the earlier value is kept rather than
		// cleared.
		if (sphereData.get("full_content") != null)
			_full_content = (String) sphereData.get("full_content");
		
		JSONObject media = (JSONObject) sphereData.get("media");
		if( media != null ) {
			_urlMedia = (String) media.get("url");
			_mime = (String) media.get("mime");
		}
		
		Log.i(TAG, "Extract all value DONE");
	}
}
