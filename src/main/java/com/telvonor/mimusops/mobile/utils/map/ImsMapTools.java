/*
 * Drives a Google map inside an ImsActivity in two modes: a post map centred on the user at zoom
 * 18 with one marker, and a scan map that clusters sphere pictos received as TYPE_SCAN_MAP
 * messages. Callers construct it with an activity, then a generate method sets _map_type and hands
 * the parent to getMapAsync. applyOnMapReady or its cluster-free variant wires listeners and, on a
 * worker thread, waits for GPS before moving the camera on the main looper. onEvent rebuilds
 * _myMarkerStack and the cluster items through addPicto, and applyFilterOnMap toggles visibility
 * per colour. Camera position and icons are static, so they outlive instances.
 */
package com.telvonor.mimusops.mobile.utils.map;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.collect.Maps;
import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.enumerates.SphereType;
import com.telvonor.mimusops.mobile.events.MessageEvent;
import com.telvonor.mimusops.mobile.events.MessageEventListener;
import com.telvonor.mimusops.mobile.exceptions.FunctionalException;
import com.telvonor.mimusops.mobile.models.ImsSphereScan;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.service.MessageService;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ImsMapTools implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMapLoadedCallback, MessageEventListener {

	/**
	 * Set only by the no-argument constructor; getInstance returns null until that constructor has
	 * run, and the activity constructor leaves it unchanged.
	 */
	private static ImsMapTools _instance;

	private final static String TAG = ImsToolKit.getTagClass(ImsMapTools.class);

	public static final int POST_MAP = 0;
	public static final int SCAN_MAP = 1;
	public static int isOpened = 0;

	/**
	 * Meters, compared with the Location.distanceBetween result in onCameraChange: 10,000,000 m is
	 * 10,000 km, and exceeding it only logs the zoom.
	 */
	public static final double LIMIT_DRAG_MAP = 10000000;
	/**
	 * Zoom used whenever the post map centres on the user.
	 */
	public static final float BUILD_ZOOM_IN = 18.0f;
	public static final float MAX_ZOOM_OUT = 0.0f;
	public static final float MAX_ZOOM_IN = 2000.0f;

	/**
	 * Static, so the scan map reopens where the last camera stood; 0.0 for both coordinates means
	 * nothing was stored yet, and applyOnMapReady then uses the GPS fix with this zoom, 11 by
	 * default.
	 */
	protected static float last_zoom = 11.0f;
	protected static double last_lat = 0.0;
	protected static double last_long = 0.0;

	/**
	 * Icon per sphere type, filled by initBitmapMap and shared by every instance; TYPE_NONE and
	 * any type whose drawable is missing get no entry, so get returns null for them.
	 */
	private static HashMap<SphereType, BitmapDescriptor> _bitmapmap = new HashMap<SphereType, BitmapDescriptor>();

	private SphereType _sphere_type;
	private String _pseudo;

	private ImsActivity _myActivity;


	private SupportMapFragment _myMapFragment = null;
	private GoogleMap _GoogleMap = null;

	private Circle _post_circle = null;
	private Marker _post_marker = null;

	private HashMap<Circle, Circle> _myCenterStack = null;
	/**
	 * Spheres placed through addPicto; read by marker clicks, colour filters and cluster rebuilds,
	 * and changed only inside runOnUiThread blocks.
	 */
	private List<ImsSphereScan> _myMarkerStack = null;

	/**
	 * -1 until a generate method runs; POST_MAP or SCAN_MAP then selects camera tracking, the
	 * ready-time switch and message registration.
	 */
	private int _map_type = -1;

	private MessageType[] _myMessageTypeTable = { MessageType.TYPE_SCAN_MAP };

	private ImsClusterManager<ImsSphereScan> mClusterManager;
	/**
	 * Last sphere list taken from onEvent, kept to tell whether a new message changed anything.
	 */
	private ArrayList<ImsSphereScan> _myCurrentStack = null;

	OnMapFinishEventCallBack _parentFragment = null;

	/**
	 * Leaves the activity and both stacks null, so initBitmapMap loads no icons.
	 */
	public ImsMapTools() {
		Log.i(TAG, "Create an instance Auto-generated constructor stub");
		initBitmapMap();
		_instance = this;
	}

	/**
	 * MapsInitializer must run before initBitmapMap because BitmapDescriptorFactory can only build
	 * descriptors once the Maps API is initialized; the two stacks created here are what
	 * applyClose, addPicto and the filters use.
	 */
	public ImsMapTools(ImsActivity activity) {
		this._myCenterStack = Maps.newHashMap();
		this._myMarkerStack = new ArrayList<ImsSphereScan>();
		this._myActivity = activity;
		MapsInitializer.initialize(activity);
		initBitmapMap();
		Log.i(TAG, "Create an instance");
	}

	public static ImsMapTools getInstance(){
		return _instance;
	}

	/**
	 * Stores pseudo and sphere type for the post marker created later on map ready, then swaps a
	 * fresh SupportMapFragment into the post container. The transaction is skipped when the
	 * activity is finishing or the container is unavailable, and an IllegalStateException from it
	 * is swallowed; getMapAsync is still called, delivering the GoogleMap to the parent rather
	 * than to this class.
	 */
	public void generatePostGoogleMap(int map_type, String pseudo, SphereType sphere_type, OnMapFinishEventCallBack parentFragment) {

		Log.i(TAG, "IMAP GO");

		this._map_type = map_type;
		this._pseudo = pseudo;
		this._sphere_type = sphere_type;

		this._myMapFragment = SupportMapFragment.newInstance();

		try{
			if(!this._myActivity.isFinishing()){

				if(parentFragment.isAvailable(R.id.post_google_map_container)){

					FragmentTransaction fragmentTransaction = parentFragment.getFragmentManagerCustom().beginTransaction();

					fragmentTransaction.replace(R.id.post_google_map_container, _myMapFragment);

					// commitAllowingStateLoss lets the replace go through even after the activity
					// has saved its state.
					fragmentTransaction.commitAllowingStateLoss();

				}
			}
		}
		catch(IllegalStateException e){
		}

		this._myMapFragment.getMapAsync(parentFragment);

		Log.i(TAG, "IMAP finish");

	}

	/**
	 * Same steps as generatePostGoogleMap against the scan container, without pseudo or sphere
	 * type.
	 */
	public void generateScanGoogleMap(int map_type, OnMapFinishEventCallBack parentFragment) {
		Log.i(TAG, "IMAP GO");

		this._map_type = map_type;

		this._myMapFragment = SupportMapFragment.newInstance();

		try{

			if(!this._myActivity.isFinishing()){

				if(parentFragment.isAvailable(R.id.scan_google_map_container)){

					FragmentTransaction fragmentTransaction = parentFragment.getFragmentManagerCustom().beginTransaction();

					fragmentTransaction.replace(R.id.scan_google_map_container, _myMapFragment);

					fragmentTransaction.commitAllowingStateLoss();

				}
			}
		}
		catch(IllegalStateException e){
		}
		this._myMapFragment.getMapAsync(parentFragment);

		// Only the scan map keeps the parent, so only it receives onMapFinishUpdate from onEvent.
		this._parentFragment = parentFragment;

		Log.i(TAG, "IMAP finish");

	}

	public Circle get_post_circle() {
		return _post_circle;
	}

	public Marker get_post_marker() {
		return _post_marker;
	}

	public void applyClose() {
		this._myCenterStack.clear();
		this._myMarkerStack.clear();
	}

	/**
	 * Nothing draws a post circle, so _post_circle stays null and this and changePostColor change
	 * nothing, as changePostPicto does without a post marker.
	 */
	public void changePostScope(int sphere_scope) {
		if (this._post_circle != null)
			this._post_circle.setRadius(sphere_scope);
	}

	/**
	 * resolveType maps the int code; only green, blue and pink recolour the circle, and any other
	 * type leaves it as it was.
	 */
	public void changePostColor(int sphere_type) {
		SphereType type = SphereType.resolveType(sphere_type);

		if (this._post_circle == null)
			return;

		switch (type) {
			case TYPE_GREEN:
				this._post_circle.setStrokeColor(this._myActivity.getResources().getColor(R.color.sphere_green_filter_background));
				this._post_circle.setFillColor(this._myActivity.getResources().getColor(R.color.sphere_green_filter_background_50));
				break;
			case TYPE_BLUE:
				this._post_circle.setStrokeColor(this._myActivity.getResources().getColor(R.color.sphere_blue_filter_background));
				this._post_circle.setFillColor(this._myActivity.getResources().getColor(R.color.sphere_blue_filter_background_50));
				break;
			case TYPE_PINK:
				this._post_circle.setStrokeColor(this._myActivity.getResources().getColor(R.color.sphere_pink_filter_background));
				this._post_circle.setFillColor(this._myActivity.getResources().getColor(R.color.sphere_pink_filter_background_50));
				break;
		}
	}

	public void changePostPicto(int sphere_type_code) {
		SphereType sphere_type = SphereType.resolveType(sphere_type_code);

		// The icon comes from the shared _bitmapmap; a type without an entry yields null from get.
		if (this._post_marker != null)
			this._post_marker.setIcon(_bitmapmap.get(sphere_type));

	}

	/**
	 * Forwarded to the cluster manager first so clusters follow the new zoom; the rest runs only
	 * on a non-post map with a known user position.
	 */
	@Override
	public void onCameraChange(CameraPosition position) {

		if(this.mClusterManager != null){
			this.mClusterManager.onCameraChange(position);
		}

		LatLng _myLocation = this._myActivity.getGpsService().getUserLatLng();

		if(_myLocation != null && this._map_type != POST_MAP){

			float[] delta = new float[1];

			// remember the last camera position unless it sits at the origin
			if(Math.floor(position.target.latitude) != 0 || Math.floor(position.target.longitude) != 0){
				// Math.floor is 0 for values in [0, 1), so a target of lat 0.4, long 0.7 is not
				// stored, while lat -0.4 floors to -1 and is.
				last_zoom = position.zoom;
				last_lat = position.target.latitude;
				last_long = position.target.longitude;
			}

			// Writes the distance in meters from the user to the camera target into delta[0].
			Location.distanceBetween(_myLocation.latitude, _myLocation.longitude, position.target.latitude, position.target.longitude, delta);

			if(delta[0] > LIMIT_DRAG_MAP){
				Log.i("position limit", position.zoom+"");
			}
		}

	}

	/**
	 * Post-map counterpart of applyOnMapReady with no cluster manager: after wiring listeners it
	 * centres on the user at BUILD_ZOOM_IN and recreates the post marker, whatever _map_type
	 * holds. Camera and marker work is posted to the main looper because it starts from the
	 * GPS-waiting worker thread.
	 */
	public void applyOnMapReadyWithoutCluster(GoogleMap googleMap){

		this._GoogleMap = googleMap;

		if (_GoogleMap != null) {


			_GoogleMap.getUiSettings().setCompassEnabled(true);
			_GoogleMap.getUiSettings().setRotateGesturesEnabled(true);
			_GoogleMap.getUiSettings().setMyLocationButtonEnabled(true);

			_GoogleMap.setOnCameraChangeListener(this);
			_GoogleMap.setOnMapClickListener(this);
			_GoogleMap.setOnMapLongClickListener(this);
			_GoogleMap.setOnMarkerClickListener(this);

			_GoogleMap.setMyLocationEnabled(true);

			Thread t = new Thread(new Runnable() {

				private int fullTimeToWaitGps = 5000;
				private int waitBeforeCheckGPS = 100;
				private LatLng myLocation = null;

				@Override
				public void run() {

					// 5000 / 100 gives 50 and i runs from 0 to 50 inclusive, so the thread checks
					// 51 times and waits up to about 5.1 s in 100 ms steps.
					for(int i = 0; i <= this.fullTimeToWaitGps/this.waitBeforeCheckGPS; i++){

						if(_myActivity.getGpsServiceNonBlocking() != null){

							break;
						}

						Log.i(TAG, "waiting gps...");
						// wait needs the monitor of the object it is called on, here the anonymous
						// Runnable; no other code holds it to notify, so each wait simply times
						// out.
						synchronized(this){
							try {
								wait(this.waitBeforeCheckGPS);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

					}


					if(_myActivity.getGpsServiceNonBlocking() == null){
						// probleme with gps service
						Log.i(TAG, "there are problem with GPS?");

						// Without a GPS service the coordinates last saved in the session are
						// used; this branch always yields a non-null LatLng, so FAILED below is
						// reached only when getUserLatLng returns null.
						double last_latitude= ImsSession.get_instance(_myActivity).getDoubleParameter(ImsSession.CURRENT_USER_LAT);
						double last_longitude= ImsSession.get_instance(_myActivity).getDoubleParameter(ImsSession.CURRENT_USER_LONG);
						this.myLocation = new LatLng(last_latitude, last_longitude);
					}
					else{

						this.myLocation = _myActivity.getGpsService().getUserLatLng();
					}

					if(this.myLocation != null){

						Log.i(TAG, "chargement de vue post");

						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {

							@Override
							public void run() {

								if(_GoogleMap != null){

									_GoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, BUILD_ZOOM_IN));

								}

								// A visible post marker is removed first so the new one replaces
								// it.
								if(_post_marker != null){
									if(_post_marker .isVisible()){

										_post_marker.remove();

									}
								}

								// _createPostMarker goes through runOnUiThread, which runs at once
								// here because this block already executes on the main looper.
								if (_myMapFragment !=null && _GoogleMap != null)
									_createPostMarker(_pseudo, _sphere_type, myLocation, _GoogleMap);
		
								Log.i(TAG, "finish processing post");

							}
						});

						Log.i(TAG, "Google Map load : DONE");
					}else {
						Log.i(TAG, "Google Map load : FAILED");
						// Show toast error
						ImsToolKit.showToast(_myActivity, _myActivity.getString(R.string.scan_map_loading_failed));
					}



				}

			});

			t.setName("applyOnMapReadyWithoutCluster" + t.getId());
			t.start();

		}
		else {
			Log.i(TAG, "Google Map load : FAILED");

			// Show toast error
			ImsToolKit.showToast(_myActivity, _myActivity.getString(R.string.scan_map_loading_failed));
		}

	}

	/**
	 * Builds the cluster manager with its renderer, algorithm and one listener for all four
	 * cluster click events, registers for scan messages on the scan map, then configures the map
	 * and starts the GPS-wait thread. The final cluster() runs right away, before the thread has
	 * moved the camera.
	 */
	public void applyOnMapReady(final GoogleMap googleMap) {
		this._GoogleMap = googleMap;

		mClusterManager = new ImsClusterManager<ImsSphereScan>(_myActivity, this._GoogleMap);

		mClusterManager.setRenderer(new ImsPictoRenderer(_myActivity,this._GoogleMap, mClusterManager));

		// The cast requires _myActivity to be a ScanMapActivityImsMobile; any other activity makes
		// it throw ClassCastException, even for a post map.
		ImsClusterManagerListener listener = new ImsClusterManagerListener((ScanMapActivityImsMobile)_myActivity);

		mClusterManager.setOnClusterClickListener(listener);
		mClusterManager.setOnClusterItemClickListener(listener);
		mClusterManager.setOnClusterInfoWindowClickListener(listener);
		mClusterManager.setOnClusterItemInfoWindowClickListener(listener);		

		mClusterManager.setAlgorithm(new ImsAlgoClustering());

		// the scan map listens for sphere list messages
		if(SCAN_MAP == this._map_type)
			MessageService.addMessageListener(this._myMessageTypeTable, this);

		if (this._GoogleMap != null) {


			this._GoogleMap.getUiSettings().setCompassEnabled(true);
			this._GoogleMap.getUiSettings().setRotateGesturesEnabled(true);
			this._GoogleMap.getUiSettings().setMyLocationButtonEnabled(true);

			this._GoogleMap.setOnCameraChangeListener(this);
			this._GoogleMap.setOnMapClickListener(this);
			this._GoogleMap.setOnMapLongClickListener(this);
			this._GoogleMap.setOnMarkerClickListener(this);
			// GoogleMap keeps one marker-click listener, so this replaces the previous call:
			// marker clicks go to the cluster manager, not to onMarkerClick.
			this._GoogleMap.setOnMarkerClickListener(this.mClusterManager);
			
			googleMap.setMyLocationEnabled(true);

			new Thread(new Runnable() {

				private int fullTimeToWaitGps = 5000;
				private int waitBeforeCheckGPS = 100;
				private LatLng myLocation = null;

				@Override
				public void run() {


					// Same 51-check, roughly 5.1 s GPS wait as in applyOnMapReadyWithoutCluster,
					// with the same session fallback.
					for(int i = 0; i <= this.fullTimeToWaitGps/this.waitBeforeCheckGPS; i++){

						if(_myActivity.getGpsServiceNonBlocking() != null){

							break;
						}

						Log.i(TAG, "waiting gps...");
						synchronized(this){
							try {
								wait(this.waitBeforeCheckGPS);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

					}


					if(_myActivity.getGpsServiceNonBlocking() == null){
						// probleme with gps service
						Log.i(TAG, "there are problem with GPS?");

						double last_latitude= ImsSession.get_instance(_myActivity).getDoubleParameter(ImsSession.CURRENT_USER_LAT);
						double last_longitude= ImsSession.get_instance(_myActivity).getDoubleParameter(ImsSession.CURRENT_USER_LONG);
						this.myLocation = new LatLng(last_latitude, last_longitude);
					}
					else{

						this.myLocation = _myActivity.getGpsService().getUserLatLng();
					}




					if(this.myLocation != null){

						switch (_map_type) {
							case SCAN_MAP:

								Handler handlerScanMap = new Handler(Looper.getMainLooper());
								handlerScanMap.post(new Runnable() {

									@Override
									public void run() {

										try{

											// Both statics still 0.0 means onCameraChange never
											// stored a position, so the camera opens on the user
											// at last_zoom; otherwise it returns to the stored
											// target and zoom.
											if(last_long == last_lat && last_lat == 0.0){
												googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.latitude,myLocation.longitude), last_zoom));
											}
											else{
												googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(last_lat,last_long), last_zoom));
											}

										}
										catch(Throwable e){
											e.printStackTrace();
										}
									}
								});

								break;

							case POST_MAP:

								Log.i(TAG, "chargement de vue post");

								Handler handler = new Handler(Looper.getMainLooper());
								handler.post(new Runnable() {

									@Override
									public void run() {

										googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, BUILD_ZOOM_IN));

										if(_post_marker != null){
											if(_post_marker .isVisible()){

												_post_marker.remove();

											}
										}

										if (_myMapFragment !=null && _GoogleMap != null)
											_createPostMarker(_pseudo, _sphere_type, myLocation, _GoogleMap);
		
										Log.i(TAG, "finish processing post");

									}
								});

								break;

							default:
								break;
						}
						Log.i(TAG, "Google Map load : DONE");
					}else {
						Log.i(TAG, "Google Map load : FAILED");
						// Show toast error
						ImsToolKit.showToast(_myActivity, _myActivity.getString(R.string.scan_map_loading_failed));
					}



				}
			}).start();
		}
		else {
			Log.i(TAG, "Google Map load : FAILED");
			// Show toast error
			ImsToolKit.showToast(_myActivity, _myActivity.getString(R.string.scan_map_loading_failed));
		}

		this.mClusterManager.cluster();

	}

	/**
	 * Any tap closes the settings menu and the short sphere fragment; the cast needs a
	 * ScanMapActivityImsMobile.
	 */
	@Override
	public void onMapClick(LatLng point) {

		((ScanMapActivityImsMobile)_myActivity).hideSettingMenu();

		((ScanMapActivityImsMobile)_myActivity).removeShortSphereFragment();

	}

	/**
	 * If the long-pressed point is more than 2500 m from the user, the camera animates to the
	 * bounds Geolib.boundingBox builds around the user from 10000.0, with 10 px padding; a press 3
	 * km away recentres, one 1 km away does not. The menu and short fragment close either way.
	 */
	@Override
	public void onMapLongClick(LatLng point) {

		LatLng _myLocation = this._myActivity.getGpsService().getUserLatLng();

		if(_myLocation != null){

			float[] delta = new float[1];

			Location.distanceBetween(_myLocation.latitude, _myLocation.longitude, point.latitude, point.longitude, delta);


			if(delta[0] > 2500.0){


				this._GoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(Geolib.boundingBox(_myLocation.latitude, _myLocation.longitude, 10000.0), 10));

			}
		}


		((ScanMapActivityImsMobile)_myActivity).hideSettingMenu();

		((ScanMapActivityImsMobile)_myActivity).removeShortSphereFragment();

	}

	/**
	 * Sends a short-content request for the first non-null visible sphere in _myMarkerStack and
	 * returns true to consume the click; with no visible sphere it returns false, so the map's
	 * default marker behaviour runs.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {

		boolean result = false;
		for (ImsSphereScan sphere : _myMarkerStack) {
			if (sphere != null && sphere.isVisible()) {
				this._pushRequestForShortContent(sphere);
				result = true;
				break;
			}
		}
		return result;

	}

	public void deleteCircle(final ImsSphereScan imsSphereScan, final Activity activity) {
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Thread t = Thread.currentThread();
					t.setName("MapTools" + t.getId() + "_delCircle");
				}
			});
		}
		catch (Exception e) {
			Log.e(TAG, "deleteCircle() - Failed to read data : "  , e);
		}
	}

	/**
	 * Runs on the UI thread. Red and yellow spheres take their data type's picto, other types the
	 * shared descriptor. The sphere is recorded in _myMarkerStack and given to the cluster manager
	 * only while both fragment and map exist, so after removeGoogleMap the call adds nothing.
	 */
	public void addPicto(final Activity activity, final ImsSphereScan imsSphereScan) {

		try {

			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Thread t = Thread.currentThread();
					t.setName("MapTools" + t.getId() + "_addPicto");

					MarkerOptions options = new MarkerOptions();
					options.position(new LatLng(imsSphereScan.get_latitude(), imsSphereScan.get_longitude()));
					options.title(imsSphereScan.get_marque());
					options.flat(false);
					options.draggable(false);

					if((imsSphereScan.get_type() == SphereType.TYPE_RED) || (imsSphereScan.get_type() == SphereType.TYPE_YELLOW)){
						BitmapDrawable bitmapDrawable = (BitmapDrawable) activity.getResources().getDrawable(imsSphereScan.get_data_type().get_picto()).getCurrent();	    
						Bitmap image = bitmapDrawable.getBitmap();
						Bitmap imageResize = Bitmap.createScaledBitmap(image, image.getWidth(), image.getHeight(), false);
						options.icon(BitmapDescriptorFactory.fromBitmap(imageResize));
					}else{
						options.icon(ImsMapTools._bitmapmap.get(imsSphereScan.get_type()));
					}


					if (_myMapFragment !=null && _GoogleMap != null){

						_myMarkerStack.add(imsSphereScan);

						if(mClusterManager != null){

							mClusterManager.addItem(imsSphereScan);

						}

					}
				}
			});
		}
		catch (Exception e) {
			Log.e(TAG, "addPicto() - Failed to read data : "  , e);
		}


	}

	public void deletePicto(final ImsSphereScan imsSphereScan, final Activity activity) {
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Thread t = Thread.currentThread();
					t.setName("MapTools" + t.getId() + "_deletePicto");

					if (imsSphereScan != null) {
						// The sphere is removed from _myMarkerStack only. The cluster manager
						// keeps the item until its items are rebuilt, as in applyFilterOnMap.
						imsSphereScan.setVisibility(false);
						// List.remove drops only the first element equal to the sphere by its
						// equals method.
						_myMarkerStack.remove(imsSphereScan);
					}
				}
			});
		}
		catch (Exception e) {
			Log.e(TAG, "deletePicto() - Failed to read data : "  , e);
		}
	}

	/**
	 * colorChoice holds six pipe-separated integers. For "0|1|0|1|0|0" the first field is not 1,
	 * so green and pink are shown and blue, yellow and red hidden; a leading 1 shows every sphere
	 * and ignores the rest. Fields past index 5 are ignored, and missing ones leave that colour as
	 * it was.
	 */
	public void applyFilterOnMap(final Activity activity, final String colorChoice) {

		// hide it
		((ScanMapActivityImsMobile) _myActivity).removeShortSphereFragment();

		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Thread t = Thread.currentThread();
					t.setName("MapTools" + t.getId() + "_applyFilterOnMap");

					// [0] show all, [1..5] green, blue, pink, yellow, red
					String[] choices = colorChoice.split("\\|");

					// parseInt throws NumberFormatException on a non-numeric field.
					if (Integer.parseInt(choices[0]) == 1) {
						_showPicto(SphereType.TYPE_NONE);

					} else {
						for (int i = 0, j = choices.length; i < j; ++i) {
							int state = Integer.parseInt(choices[i]);
							switch (i) {
								case 1:
									if (state > 0)
										_showPicto(SphereType.TYPE_GREEN);
									else
										_hidePicto(SphereType.TYPE_GREEN);
									break;
								case 2:
									if (state > 0)
										_showPicto(SphereType.TYPE_BLUE);
									else
										_hidePicto(SphereType.TYPE_BLUE);
									break;
								case 3:
									if (state > 0)
										_showPicto(SphereType.TYPE_PINK);
									else
										_hidePicto(SphereType.TYPE_PINK);
									break;
								case 4:
									if (state > 0)
										_showPicto(SphereType.TYPE_YELLOW);
									else
										_hidePicto(SphereType.TYPE_YELLOW);
									break;
								case 5:
									if (state > 0)
										_showPicto(SphereType.TYPE_RED);
									else
										_hidePicto(SphereType.TYPE_RED);
									break;
							}
						}
					}
					Log.i(TAG, "Apply color filter :" + colorChoice + " on the GoogleMap");

					// Rebuilding the items from _myMarkerStack, hidden spheres included, keeps the
					// cluster manager holding exactly the stack's spheres before it clusters
					// again.
					if(mClusterManager != null){
						mClusterManager.clearItems();
						for (ImsSphereScan s : _myMarkerStack){
							mClusterManager.addItem(s);
						}
						mClusterManager.cluster();
					}

				}

				// Hides every sphere of the given type; visibility is also what onMarkerClick
				// checks.
				private void _hidePicto(SphereType sphereType) {
					Iterator<ImsSphereScan> ite = _myMarkerStack.iterator();
					while (ite.hasNext()) {
						ImsSphereScan sphere = ite.next();
						if (sphere != null) {
							if (sphere.get_type() == sphereType) {
								sphere.setVisibility(false);
							}
						}
					}
				}

				// TYPE_NONE acts as a wildcard and shows every sphere.
				private void _showPicto(SphereType sphereType) {
					Iterator<ImsSphereScan> ite = _myMarkerStack.iterator();
					while (ite.hasNext()) {
						ImsSphereScan sphere = ite.next();
						if (sphere != null) {
							if (sphereType == SphereType.TYPE_NONE) {
								sphere.setVisibility(true);
							} else if (sphere.get_type() == sphereType) {
								sphere.setVisibility(true);
							}
						}
					}
				}
			});
		}
		catch (Exception e) {
			Log.e(TAG, "applyFilterOnMap() - Failed to read data : "  , e);
		}

	}

	/**
	 * GoogleMap.clear removes every marker, circle and overlay on the map. Because this and
	 * addPicto both go through runOnUiThread, calls from a background thread run in posting order,
	 * so onEvent's clear finishes before its new spheres are added.
	 */
	public void clearMap() {
		try {
			_myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Thread t = Thread.currentThread();
					t.setName("MapTools" + t.getId() + "_clearMap");

					_myMarkerStack.clear();
					if (_myMapFragment !=null && _GoogleMap != null)
						_GoogleMap.clear();
				}
			});
		}
		catch (Exception e) {
			Log.e(TAG, "clearMap() - Failed to read data : "  , e);
		}
	}

	/**
	 * Cleanup runs only while the activity is not finishing; when isFinishing is missing
	 * (NoSuchMethodError) the activity counts as finishing and nothing is released. Listeners are
	 * unset before the map reference is dropped, and the cluster manager is destroyed only when a
	 * map was held.
	 */
	public void removeGoogleMap() {

		Log.i(TAG +"debugMemoryLeak" , "removeGoogleMap _ MapTools ");

		boolean isDestroy;

		try{
			isDestroy = this._myActivity.isFinishing();
		}
		catch(NoSuchMethodError e){
			Log.e(TAG, "Android OS under 4.0" , e);
			isDestroy = true;
		}		

		if (this._myActivity != null && 
				(!isDestroy)){

			if(this._myMapFragment != null){

				Log.i(TAG +"debugMemoryLeak" , "Remove all listener .... "  );

				if(this._GoogleMap != null){

					this._GoogleMap.setOnCameraChangeListener(null);
					this._GoogleMap.setOnMapClickListener(null);
					this._GoogleMap.setOnMapLongClickListener(null);
					this._GoogleMap.setOnMarkerClickListener(null);
					this._GoogleMap.setMyLocationEnabled(false);

					this._GoogleMap = null;

					if(this.mClusterManager != null){

						Log.i(TAG +"debugMemoryLeak" , "Remove ClusterManager" );

						this.mClusterManager.destroy();
						this.mClusterManager = null;
					}

					Log.i(TAG +"debugMemoryLeak" , "... full finish " );

				}

				this._myMapFragment = null;
				this._parentFragment = null;
			}
		}
	}

	/**
	 * Handles TYPE_SCAN_MAP messages. A payload with a "response" value is treated as a failed
	 * refresh; otherwise the map is cleared, the list parsed and, only if it differs from
	 * _myCurrentStack, stored with each sphere not of TYPE_NONE sent to addPicto. The parent, if
	 * set, is notified after every event.
	 */
	@Override
	public void onEvent(MessageEvent event) {

		Log.i(TAG,"map event");

		ArrayList<ImsSphereScan> _list;
		ImsSphereScan imsSphereScan;

		String data = event.get_message().get_data();
		String responseJson = JsonTools.getStringValue(data, "response");

		if (responseJson == null) {

			try {

				this.clearMap();

				// This runs on the calling thread, not through runOnUiThread like clearMap. After
				// removeGoogleMap there is no cluster manager.
				if (this.mClusterManager != null)
					this.mClusterManager.clearItems();

				_list = JsonTools.getImsSphereScanFromJson(data);

				Log.i(TAG, "Get " + _list.size() + " spheres");

				if(!ImsToolKit.compareArrayList(_list, this._myCurrentStack)){

					//content is different than the stack

					this._myCurrentStack = _list;

					Iterator<ImsSphereScan> ite = this._myCurrentStack.iterator();
					int circleCount = 0;
					int pictoCount = 0;
					while (ite.hasNext()) {

						imsSphereScan = ite.next();
						if (imsSphereScan.get_type() != SphereType.TYPE_NONE) {
							addPicto(this._myActivity, imsSphereScan);
							pictoCount++;
						}

					}
					Log.i(TAG, "Get " + circleCount + " circles - " + pictoCount + " pictos");

				}
				((ScanMapActivityImsMobile)_myActivity).doLoadingActionBar(false);
				_hideLoading();

				try {
					// Posted after the addPicto blocks, so clustering runs once the new items are
					// in the cluster manager.
					this._myActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(mClusterManager != null){

								mClusterManager.cluster();

							}
						}
					});
				}
				catch (Exception e) {
					Log.e(TAG, e);
				}

			} catch (FunctionalException e) {
				// A FunctionalException raised in the block shows the refresh-failure toast.
				ImsToolKit.showToast(this._myActivity.getApplicationContext(), this._myActivity.getString(R.string.scan_map_sphere_refresh_failed));
			}

		} else {
			((ScanMapActivityImsMobile)_myActivity).doLoadingActionBar(false);
			ImsToolKit.showToast(this._myActivity.getApplicationContext(), this._myActivity.getString(R.string.scan_map_sphere_refresh_failed));
			_hideLoading();
		}

		if(this._parentFragment != null){

			this._parentFragment.onMapFinishUpdate();

		}

	}

	/**
	 * The same array handed to addMessageListener, so this listener covers exactly TYPE_SCAN_MAP.
	 */
	@Override
	public MessageType[] getMessageTypeToListen() {
		return this._myMessageTypeTable;
	}

	@Override
	public String getActivityName() {
		return TAG;
	}


	/**
	 * _post_marker is assigned only when the posted block runs, so before that it still holds the
	 * previous marker.
	 */
	private void _createPostMarker(final String _pseudo, final SphereType _sphere_type, final LatLng _myLocation, final GoogleMap googleMap) {
		try {

			_myActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Thread t = Thread.currentThread();
					t.setName("MapTools" + t.getId() + "_createPostMarker");

					MarkerOptions options = new MarkerOptions();
					options.position(_myLocation);
					options.title(_pseudo);
					options.flat(false);
					options.draggable(false);
					options.icon(_bitmapmap.get(_sphere_type));

					_post_marker = googleMap.addMarker(options);
				}
			});
		}
		catch (Exception e) {
			Log.e(TAG, "createPostCircle() - Failed to read data : "  , e);
		}
	}

	/**
	 * Shows the loading bar and sends a TYPE_GET_SHORT_SPHERE request built from the sphere key
	 * and the user key stored in the session; this class does not listen for that message type.
	 */
	private void _pushRequestForShortContent(ImsSphereScan sphere) {
		((ScanMapActivityImsMobile)_myActivity).doLoadingActionBar(true);
		long user_key = ImsSession.get_instance(this._myActivity).getLongParameter(ImsSession.USER_KEY);
		Message msgShort = new Message(MessageType.TYPE_GET_SHORT_SPHERE, JsonTools.makeSphereShort(sphere.get_sphereKey(), user_key).toJSONString());
		this._myActivity.getNetworkService().pushToImsServer(msgShort);
	}

	/**
	 * With no activity nothing is loaded. A type whose drawable is missing is skipped, and each
	 * new instance overwrites entries already in the static map.
	 */
	private void initBitmapMap(){

		//initialisation de la hashmap
		for(SphereType t : SphereType.values()){
			Log.i(TAG, "sphere type :" + t);
			if(t != SphereType.TYPE_NONE && this._myActivity != null){
				Log.i(TAG, "---sphere type bis:" + t);
				try{
					BitmapDrawable bitmapDrawable = (BitmapDrawable) this._myActivity.getResources().getDrawable(t.get_picto()).getCurrent();	    
					Bitmap image = bitmapDrawable.getBitmap();
					Bitmap imageResize = Bitmap.createScaledBitmap(image, image.getWidth(), image.getHeight(), false);
					_bitmapmap.put(t, BitmapDescriptorFactory.fromBitmap(imageResize));
				}
				catch(Resources.NotFoundException e){
				}
			}

		}
	}

	/**
	 * Puts the refresh button back in place of the loading animation, only when both views exist
	 * in the activity's layout.
	 */
	private void _hideLoading() {

		try {

			this._myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Thread t = Thread.currentThread();
					t.setName("MapTools" + t.getId() + "_hideLoading");

					View refreshButton = _myActivity.findViewById(R.id.scan_map_sphere_refresh);
					View loadingAnime = _myActivity.findViewById(R.id.scan_map_sphere_loading);

					if (refreshButton != null && loadingAnime != null) {
						refreshButton.setVisibility(View.VISIBLE);
						loadingAnime.setVisibility(View.GONE);
					}
				}
			});
		}
		catch (Exception e) {
			Log.e(TAG, "_changeColorItem - Failed by exception : "  , e);
		}
	}

	/**
	 * Registers the scan map for TYPE_SCAN_MAP messages, the same call applyOnMapReady makes for
	 * SCAN_MAP.
	 */
	@Override
	public void onMapLoaded() {

		Log.i(TAG, "LOOOAED TOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLL");

		if(SCAN_MAP == this._map_type)
			MessageService.addMessageListener(this._myMessageTypeTable, this);
	}

}
