/*
 * Drives the scan map screen: it builds the view, has ImsMapTools generate the map, sends a scan
 * request for the user's position, and lets the user narrow the displayed spheres by colour. The
 * filter state is one int array indexed by the COLOR_FILTER_* constants. Button clicks toggle its
 * slots, swap the icons and pass the array as text to applyFilterOnMap, and onMapFinishUpdate
 * repeats that after each map update. The scan request waits briefly for the GPS service, falls
 * back to the last saved position, and then pushes a TYPE_SCAN_MAP message to the network service.
 * A tutorial overlay steps through the controls, and onDestroyView releases the map helper so the
 * next onCreateView takes one from the activity.
 */
package com.telvonor.mimusops.mobile.fragment;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.maps.GoogleMap;
import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.service.MessageService;
import com.telvonor.mimusops.mobile.showcaseview.CustomShowcaseView;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;
import com.telvonor.mimusops.mobile.utils.map.ImsMapTools;
import com.telvonor.mimusops.mobile.utils.map.OnMapFinishEventCallBack;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.simple.JSONObject;

/**
 * Fragment for handling the map template
 */
public class ScanMapFragment extends Fragment implements View.OnClickListener, OnMapFinishEventCallBack{

	private static final String TAG = ImsToolKit.getTagClass(ScanMapFragment.class);

	/**
	 * Root view inflated in onCreateView. It is reset to null at the start of each call, and
	 * isAvailable treats null as not ready.
	 */
	private View _view;
	/**
	 * Index of the next tutorial step. Each click on the overlay runs the case for the current
	 * value and then increments it, so values above 8 reach the default branch and do nothing.
	 */
	private int counter=0;

	/**
	 * Holds the PostFragment created when the create button is tapped, just before the activity is
	 * asked to show its post item.
	 */
	private Fragment _myFragmentVisible = null;
	
	/**
	 * Array which agregate sphere color depending of it type
	 */
	private int[] _myColorFilter = null;
	
	/**
	 * Type of sphere filter
	 * @see com.telvonor.mimusops.mobile.fragment.ScanMapFragment.COLOR_FILTER_ALL
	 * @see com.telvonor.mimusops.mobile.fragment.ScanMapFragment.COLOR_FILTER_BLUE
	 * @see com.telvonor.mimusops.mobile.fragment.ScanMapFragment.COLOR_FILTER_PINK
	 * @see com.telvonor.mimusops.mobile.fragment.ScanMapFragment.COLOR_FILTER_YELLOW
	 * @see com.telvonor.mimusops.mobile.fragment.ScanMapFragment.COLOR_FILTER_RED
	 * @see com.telvonor.mimusops.mobile.fragment.ScanMapFragment.COLOR_FILTER_GREEN
	 * @see com.telvonor.mimusops.mobile.fragment.ScanMapFragment.COLOR_FILTER_MIXTE
	 */
	public final static int COLOR_FILTER_ALL = 0;
	/**
	 * The constants double as indices into _myColorFilter (0 to 5). MIXTE is 6, past the array's
	 * end, so it is only ever passed to _changeColorItem and _resolveColorChoice, which never
	 * index the array.
	 */
	public final static int COLOR_FILTER_GREEN = 1;
	public final static int COLOR_FILTER_BLUE = 2;
	public final static int COLOR_FILTER_PINK = 3;
	public final static int COLOR_FILTER_YELLOW = 4;
	public final static int COLOR_FILTER_RED = 5;
	public final static int COLOR_FILTER_MIXTE = 6;

	/**
	 * Filter buttons looked up from the inflated view. The handlers pass them to _enableFilter and
	 * _disableFilter to swap their on/off icons, and _all_choice is also enabled or disabled
	 * directly.
	 */
	private ImageButton 	_all_choice;
	private ImageButton 	_blue_choice;
	private ImageButton 	_red_choice;
	private ImageButton 	_yellow_choice;
	private ImageButton 	_green_choice;
	private ImageButton 	_pink_choice;
	/**
	 * This label is in the activity layout, not in this fragment's view, so it is looked up
	 * through the activity.
	 */
	private TextView  		labelControl;
	private ImageView 		_createIMS;
	/**
	 * Frame that every _changeColorItem call hides.
	 */
	private RelativeLayout 	_myShortSphere;
	private TextView   		_myBannerText;
	private RelativeLayout 	_myBannerBKG;
	

	/**
	 * Colour values loaded from resources in onCreateView; each is -1 until the view is first
	 * created.
	 */
	private  int TAG_COLOR_ALL    	 = -1;
	private  int TAG_COLOR_RED       = -1;
	private  int TAG_COLOR_YELLOW    = -1;
	private  int TAG_COLOR_GREEN 	 = -1;
	private  int TAG_COLOR_BLUE      = -1;
	private  int TAG_COLOR_PINK      = -1;

	
	/**
	 * Scan range for sphere request
	 */
	private final double SCAN_RANGE = 100000000;
	/**
	 * Tutorial overlay, built in each onCreateView and hidden and dropped in onDestroyView.
	 */
	private ShowcaseView showcaseView;
	/**
	 * Map helper. It is supplied by the two-argument constructor or fetched from the activity in
	 * onCreateView, and set back to null in onDestroyView after it is unregistered and cleared.
	 */
	private ImsMapTools _myImsMapTool = null;

	/**
	 * Host activity. The no-argument constructor leaves it null, and onCreateView then takes it
	 * from getActivity().
	 */
	private ImsActivity _myActivity;

	/**
	 * Time to wait between two checks of the GPS service
	 */
	private long waitBeforeCheckGPS = 100;

	/**
	 * Maximum time to wait for the GPS service
	 */
	private int fullTimeToWaitGps = 1000;
	
	/**
	 * Used when the framework re-creates the fragment. Both collaborators stay null and
	 * onCreateView recovers them from the host, which must then be a ScanMapActivityImsMobile for
	 * the map-tool cast to succeed.
	 */
	public ScanMapFragment(){		
	}
	
	/**
	 * Lets the activity hand over itself and an existing map helper, so onCreateView regenerates
	 * that helper's map instead of asking the activity for one.
	 */
	public ScanMapFragment(ImsActivity activity, ImsMapTools myMap) {
		_myActivity = activity;
		_myImsMapTool = myMap;
	}
	
	
	/**
	 * Builds the screen in a fixed order: resolve the activity, reset the filter to ALL only,
	 * inflate a layout, start map generation with this fragment as callback, wire clicks and
	 * fonts, load colours and filter buttons, then build the tutorial overlay. The filter array is
	 * rebuilt on every call, so a re-created view always starts with all sphere types shown.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,

			Bundle savedInstanceState) {
		
		Log.i(TAG, "Create a new root view");
		
		/*
		 * Initialize data 
		 */
		_view = null;
		

		// This is null after the no-argument constructor. getActivity() is usable here because
		// onCreateView runs while the fragment is attached.
		if (_myActivity == null) {
			Log.i(TAG, "root in respawn ");
			_myActivity = (ImsActivity) getActivity();
			Log.i(TAG, _myActivity  + ",  " + _myActivity.getTaskId());
		}
		// Static flag on the activity class, cleared each time this view is built.
		ScanMapActivityImsMobile.canPutInBackground = false;
		/*
		 * Init default list
		 * true => display in all case
		 */

		_myColorFilter = new int[6];
		// Starting state is [1,0,0,0,0,0]: only the ALL slot is on, which the click handlers treat
		// as showing every sphere type.
		_myColorFilter[COLOR_FILTER_ALL]    = 1;
		_myColorFilter[COLOR_FILTER_RED]	= 0;
		_myColorFilter[COLOR_FILTER_YELLOW] = 0;
		_myColorFilter[COLOR_FILTER_GREEN]  = 0;
		_myColorFilter[COLOR_FILTER_BLUE]   = 0;
		_myColorFilter[COLOR_FILTER_PINK]   = 0;

		Log.i(TAG, "Initialize color filter choice at :"+ImsToolKit.getTableToString(_myColorFilter));
		
		// Inflate tablet or mobile layout
		if (ImsToolKit.isTablet(_myActivity.getApplicationContext())) {
			// Both layouts must contain every id looked up below, because the results are cast and
			// used without null checks (except the short sphere frame).
			_view = inflater.inflate(R.layout.fragment_item_scan_map_layout_tablet,container, false);
		} else {
			_view = inflater.inflate(R.layout.fragment_item_scan_map_layout_mobile,container, false);
		}
		
		/*
		 * REGENERATE MAP
		 */
		if (_myImsMapTool != null) {
			
			// Map generation reports back through this fragment's OnMapFinishEventCallBack
			// methods. onMapReady sends the scan request and onMapFinishUpdate reapplies the
			// filter.
			_myImsMapTool.generateScanGoogleMap(ImsMapTools.SCAN_MAP, this);
		} else {
			// No helper was passed in, or onDestroyView released the previous one, so the
			// activity's helper is used. The cast requires the host to be
			// ScanMapActivityImsMobile.
			_myImsMapTool = ((ScanMapActivityImsMobile) _myActivity).getMapTools();
	    	_myImsMapTool.generateScanGoogleMap(ImsMapTools.SCAN_MAP, this);
		}
		

		_myActivity.showActionBar();

		/*
		 * OVERRIDE CLICK
		 */
		ImsToolKit.overrideOnClickListener(this, _view);
		ImsToolKit.overrideFonts(_myActivity.getApplicationContext(), _view);

		/*
		 * LOAD SPHERE FILTER COLOR
		 */
		
		TAG_COLOR_ALL     = _view.getResources().getColor(R.color.dark_background);
		TAG_COLOR_RED   = _view.getResources().getColor(R.color.sphere_red_filter_background);
		TAG_COLOR_YELLOW     = _view.getResources().getColor(R.color.sphere_yellow_filter_background);
		TAG_COLOR_GREEN       = _view.getResources().getColor(R.color.sphere_green_filter_background);
		TAG_COLOR_BLUE       = _view.getResources().getColor(R.color.sphere_blue_filter_background);
		TAG_COLOR_PINK       = _view.getResources().getColor(R.color.sphere_pink_filter_background);

		/*
		 * LOAD THE VIEWS OF COLOR FILTER
		 */
		_all_choice = (ImageButton) _view.findViewById(R.id.scan_map_sphere_filter_all);
		// Marks ALL as on and shows its 'on' icon. The button is then disabled so it cannot be
		// tapped until _selectedFilter re-enables it after the first colour choice.
		_enableFilter(_all_choice, COLOR_FILTER_ALL);
		
		_all_choice.setEnabled(false);
		
		

		_red_choice   = (ImageButton) _view.findViewById(R.id.scan_map_sphere_filter_red);

		_yellow_choice   = (ImageButton) _view.findViewById(R.id.scan_map_sphere_filter_yellow);

		_green_choice  = (ImageButton) _view.findViewById(R.id.scan_map_sphere_filter_green);

		_blue_choice  = (ImageButton) _view.findViewById(R.id.scan_map_sphere_filter_blue);

		_pink_choice  = (ImageButton) _view.findViewById(R.id.scan_map_sphere_filter_pink);
		
		_createIMS  = (ImageView) _view.findViewById(R.id.scan_map_create_ims);
		
		// _changeColorItem tolerates this being null.
		_myShortSphere = (RelativeLayout) _view.findViewById(R.id.scan_short_sphere_frame);

        /*
         * SET THE LABEL
         */
		labelControl = (TextView) _myActivity.findViewById(R.id.label_control_panel);
        // The initial label matches the ALL-only filter state.
        labelControl.setText(R.string.scan_map_sphere_type_all_label);
        
        /*
         * SHOW TUTO IF FIRST TIME OPEN
         */
		
        	showcaseView = new CustomShowcaseView.Builder(_myActivity)
        	.withMaterialShowcase()
        	.setOnClickListener(new View.OnClickListener() {
        		// Each tap on the overlay moves the highlight to the next control. Targets are
        		// found through the activity, so their views must exist in the current layout when
        		// the step runs.
        		@Override
        		public void onClick(View v) {

        			// Step order: close the drawer and show the settings icon, then the ALL
        			// filter, then the green, blue, pink, yellow and red filters, then the refresh
        			// button, and last the create button, where the next button is hidden.
        			switch (counter) {
        			// The first tap leaves the opening title and text set on the builder below.
        			case 0:
        				// TUTO SETTING 1

		        		ScanMapActivityImsMobile.mDrawerLayout.closeDrawers();
        				
		        		showcaseView.setShowcase(new ViewTarget(_myActivity.findViewById(R.id.icon_settings_panel)), true);
		        		showcaseView.setContentTitle(_myActivity.getResources().getString(R.string.tuto_third_step_title));
		        		showcaseView.setContentText(_myActivity.getResources().getString(R.string.tuto_third_step_content));



		        		break;
        			case 1:
        				
        				showcaseView.setShowcase(new ViewTarget(_myActivity.findViewById(R.id.scan_map_sphere_filter_all)), true);
        				showcaseView.setContentTitle(_myActivity.getResources().getString(R.string.tuto_fourth_step_title));
        				showcaseView.setContentText(_myActivity.getResources().getString(R.string.tuto_fourth_step_content));


        				break;

        			case 2:
	        			/*
	        			 *  TUTO CONTROL PANEL
	        			 */

	        			showcaseView.setShowcase(new ViewTarget(_myActivity.findViewById(R.id.scan_map_sphere_filter_green)), true);
	        			showcaseView.setContentTitle(_myActivity.getResources().getString(R.string.tuto_fourth_step_title_green));
	        			showcaseView.setContentText(_myActivity.getResources().getString(R.string.tuto_fourth_step_content_green));


	        			break;
        			case 3:
	        			/*
	        			 *  TUTO CONTROL PANEL
	        			 */
	
	        			showcaseView.setShowcase(new ViewTarget(_myActivity.findViewById(R.id.scan_map_sphere_filter_blue)), true);
	        			showcaseView.setContentTitle(_myActivity.getResources().getString(R.string.tuto_fourth_step_title_blue));
	        			showcaseView.setContentText(_myActivity.getResources().getString(R.string.tuto_fourth_step_content_blue));
	
	
	        			break;
        			case 4:
	        			/*
	        			 *  TUTO CONTROL PANEL
	        			 */
	
	        			showcaseView.setShowcase(new ViewTarget(_myActivity.findViewById(R.id.scan_map_sphere_filter_pink)), true);
	        			showcaseView.setContentTitle(_myActivity.getResources().getString(R.string.tuto_fourth_step_title_pink));
	        			showcaseView.setContentText(_myActivity.getResources().getString(R.string.tuto_fourth_step_content_pink));
	
	
	        			break;
        			case 5:
	        			/*
	        			 *  TUTO CONTROL PANEL
	        			 */
	
	        			showcaseView.setShowcase(new ViewTarget(_myActivity.findViewById(R.id.scan_map_sphere_filter_yellow)), true);
	        			showcaseView.setContentTitle(_myActivity.getResources().getString(R.string.tuto_fourth_step_title_yellow));
	        			showcaseView.setContentText(_myActivity.getResources().getString(R.string.tuto_fourth_step_content_yellow));
	
	
	        			break;
        			case 6:
	        			/*
	        			 *  TUTO CONTROL PANEL
	        			 */
	
	        			showcaseView.setShowcase(new ViewTarget(_myActivity.findViewById(R.id.scan_map_sphere_filter_red)), true);
	        			showcaseView.setContentTitle(_myActivity.getResources().getString(R.string.tuto_fourth_step_title_red));
	        			showcaseView.setContentText(_myActivity.getResources().getString(R.string.tuto_fourth_step_content_red));
	
	
	        			break;

        			case 7:
        				/*
	        			 *  TUTO CONTROL PANEL part 2
	        			 */

        				showcaseView.setShowcase(new ViewTarget(_myActivity.findViewById(R.id.scan_map_sphere_refresh)), true);
        				showcaseView.setContentTitle(_myActivity.getResources().getString(R.string.tuto_fifth_step_title));
        				showcaseView.setContentText(_myActivity.getResources().getString(R.string.tuto_fifth_step_content));



        				break;
        			case 8:
        				/*
	        			 *  TUTO CREATE IMS
	        			 */
        				showcaseView.setShowcase(new ViewTarget(_myActivity.findViewById(R.id.scan_map_create_ims)), true);
        				showcaseView.setContentTitle(_myActivity.getResources().getString(R.string.tuto_sixth_step_title));
        				showcaseView.setContentText(_myActivity.getResources().getString(R.string.tuto_sixth_step_content));
        				showcaseView.hideButton();
        				break;
        					
        			default:
        				break;
        			}

        			// Incremented after the switch, so counter 0 handles the first tap that
        			// follows the builder's opening step.
        			counter++;

        		}

        	})
        	.setContentTitle(_myActivity.getResources().getString(R.string.tuto_first_step_title))
        	.setStyle(R.style.IMS_ShowcaseView)
        	.singleShot(42)
        	.setContentText(_myActivity.getResources().getString(R.string.tuto_first_step_content)).build();
        	// singleShot(42) on the builder keys this overlay to that id, so the library shows it
        	// only once. This line relabels the overlay's advance button.
        	showcaseView.setButtonText(_myActivity.getResources().getString(R.string.tuto_next_step));

		
		Log.i(TAG, " finish create");
		return _view;
	}


	/**
	 * Tears down in reverse of onCreateView. The tutorial is hidden, and the map helper is
	 * unregistered from MessageService before its map is cleared and removed. The field is then
	 * nulled so the next onCreateView fetches a helper from the activity. showcaseView is assigned
	 * unconditionally in onCreateView, so it is set here.
	 */
	@Override
	public void onDestroyView() {
		Log.i(TAG, "on destroyed");
		showcaseView.hide();
		showcaseView = null;
		
		if (_myImsMapTool != null) {
			MessageService.removeHandler(_myImsMapTool);
			_myImsMapTool.clearMap();
			_myImsMapTool.removeGoogleMap();
			_myImsMapTool = null;
		}

		super.onDestroyView();

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, " finish resume");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, " finish start");
	}

	/**
	 * Runs on the UI thread, so the runOnUiThread tasks inside _enableFilter, _disableFilter and
	 * _changeColorItem execute immediately. _myColorFilter is therefore already updated when the
	 * next condition reads it.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.scan_map_sphere_filter_all) {
			// Tapping ALL while it is already on does nothing.
			if (_myColorFilter[COLOR_FILTER_ALL] != 1) {
				
				_changeColorItem(COLOR_FILTER_ALL);
				
				// Turns ALL on (it was 0) and pushes an intermediate filter to the map. The chain
				// below then switches off the colour that was on, so [0,0,0,0,0,1] (red) becomes
				// [1,0,0,0,0,1] and then [1,0,0,0,0,0].
				_selectedFilter((ImageButton)v, COLOR_FILTER_ALL);
				
					if (_myColorFilter[COLOR_FILTER_BLUE] == 1) {
					_disableFilter(_blue_choice,   		COLOR_FILTER_BLUE);
					} else if (_myColorFilter[COLOR_FILTER_GREEN] == 1) {
						_disableFilter(_green_choice,   		COLOR_FILTER_GREEN);
					} else if (_myColorFilter[COLOR_FILTER_PINK] == 1) {
						_disableFilter(_pink_choice,   		COLOR_FILTER_PINK);
					} else if (_myColorFilter[COLOR_FILTER_YELLOW] == 1) {
						_disableFilter(_yellow_choice,   		COLOR_FILTER_YELLOW);
					} else if (_myColorFilter[COLOR_FILTER_RED] == 1) {
						_disableFilter(_red_choice,   		COLOR_FILTER_RED);
					}
					labelControl.setText(R.string.scan_map_sphere_type_all_label);
				
				// Sends the settled state, replacing the intermediate one applied inside
				// _selectedFilter.
				_myImsMapTool.applyFilterOnMap(_myActivity, ImsToolKit.getTableToString(_myColorFilter));
			}
		} else if (id == R.id.scan_map_sphere_filter_red) {
			// Every colour branch follows one pattern. It toggles the tapped colour, then switches
			// off the first other slot that is on, or restores ALL if the tap left everything off.
			// Starting from exactly one slot on, each click ends with exactly one slot on.
			labelControl.setText(R.string.scan_map_sphere_type_red_label);
			_changeColorItem(COLOR_FILTER_RED);
			
			// Example from the start state [1,0,0,0,0,0]: red is toggled on, giving [1,0,0,0,0,1],
			// and ALL is then switched off below, giving [0,0,0,0,0,1]. Tapping red again gives
			// all zeros, and the last branch restores [1,0,0,0,0,0] with the ALL label.
			_selectedFilter((ImageButton)v, COLOR_FILTER_RED);
			
			if (_myColorFilter[COLOR_FILTER_BLUE] == 1) {
			_disableFilter(_blue_choice,   		COLOR_FILTER_BLUE);
			} else if (_myColorFilter[COLOR_FILTER_GREEN] == 1) {
			_disableFilter(_green_choice,   		COLOR_FILTER_GREEN);
			} else if (_myColorFilter[COLOR_FILTER_PINK] == 1) {
			_disableFilter(_pink_choice,   		COLOR_FILTER_PINK);
			} else if (_myColorFilter[COLOR_FILTER_YELLOW] == 1) {
			_disableFilter(_yellow_choice,   		COLOR_FILTER_YELLOW);
			} else if (_myColorFilter[COLOR_FILTER_ALL] == 1) {
			_disableFilter(_all_choice,   		COLOR_FILTER_ALL);
			} else if (_myColorFilter[COLOR_FILTER_BLUE] == 0 && _myColorFilter[COLOR_FILTER_RED] == 0
					   && _myColorFilter[COLOR_FILTER_YELLOW] == 0 && _myColorFilter[COLOR_FILTER_GREEN] == 0
					   && _myColorFilter[COLOR_FILTER_PINK] == 0) {
			// Reached when the tap turned off the only active colour. The full check also requires
			// red itself to be 0, so ALL and its label come back.
			_enableFilter(_all_choice,   		COLOR_FILTER_ALL);
				labelControl.setText(R.string.scan_map_sphere_type_all_label);
			}
			
			// Applies the final state after the switch-off or the ALL restore.
			_myImsMapTool.applyFilterOnMap(_myActivity, ImsToolKit.getTableToString(_myColorFilter));

		} else if (id == R.id.scan_map_sphere_filter_yellow) {
			// Same pattern as red. The chain checks blue, green, pink, red, then ALL, skipping
			// yellow itself.
			labelControl.setText(R.string.scan_map_sphere_type_yellow_label);
			_changeColorItem(COLOR_FILTER_YELLOW);
			
			_selectedFilter((ImageButton)v, COLOR_FILTER_YELLOW);
			
			if (_myColorFilter[COLOR_FILTER_BLUE] == 1) {
				_disableFilter(_blue_choice,   		COLOR_FILTER_BLUE);
				} else if (_myColorFilter[COLOR_FILTER_GREEN] == 1) {
					_disableFilter(_green_choice,   		COLOR_FILTER_GREEN);
				} else if (_myColorFilter[COLOR_FILTER_PINK] == 1) {
					_disableFilter(_pink_choice,   		COLOR_FILTER_PINK);
				} else if (_myColorFilter[COLOR_FILTER_RED] == 1) {
					_disableFilter(_red_choice,   		COLOR_FILTER_RED);
				} else if (_myColorFilter[COLOR_FILTER_ALL] == 1) {
					_disableFilter(_all_choice,   		COLOR_FILTER_ALL);
				} 
				else if (_myColorFilter[COLOR_FILTER_BLUE] == 0 && _myColorFilter[COLOR_FILTER_RED] == 0
						   && _myColorFilter[COLOR_FILTER_YELLOW] == 0 && _myColorFilter[COLOR_FILTER_GREEN] == 0
						   && _myColorFilter[COLOR_FILTER_PINK] == 0) {
					_enableFilter(_all_choice,   		COLOR_FILTER_ALL);
					labelControl.setText(R.string.scan_map_sphere_type_all_label);
				}
			
			_myImsMapTool.applyFilterOnMap(_myActivity, ImsToolKit.getTableToString(_myColorFilter));
		} else if (id == R.id.scan_map_sphere_filter_green) {
			// Same pattern; here the chain skips green and checks red second.
			labelControl.setText(R.string.scan_map_sphere_type_green_label);
			_changeColorItem(COLOR_FILTER_GREEN);
			
			_selectedFilter((ImageButton)v, COLOR_FILTER_GREEN);
				
			if (_myColorFilter[COLOR_FILTER_BLUE] == 1) {
			_disableFilter(_blue_choice,   		COLOR_FILTER_BLUE);
			} else if (_myColorFilter[COLOR_FILTER_RED] == 1) {
			_disableFilter(_red_choice,   		COLOR_FILTER_RED);
			} else if (_myColorFilter[COLOR_FILTER_PINK] == 1) {
			_disableFilter(_pink_choice,   		COLOR_FILTER_PINK);
			} else if (_myColorFilter[COLOR_FILTER_YELLOW] == 1) {
			_disableFilter(_yellow_choice,   		COLOR_FILTER_YELLOW);
			} else if (_myColorFilter[COLOR_FILTER_ALL] == 1) {
			_disableFilter(_all_choice,   		COLOR_FILTER_ALL);
			} else if (_myColorFilter[COLOR_FILTER_BLUE] == 0 && _myColorFilter[COLOR_FILTER_RED] == 0
					   && _myColorFilter[COLOR_FILTER_YELLOW] == 0 && _myColorFilter[COLOR_FILTER_GREEN] == 0
					   && _myColorFilter[COLOR_FILTER_PINK] == 0) {
			_enableFilter(_all_choice,   		COLOR_FILTER_ALL);
				labelControl.setText(R.string.scan_map_sphere_type_all_label);
			}
			
			_myImsMapTool.applyFilterOnMap(_myActivity, ImsToolKit.getTableToString(_myColorFilter));
		} else if (id == R.id.scan_map_sphere_filter_blue) {
			labelControl.setText(R.string.scan_map_sphere_type_blue_label);
			_changeColorItem(COLOR_FILTER_BLUE);
			
			_selectedFilter((ImageButton)v, COLOR_FILTER_BLUE);
			
			if (_myColorFilter[COLOR_FILTER_RED] == 1) {
			_disableFilter(_red_choice,   		COLOR_FILTER_RED);
			} else if (_myColorFilter[COLOR_FILTER_GREEN] == 1) {
			_disableFilter(_green_choice,   		COLOR_FILTER_GREEN);
			} else if (_myColorFilter[COLOR_FILTER_PINK] == 1) {
			_disableFilter(_pink_choice,   		COLOR_FILTER_PINK);
			} else if (_myColorFilter[COLOR_FILTER_YELLOW] == 1) {
			_disableFilter(_yellow_choice,   		COLOR_FILTER_YELLOW);
			} else if (_myColorFilter[COLOR_FILTER_ALL] == 1) {
			_disableFilter(_all_choice,   		COLOR_FILTER_ALL);
			} else if (_myColorFilter[COLOR_FILTER_BLUE] == 0 && _myColorFilter[COLOR_FILTER_RED] == 0
					   && _myColorFilter[COLOR_FILTER_YELLOW] == 0 && _myColorFilter[COLOR_FILTER_GREEN] == 0
					   && _myColorFilter[COLOR_FILTER_PINK] == 0) {
			_enableFilter(_all_choice,   		COLOR_FILTER_ALL);
				labelControl.setText(R.string.scan_map_sphere_type_all_label);
			}
			
			
			_myImsMapTool.applyFilterOnMap(_myActivity, ImsToolKit.getTableToString(_myColorFilter));
		} else if (id == R.id.scan_map_sphere_filter_pink) {
			labelControl.setText(R.string.scan_map_sphere_type_pink_label);
			_changeColorItem(COLOR_FILTER_PINK);
			
			_selectedFilter((ImageButton)v, COLOR_FILTER_PINK);		
			
			if (_myColorFilter[COLOR_FILTER_BLUE] == 1) {
			_disableFilter(_blue_choice,   		COLOR_FILTER_BLUE);
			} else if (_myColorFilter[COLOR_FILTER_GREEN] == 1) {
			_disableFilter(_green_choice,   		COLOR_FILTER_GREEN);
			} else if (_myColorFilter[COLOR_FILTER_RED] == 1) {
			_disableFilter(_red_choice,   		COLOR_FILTER_RED);
			} else if (_myColorFilter[COLOR_FILTER_YELLOW] == 1) {
			_disableFilter(_yellow_choice,   		COLOR_FILTER_YELLOW);
			} else if (_myColorFilter[COLOR_FILTER_ALL] == 1) {
			_disableFilter(_all_choice,   		COLOR_FILTER_ALL);
			} else if (_myColorFilter[COLOR_FILTER_BLUE] == 0 && _myColorFilter[COLOR_FILTER_RED] == 0
					   && _myColorFilter[COLOR_FILTER_YELLOW] == 0 && _myColorFilter[COLOR_FILTER_GREEN] == 0
					   && _myColorFilter[COLOR_FILTER_PINK] == 0) {
			_enableFilter(_all_choice,   		COLOR_FILTER_ALL);
				labelControl.setText(R.string.scan_map_sphere_type_all_label);
			}
			
			
			_myImsMapTool.applyFilterOnMap(_myActivity, ImsToolKit.getTableToString(_myColorFilter));
		} else if (id == R.id.scan_map_sphere_refresh) {
			/*
			 * 	SEND SCAN MAP REQUEST
			 */
			((ScanMapActivityImsMobile)_myActivity).doLoadingActionBar(true);
			// Runs the request, including its wait for the GPS service, on this thread. Only then
			// does _showLoading swap the refresh button for the loading indicator.
			_pushScanMapRequest();
			_showLoading();
		} else if (id == R.id.scan_map_create_ims) {
			// The activity performs the actual display switch; here the new PostFragment is only
			// stored in the field.
			_myFragmentVisible = new PostFragment();
			((ScanMapActivityImsMobile) _myActivity)
			.displayView(ScanMapActivityImsMobile.ITEM_POST);
		}


	}


	/**
	 * Called through OnMapFinishEventCallBack once the map exists. The scan request runs on a new
	 * thread because it can wait for the GPS service, while applyOnMapReady runs at once on the
	 * calling thread, so the two may overlap. Nothing happens if the helper has already been
	 * released.
	 */
	@Override
	public void onMapReady(final GoogleMap googleMap) {
		
		if (_myImsMapTool != null) {
			((ScanMapActivityImsMobile)_myActivity).doLoadingActionBar(true);

			new Thread(new Runnable() {
	
				@Override
				public void run() {
					Log.i(TAG, "start map request");
						_pushScanMapRequest();
					Log.i(TAG, "finish map request");

				}
			}).start();

			_myImsMapTool.applyOnMapReady(googleMap);

		}

		Log.i(TAG, "finish map ready");


		
	}
	
	
	
	/**
	 * Waits a limited time for the GPS service because the request needs a position.
	 * If no GPS service is available, the last saved user position is used instead.
	 * @see #waitBeforeCheckGPS
	 * @see #fullTimeToWaitGps
	 */
	private void _pushScanMapRequest() {
		
		// The scan always asks for every sphere type, with only ALL set. The user's current
		// selection is not sent; it is applied to the map afterwards through applyFilterOnMap.
		int[] tmpFilter = new int[] {1, 0, 0, 0, 0, 0};
		// Filled either from the GPS service or, if the service never appears, from the last
		// position saved in ImsSession.
		Location myLocation = null;
		
		Log.i(TAG, "start map request 0%");

		// wait until gps service

		for (int i = 0; i<= (fullTimeToWaitGps / waitBeforeCheckGPS) ; i++) {
				// Polls up to fullTimeToWaitGps / waitBeforeCheckGPS + 1 times: 1000 / 100 = 10
				// and i runs from 0 to 10, so at most 11 checks with a 100 ms wait after each
				// miss, about 1.1 s in total. The loop stops at the first non-null service.
				if (_myActivity.getGpsServiceNonBlocking() != null) {
					break;
				} else {
					Log.i(TAG, "waiting gps...");
					// Object.wait needs this fragment's monitor, hence the synchronized block. An
					// interrupt only prints a stack trace, and the loop carries on.
					synchronized (this) {
						try {
							wait(waitBeforeCheckGPS);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					continue;		
				} 

		}
		// Checked again after the loop, because the last iteration may have ended with a wait
		// rather than a success.
		if (_myActivity.getGpsServiceNonBlocking() == null) {
			Log.i(TAG, "there are problem with GPS?");
			/*
			 * NO GPS
			 * get previous localization
			 */
			double last_latitude=			ImsSession.get_instance(_myActivity).getDoubleParameter(ImsSession.CURRENT_USER_LAT);	
			double last_longitude=			ImsSession.get_instance(_myActivity).getDoubleParameter(ImsSession.CURRENT_USER_LONG);

			/*
			 * SPAWN FAKE LOCATION
			 */

			myLocation = new Location("custom");
			// The provider name 'custom' marks the built location; only latitude, longitude and
			// time are set on it.
			myLocation.setLatitude(last_latitude);
			myLocation.setLongitude(last_longitude);
		
			/*
			 * FAKE THE DATE
			 */
			
			Calendar cal = new GregorianCalendar(TimeZone.getDefault());
			// The timestamp is the current time in epoch milliseconds; the time zone given to the
			// calendar does not change this value.
			myLocation.setTime(cal.getTime().getTime());
						

		} else {
			// getGpsService is reached only after getGpsServiceNonBlocking returned non-null.
			myLocation = _myActivity.getGpsService().getUserImsPosition();
		}

        // The filter text comes from ImsToolKit.getTableToString, in the same form that
        // applyFilterOnMap receives.
        JSONObject userPosJson = JsonTools.makeScanRequestJson(_myActivity, myLocation, ImsToolKit.getTableToString(tmpFilter), SCAN_RANGE );

		// A null JSON means the request could not be built; the user sees a failure toast instead.
		if (userPosJson != null) {

			Message msgScan = new Message(MessageType.TYPE_SCAN_MAP, userPosJson.toJSONString());	

			Log.i(TAG, "start map request 25%");

			// Without a network service the message is dropped with no notice.
			if  (_myActivity.getNetworkService() != null) {
				_myActivity.getNetworkService().pushToImsServer(msgScan);
			}
			Log.i(TAG, "start map request 50%");

		} else {
			// Any Throwable is swallowed here. This method also runs on the background thread
			// started by onMapReady, and getString throws if the fragment is no longer attached.
			try {
				ImsToolKit.showToast(_myActivity, this.getString(R.string.scan_map_sphere_refresh_send_failed));
			} catch (Throwable e) {
				

			}
		}
		Log.i(TAG, "start map request 75%");


	}
	

	/**
	 * Change the sphere color layer
	 * @param v -> View getting pushed
	 * @param color_filter_choice -> color filter asked
	 */
	@SuppressLint("ResourceAsColor") 
	private void _selectedFilter(ImageButton v, int color_filter_choice) {

		// Toggles one slot, re-enables the ALL button, hides the short sphere frame through
		// _changeColorItem, and pushes the new array to the map at once. onClick then adjusts the
		// other slots and applies the map filter again.
		Log.i(TAG, "Get sphere color filter to : "+ImsToolKit.getTableToString(_myColorFilter) + " - selected : " + _resolveColorChoice(color_filter_choice));

		/*
		 *  Enable the filter if disable else disable it
		 */

		if ( _myColorFilter[color_filter_choice] == 1) {
			// disable it
			_disableFilter(v, color_filter_choice);
			
		} else {
			// enable it
			_enableFilter(v, color_filter_choice);			
		}


		
		/*
		 * Reset so everything can be reset
		 */
		_all_choice.setEnabled(true);
		
		/*
		 *  PROCESS ALL CASE
		 */

			if (_isAllEnabled() || _isAllDisabled() || color_filter_choice == COLOR_FILTER_ALL) {
				// The helper checks count only the five colour slots, so ALL's own slot does not
				// affect them. Every _changeColorItem call here has the same effect of hiding the
				// frame.
				_changeColorItem(COLOR_FILTER_ALL);

			}



			// Example: with red on, tapping green gives [0,1,0,0,0,1]. Two colours are on, so the
			// MIXTE branch runs before onClick switches red off.
			if (_isMoreThanOneEnabled()){
				/*
				 *  MIXING CASE
				 */
				_changeColorItem(COLOR_FILTER_MIXTE);

			} else {

				/*
				 *  1 => ENABLED so good color filter
				 */
				for (int i =0; i < _myColorFilter.length; i++) {
					// Called for each slot that holds 1, including slot 0 when ALL is on.
					if (_myColorFilter[i] == 1) {
						_changeColorItem(i);
					}
				}
			}




		Log.i(TAG, "Change sphere color filter to : "+ImsToolKit.getTableToString(_myColorFilter));
		_myImsMapTool.applyFilterOnMap(_myActivity, ImsToolKit.getTableToString(_myColorFilter));

	}

	
	/**
	 * Writes 0 into the slot and swaps in the matching 'off' icon, both inside a task given to
	 * runOnUiThread. From the UI thread the task runs at once; from another thread the array
	 * changes only when the posted task runs. The task renames whichever thread runs it. The catch
	 * sees exceptions from the task only when it runs inline on the UI thread.
	 */
	private void _disableFilter(final ImageButton v, final int color_filter_choice) {
		try {
			_myActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Thread t = Thread.currentThread();
					t.setName("ScanMapFrg"+ t.getId()+"_scaleDownButton");
					// record filter choice
					_myColorFilter[color_filter_choice] = 0;
					switch (color_filter_choice) {
					case COLOR_FILTER_ALL:
						v.setImageResource(R.drawable.icone_tous_off);
						break;
					case COLOR_FILTER_RED:
						v.setImageResource(R.drawable.icone_rouge_off);
						break;
					case COLOR_FILTER_YELLOW:
						v.setImageResource(R.drawable.icone_jaune_off);
						break;
					case COLOR_FILTER_GREEN:
						v.setImageResource(R.drawable.icone_vert_off);
						break;
					case COLOR_FILTER_BLUE:
						v.setImageResource(R.drawable.icone_bleu_off);
						break;
					case COLOR_FILTER_PINK:
						v.setImageResource(R.drawable.icone_rose_off);
						break;
					default:
						v.setImageResource(R.drawable.icone_tous_off);
					}
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "_scaleUpButton - Failed by exception : ", e);

		}	
	}
	
	/**
	 * Mirror of _disableFilter: writes 1 and sets the 'on' icon, with the same timing rules.
	 * color_filter_choice must be 0 to 5 because it indexes the array before the switch.
	 */
	private void _enableFilter(final ImageButton v, final int color_filter_choice) {
		try {
			_myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Thread t = Thread.currentThread();
					t.setName("ScanMapFrg"+ t.getId()+"_scaleUpButton");
					// record filter choice
					_myColorFilter[color_filter_choice] = 1;
					switch (color_filter_choice) {
					case COLOR_FILTER_ALL:
						v.setImageResource(R.drawable.icone_tous_on);
						break; 
					case COLOR_FILTER_RED:
						v.setImageResource(R.drawable.icone_rouge_on);
						break;
					case COLOR_FILTER_YELLOW:
						v.setImageResource(R.drawable.icone_jaune_on);
						break;
					case COLOR_FILTER_GREEN:
						v.setImageResource(R.drawable.icone_vert_on);
						break;
					case COLOR_FILTER_BLUE:
						v.setImageResource(R.drawable.icone_bleu_on);
						break;
					case COLOR_FILTER_PINK:
						v.setImageResource(R.drawable.icone_rose_on);
						break;
					default:
						v.setImageResource(R.drawable.icone_tous_on);
					}
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "_scaleUpButton - Failed by exception : ", e);

		}	
	}

	/**
	 * Check if all sphere filter are enabled
	 * @return A boolean set at true if so else false
	 */
	private boolean _isAllEnabled() {
		// Counts colour slots equal to 1; true only when all five are on, whatever the ALL slot
		// holds.
		int counter = 0;

		if (_myColorFilter[COLOR_FILTER_RED] == 1) {
			counter = counter+1;
		} 
		if (_myColorFilter[COLOR_FILTER_YELLOW] == 1) {
			counter = counter+1;
		} 
		if (_myColorFilter[COLOR_FILTER_GREEN] == 1) {
			counter = counter+1;
		} 
		if (_myColorFilter[COLOR_FILTER_BLUE] == 1) {
			counter = counter+1;
		} 
		if (_myColorFilter[COLOR_FILTER_PINK] == 1) {
			counter = counter+1;
		} 

		if (counter == 5) {
			return true;
		}
		return false;
	}

	/**
	 * Check if all sphere filter are disabled
	 * @return A boolean set at true if so else false
	 */
	private boolean _isAllDisabled() {
		// Counts colour slots equal to 0; true when all five colours are off, whatever the ALL
		// slot holds.
		int counter = 0;

		if (_myColorFilter[COLOR_FILTER_RED] == 0) {
			counter = counter+1;
		} 
		if (_myColorFilter[COLOR_FILTER_YELLOW] == 0) {
			counter = counter+1;
		} 
		if (_myColorFilter[COLOR_FILTER_GREEN] == 0) {
			counter = counter+1;
		} 
		if (_myColorFilter[COLOR_FILTER_BLUE] == 0) {
			counter = counter+1;
		} 
		if (_myColorFilter[COLOR_FILTER_PINK] == 0) {
			counter = counter+1;
		} 

		if (counter == 5) {
			return true;
		}
		return false;
	}

	
	/**
	 * Check if they are more than on sphere filter enabled
	 * @return A boolean set at true if so else false
	 */
	private boolean _isMoreThanOneEnabled() {
		// True when two or more colour slots are 1; _selectedFilter uses it to pick the MIXTE
		// case.
		int counter = 0;

		if (_myColorFilter[COLOR_FILTER_RED] == 1) {
			counter = counter+1;
		} 
		if (_myColorFilter[COLOR_FILTER_YELLOW] == 1) {
			counter = counter+1;
		} 
		if (_myColorFilter[COLOR_FILTER_GREEN] == 1) {
			counter = counter+1;
		} 
		if (_myColorFilter[COLOR_FILTER_BLUE] == 1) {
			counter = counter+1;
		} 
		if (_myColorFilter[COLOR_FILTER_PINK] == 1) {
			counter = counter+1;
		} 

		if (counter > 1) {
			return true;
		}
		return false;
	}

	/**
	 * Return a string according to the num of int color 
	 * @param color_filter_choice
	 * @return the name of the color filter constant, or "NONE"
	 */
	private String _resolveColorChoice(int color_filter_choice) {
		// Used only by the log line in _selectedFilter; values outside the constants give "NONE".
		String color = "NONE" ;
		switch (color_filter_choice) {
		case COLOR_FILTER_ALL:
			color = "COLOR_FILTER_ALL";
			break;
		case COLOR_FILTER_GREEN:
			color = "COLOR_FILTER_GREEN";
			break;
		case COLOR_FILTER_BLUE:
			color = "COLOR_FILTER_BLUE";
			break;
		case COLOR_FILTER_PINK:
			color = "COLOR_FILTER_PINK";
			break;
		case COLOR_FILTER_YELLOW:
			color = "COLOR_FILTER_YELLOW";
			break;
		case COLOR_FILTER_RED:
			color = "COLOR_FILTER_RED";
			break;
		case COLOR_FILTER_MIXTE:
			color = "COLOR_FILTER_MIXTE";
			break;
		default:
			break;
		}
		return color;
	}

	/**
	 * Change the sphere color layer
	 * @param colorChoice
	 */
	private void _changeColorItem(final int colorChoice) {
		// The task never reads colorChoice. Every call posts a UI task that hides _myShortSphere
		// when it exists, and the task renames its thread.
		try {
			_myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Thread t = Thread.currentThread();
					t.setName("ScanMapFrg"+ t.getId()+"_changeColorItem");

					if (_myShortSphere != null) {
						
					_myShortSphere.setVisibility(View.GONE);
					
					}


				}
			});
		} catch (Exception e) {
			Log.e(TAG, "_changeColorItem - Failed by exception : ", e);
		}	
	}

	/**
	 * Looks up both views in the activity, not in this fragment's view. The refresh button is
	 * hidden and the loading view shown without null checks, so both ids must be present in the
	 * activity layout.
	 */
	private void _showLoading() {
		try {
			_myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Thread t = Thread.currentThread();
					t.setName("ScanMapFrg"+ t.getId()+"_showLoading");

					View tmp = _myActivity.findViewById(R.id.scan_map_sphere_refresh);
					tmp.setVisibility(View.GONE);
					tmp = _myActivity.findViewById(R.id.scan_map_sphere_loading);
					tmp.setVisibility(View.VISIBLE);

				}
			});
		} catch (Exception e) {
			Log.e(TAG, "_showLoading - Failed by exception : ", e);
		}	
	}

	/**
	 * Reapplies the user's current selection after each map update. Newly drawn spheres then
	 * follow the chosen filter rather than the ALL-only filter sent with the scan request.
	 */
	@Override
	public void onMapFinishUpdate() {
		Log.i(TAG, "MAP FINISH UPDATE");
		_myImsMapTool.applyFilterOnMap(_myActivity, ImsToolKit.getTableToString(_myColorFilter));

	}

	/**
	 * True only while the fragment is added, not being removed and not detached, its view has been
	 * inflated, and that view contains the given id.
	 */
	@Override
	public boolean isAvailable(int id) {
		return !isRemoving() && isAdded() && !isDetached() && this._view != null  && _view.findViewById(id) != null;
	}

	/**
	 * Returns the child fragment manager, for callers that manage fragments nested inside this
	 * one.
	 */
	@Override
	public FragmentManager getFragmentManagerCustom() {
		return getChildFragmentManager();
	}
}
