/*
 * Shows five notification filter groups (mode, service, equipment, butty food, institutions), each
 * as a switch with a title, icon and menu line. onCreateView picks the tablet or phone layout,
 * sets each switch from the session parameter stored for its group, and only then attaches this
 * fragment as the switch listener. Turning a switch on or off enables or disables every
 * notification of that group and adds or removes each of its SphereDataType entries through the
 * inherited addFilter and removeFilter. Tapping a group's title, icon or line asks the host
 * activity to open that group's detail view. On first use, a one-time tutorial overlay dims all
 * rows and steps through them, driven by counter.
 */
package com.telvonor.mimusops.mobile.fragment;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.SphereDataType;
import com.telvonor.mimusops.mobile.filter.FilterParent;
import com.telvonor.mimusops.mobile.showcaseview.CustomShowcaseView;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.Log;

public class FilterFragment extends FilterParent implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, Parcelable {

	private static final String TAG = ImsToolKit.getTagClass(FilterFragment.class);

	/**
	 * One switch per group; each is paired with the id of its title view, which is the key that
	 * the session and notification helpers below work with.
	 */
	private SwitchCompat _mode_switch;
	private SwitchCompat _service_switch;
	private SwitchCompat _equipment_switch;
	private SwitchCompat _butty_food_switch;
	private SwitchCompat _institutions_switch;
	private ImsActivity _myActivity;
	private ShowcaseView showcaseView;
	/**
	 * Number of tutorial clicks so far, and so the next step to run: 0 moves the highlight to the
	 * mode switch, 1 moves it to the mode icon, and 2 restores every row and hides the overlay;
	 * any later value falls to default and does nothing.
	 */
	private int counter = 0;
	private boolean canSetAlpha = false;

	/**
	 * Leaves _myActivity null; onCreateView then takes the host from getActivity(), which must be
	 * an ImsActivity or the cast fails.
	 */
	public FilterFragment() {
		Log.i(TAG, "Create the new instance??");
	}

	public FilterFragment(ImsActivity activity) {
		_myActivity = activity;
		Log.i(TAG, "Create the new instance");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "Create a new filterview :  ");
		if(_myActivity == null)
			_myActivity = (ImsActivity) getActivity();

		View _view = null;
		try{
			// The tablet and phone layouts must both define every id looked up below, because the
			// same code runs on either.
			if(ImsToolKit.isTablet(getActivity().getApplicationContext()))
				_view = inflater.inflate(R.layout.fragment_item_filter_layout, container, false);
			else
				_view = inflater.inflate(R.layout.fragment_item_filter_layout_mobile, container, false);

			_myActivity.showActionBar();

			ImsToolKit.overrideOnClickListener(this, _view);

			//Check box mode
			_mode_switch = (SwitchCompat) _view.findViewById(R.id.filter_mode_check_box);
			// Called on the UI thread, runOnUiThread runs the update at once, so the switch
			// already holds its stored state before the listener is attached on the next line;
			// this keeps the initial setChecked from firing _updateButtonState.
			_updateSwitchCompatState(_mode_switch, R.id.filter_mode_title);
			_mode_switch.setOnCheckedChangeListener(this);
			//Check box service
			_service_switch = (SwitchCompat) _view.findViewById(R.id.filter_service_check_box);
			_updateSwitchCompatState(_service_switch, R.id.filter_service_title);
			_service_switch.setOnCheckedChangeListener(this);
			//Check box equipment
			_equipment_switch = (SwitchCompat) _view.findViewById(R.id.filter_equipment_check_box);
			_updateSwitchCompatState(_equipment_switch, R.id.filter_equipment_title);
			_equipment_switch.setOnCheckedChangeListener(this);
			//Check box institutions
			_institutions_switch = (SwitchCompat) _view.findViewById(R.id.filter_institutions_check_box);
			_updateSwitchCompatState(_institutions_switch, R.id.filter_institutions_title);
			_institutions_switch.setOnCheckedChangeListener(this);
			//Check box butty and food
			_butty_food_switch = (SwitchCompat) _view.findViewById(R.id.filter_butty_food_check_box);
			_updateSwitchCompatState(_butty_food_switch, R.id.filter_butty_food_title);
			_butty_food_switch.setOnCheckedChangeListener(this);
		}catch(Exception e){
			e.printStackTrace();
		}
		// singleShot(44L) makes the library record under id 44 that the tutorial was shown, so it
		// appears only on the first visit; the click handler moves through the steps using
		// counter.
		showcaseView = new CustomShowcaseView.Builder(_myActivity)
		.withMaterialShowcase()
		.setStyle(R.style.IMS_ShowcaseView)
		.setOnClickListener(
			new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (counter) {
					case 0:
						showcaseView.setShowcase(new ViewTarget(_myActivity.findViewById(R.id.filter_mode_check_box)), true);
						showcaseView.setContentTitle(_myActivity.getResources().getString(R.string.tuto_filter_second_step_title));
						showcaseView.setContentText(_myActivity.getResources().getString(R.string.tuto_filter_second_step_content));

						// Only the control being described is raised to full alpha; the other rows
						// stay at the 0.1 set when the overlay first showed.
						setAlpha(1, _myActivity.findViewById(R.id.filter_mode_check_box));
						break;
					case 1:
						showcaseView.setShowcase(new ViewTarget(_myActivity.findViewById(R.id.filter_mode_icon)), true);
						showcaseView.setContentTitle(_myActivity.getResources().getString(R.string.tuto_filter_third_step_title));
						showcaseView.setContentText(_myActivity.getResources().getString(R.string.tuto_filter_third_step_content));
						
						// Dims the switch again as the highlight moves from the switch to the mode
						// icon.
						setAlpha(0.1f, _myActivity.findViewById(R.id.filter_mode_check_box));
						setAlpha(1, _myActivity.findViewById(R.id.filter_mode_icon));
						break;
					case 2:
						// Final step: every row of all five groups returns to full alpha before
						// the overlay closes, so nothing stays dimmed after the tutorial.
						setAlpha(1, _myActivity.findViewById(R.id.filter_mode_check_box), _myActivity.findViewById(R.id.filter_mode_title), _myActivity.findViewById(R.id.filter_mode_icon));
				        setAlpha(1, _myActivity.findViewById(R.id.filter_service_check_box), _myActivity.findViewById(R.id.filter_service_title), _myActivity.findViewById(R.id.filter_service_icon));
				        setAlpha(1, _myActivity.findViewById(R.id.filter_equipment_check_box), _myActivity.findViewById(R.id.filter_equipment_title), _myActivity.findViewById(R.id.filter_equipment_icon));
				        setAlpha(1, _myActivity.findViewById(R.id.filter_butty_food_check_box), _myActivity.findViewById(R.id.filter_butty_food_title), _myActivity.findViewById(R.id.filter_butty_food_icon));
				        setAlpha(1, _myActivity.findViewById(R.id.filter_institutions_check_box), _myActivity.findViewById(R.id.filter_institutions_title), _myActivity.findViewById(R.id.filter_institutions_icon));
				        showcaseView.hide();
						break;
					default:
						break;
				}
				counter++;
			}
		}).singleShot(44L)
		.setContentTitle(_myActivity.getResources().getString(R.string.tuto_filter_first_step_title))
		.setContentText(_myActivity.getResources().getString(R.string.tuto_filter_first_step_content))
		.build();
		showcaseView.setButtonText(_myActivity.getResources().getString(R.string.tuto_next_step));
		// isShowing is false once singleShot has recorded an earlier showing, and then the whole
		// view is simply left at full alpha; on the first run every row is dimmed to 0.1 so the
		// overlay stands out.
		if (showcaseView.isShowing()) {
			setAlpha(0.1f, _view.findViewById(R.id.filter_mode_check_box), _view.findViewById(R.id.filter_mode_title), _view.findViewById(R.id.filter_mode_icon));
	        setAlpha(0.1f, _view.findViewById(R.id.filter_service_check_box), _view.findViewById(R.id.filter_service_title), _view.findViewById(R.id.filter_service_icon));
	        setAlpha(0.1f, _view.findViewById(R.id.filter_equipment_check_box), _view.findViewById(R.id.filter_equipment_title), _view.findViewById(R.id.filter_equipment_icon));
	        setAlpha(0.1f, _view.findViewById(R.id.filter_butty_food_check_box), _view.findViewById(R.id.filter_butty_food_title), _view.findViewById(R.id.filter_butty_food_icon));
	        setAlpha(0.1f, _view.findViewById(R.id.filter_institutions_check_box), _view.findViewById(R.id.filter_institutions_title), _view.findViewById(R.id.filter_institutions_icon));
		} else {
		    _view.setAlpha(1);
		}
		return _view;
	}

	/**
	 * Applies one alpha to every view passed; with no views it does nothing.
	 */
	private void setAlpha(float alpha, View ... views) {
	    for (View view : views) {
	      view.setAlpha(alpha);
	    }
	}

	@Override
	public void onClick(View v) {
		// The title, menu line and icon of a group all open the same detail view; the cast
		// requires the host to be a ScanMapActivityImsMobile.
		switch (v.getId()) {
		case R.id.filter_mode_title:
		case R.id.filter_menu_line_1:
		case R.id.filter_mode_icon:
			((ScanMapActivityImsMobile)_myActivity).displayView(ScanMapActivityImsMobile.ITEM_MODE_FILTER);
			break;
		case R.id.filter_service_title:
		case R.id.filter_menu_line_2:
		case R.id.filter_service_icon:
			((ScanMapActivityImsMobile)_myActivity).displayView(ScanMapActivityImsMobile.ITEM_SERVICE_FILTER);
			break;
		case R.id.filter_equipment_title:
		case R.id.filter_menu_line_3:
		case R.id.filter_equipment_icon:
			((ScanMapActivityImsMobile)_myActivity).displayView(ScanMapActivityImsMobile.ITEM_EQUIPMENT_FILTER);
			break;
		case R.id.filter_butty_food_title:
		case R.id.filter_menu_line_4:
		case R.id.filter_butty_food_icon:
			((ScanMapActivityImsMobile)_myActivity).displayView(ScanMapActivityImsMobile.ITEM_BUTTY_FOOD_FILTER);
			break;
		case R.id.filter_institutions_title:
		case R.id.filter_menu_line_5:
		case R.id.filter_institutions_icon:
			((ScanMapActivityImsMobile)_myActivity).displayView(ScanMapActivityImsMobile.ITEM_INSTITUTION_FILTER);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Maps the switch id to its group's title id, since _updateButtonState and the ImsToolKit
		// notification helpers are keyed by title ids.
		int id = buttonView.getId();
		if (id == R.id.filter_mode_check_box) {
			_updateButtonState(isChecked, R.id.filter_mode_title);
		} else if (id == R.id.filter_service_check_box) {
			_updateButtonState(isChecked, R.id.filter_service_title);
		} else if (id == R.id.filter_equipment_check_box) {
			_updateButtonState(isChecked, R.id.filter_equipment_title);
		} else if (id == R.id.filter_butty_food_check_box) {
			_updateButtonState(isChecked, R.id.filter_butty_food_title);
		} else if (id == R.id.filter_institutions_check_box) {
			_updateButtonState(isChecked, R.id.filter_institutions_title);
		}
	}

	@Override
	public void onDestroy() {
		// Hides the tutorial overlay and drops the reference so the overlay does not stay on the
		// activity after this fragment is gone.
		super.onDestroy();
		if (showcaseView != null) {
            showcaseView.hide();
            showcaseView = null;
		}
	}

	/**
	 * Keeps a group's stored notification settings and the active filter list in step. With
	 * isCheck false it disables the group's notifications and then removes each SphereDataType
	 * that getNotificationsId returns for the title id; with true it enables them and adds each
	 * one. Errors are logged rather than thrown.
	 */
	private void _updateButtonState(final boolean isCheck, final int element_id){
		try{
			_myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Names the thread that runs the block, which is the UI thread.
					Thread t = Thread.currentThread();
					t.setName("FilterFrag_" + t.getId() + "_updateButtonState");
					
					if(!isCheck){
						ImsToolKit.disableAllFilterNotification(_myActivity, element_id);
						SphereDataType[] filters = ImsToolKit.getNotificationsId(element_id);
						
						for (SphereDataType filter : filters) {
							removeFilter(filter);
						}
					}else{
						ImsToolKit.enableAllFilterNotification(_myActivity, element_id);
						SphereDataType[] filters = ImsToolKit.getNotificationsId(element_id);
						
						for (SphereDataType filter : filters) {
							addFilter(filter);
						}
					}
				}
			});

		}catch(Exception e){
			Log.e(TAG, "_updateButtonState - Failed by :", e);
		}
	}

	/**
	 * Sets a switch from the session parameter of the group that the title id names: the switch is
	 * checked when isOneFilterEnabled reports at least one enabled filter in that stored value. An
	 * id that matches no group only logs, and leaves the switch as it was.
	 */
	private void _updateSwitchCompatState(final SwitchCompat switchWidget, final int element_id){
		try{
			_myActivity.runOnUiThread(new Runnable() {
				// Holds the parameter just read; it is used only inside run.
				String filter = null;
				@Override
				public void run() {

					Thread t = Thread.currentThread();
					t.setName("_filterFrag"+t.getId() + "_updateSwitchCompatState");

					if(element_id == R.id.filter_mode_title){
						filter = ImsSession.get_instance(_myActivity).getStringParameter(ImsSession.USER_NOTIFICATION_FILTER_MODE);
						switchWidget.setChecked(ImsToolKit.isOneFilterEnabled(filter));

					}else if(element_id == R.id.filter_service_title){
						filter = ImsSession.get_instance(_myActivity).getStringParameter(ImsSession.USER_NOTIFICATION_FILTER_SERVICE);
						switchWidget.setChecked(ImsToolKit.isOneFilterEnabled(filter));
					}else if(element_id == R.id.filter_equipment_title){

						filter = ImsSession.get_instance(_myActivity).getStringParameter(ImsSession.USER_NOTIFICATION_FILTER_EQUIPMENT);
						switchWidget.setChecked(ImsToolKit.isOneFilterEnabled(filter));

					}else if(element_id == R.id.filter_butty_food_title){
						filter = ImsSession.get_instance(_myActivity).getStringParameter(ImsSession.USER_NOTIFICATION_FILTER_BUTTY_FOOD);
						switchWidget.setChecked(ImsToolKit.isOneFilterEnabled(filter));
					}
					else if(element_id == R.id.filter_institutions_title){
						filter = ImsSession.get_instance(_myActivity).getStringParameter(ImsSession.USER_NOTIFICATION_FILTER_INSTITUTION);
						switchWidget.setChecked(ImsToolKit.isOneFilterEnabled(filter));
					}else {
						Log.i(TAG, "Filter unknown");
					}
				}
			});

		}catch(Exception e){
			Log.e(TAG, "_updateCheckBoxState - Failed by :", e);
		}
	}


	@Override
	public void onResume() {
		Log.i(TAG, "Resume filterview :  ");
		Log.i(TAG, "  ----- "+getActivity().getApplicationContext().getResources().getString(R.string.button_ok));
		super.onResume();
	}

	@Override
	public int describeContents() {
		// Returns 0 because writeToParcel puts no objects with file descriptors in the parcel.
		return 0;
	}

	/**
	 * Writes no fields; the switch states are read back from the session in onCreateView.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {		
	}
}
