package com.telvonor.mimusops.mobile.filter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.enumerates.SphereDataType;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.Log;

import java.util.HashMap;

/**
 *	This class is used to handle the service filter of the user.
 *	The user can choose by him among the differents services which category he wants to get notified.
 *
 */
public class ServiceFilterFragment extends FilterParent implements View.OnClickListener {

	// PRIVATE DATA
	private Activity _myActivity = null; // Represents the parent activity
	private static final String TAG= ImsToolKit.getTagClass(ServiceFilterFragment.class);
	/**
	 * This array is used to save in memory the user filter choice in the application. Before saving any user choice it contains all the active filter of the current user : this filter is read from the IMSession class. At the end you will have to call the {@link ImsSession} to save the value of this filter. 
	 */
	private SphereDataType[] 											_myFilter			= null;
	/**
	 * This final variable is used generate a link between the filter button and it's context when a user click on it. You can easily access to all the filter data thanks to the button id which is retrieved when the user clicked on it. 	 */
	private final HashMap<Integer, FilterObject>	_myMap					= new HashMap<Integer, FilterObject>();
	
	// GRAPHICAL DATA
	private RelativeLayout							_row_1					= null;
	private ImageView										_icon_1					= null;
	private ImageView										_check1				= null;
	private RelativeLayout							_row_2					= null;
	private ImageView										_icon_2					= null;
	private ImageView										_check2				= null;
	private RelativeLayout							_row_3					= null;
	private ImageView										_icon_3					= null;
	private ImageView										_check3				= null;
	private RelativeLayout							_row_4					= null;
	private ImageView										_icon_4					= null;
	private ImageView										_check4				= null;
	private RelativeLayout							_row_5					= null;
	private ImageView										_icon_5					= null;
	private ImageView										_check5				= null;
	private RelativeLayout							_row_6					= null;
	private ImageView										_icon_6					= null;
	private ImageView										_check6				= null;
	private RelativeLayout							_row_7					= null;
	private ImageView										_icon_7					= null;
	private ImageView										_check7				= null;
	private RelativeLayout							_row_8					= null;
	private ImageView										_icon_8					= null;
	private ImageView										_check8				= null;
	private RelativeLayout							_row_9					= null;
	private ImageView										_icon_9					= null;
	private ImageView										_check9				= null;
	
	/**
	 * Android recreates fragments through this no-arg constructor. In that case _myActivity stays
	 * null until onCreateView fills it from getActivity().
	 */
	public ServiceFilterFragment() {}
	
	/**
	 * Create a new instance of the current class. Link it to the root activity.
	 *	@param activity
	 * 		The root activity of this fragment.
	 */
	public ServiceFilterFragment(Activity activity) {
		_myActivity = activity;
		Log.i(TAG, "Create the new instance");
	}
	
	/**
	 *	This function is used to fill the dictionary of all data Filter.<br>
	 * It does nothing else.
	 */
	private void init() {
		// Each FilterObject captures the icon, row and check views held in the fields at this
		// moment, so init() must run only after onCreateView has looked them up. Called earlier,
		// it would store nulls. The third argument is the slot in _myFilter and must match the
		// case number in _updateFilter for the same row. Every entry starts active; _updateFilter
		// then clears those whose slot is TYPE_NONE.
		_myMap.put(R.id.service_row_1, new FilterObject(R.drawable.service_filter_hotel_et_hebergement_on, R.drawable.service_filter_hotel_et_hebergement_off, 0, SphereDataType.TYPE_HOTEL_ET_HEBERGEMENT, true, _icon_1, _row_1, _check1));
		_myMap.put(R.id.service_row_2, new FilterObject(R.drawable.service_filter_bar_et_discotheque_on, R.drawable.service_filter_bar_et_discotheque_off, 1, SphereDataType.TYPE_BAR_ET_DISCOTHEQUE, true, _icon_2, _row_2, _check2));
		_myMap.put(R.id.service_row_3, new FilterObject(R.drawable.service_filter_restaurant_on, R.drawable.service_filter_restaurant_off, 2, SphereDataType.TYPE_RESTAURANT, true, _icon_3, _row_3, _check3));
		_myMap.put(R.id.service_row_4, new FilterObject(R.drawable.service_filter_snack_et_fastfood_on, R.drawable.service_filter_snack_et_fastfood_off, 3, SphereDataType.TYPE_SNACK_ET_FASTFOOD, true, _icon_4, _row_4, _check4));
		_myMap.put(R.id.service_row_5, new FilterObject(R.drawable.service_filter_profession_liberales_on, R.drawable.service_filter_profession_liberales_off, 4, SphereDataType.TYPE_PROFESSION_LIBERALES, true, _icon_5, _row_5, _check5));
		_myMap.put(R.id.service_row_6, new FilterObject(R.drawable.service_filter_banques_on, R.drawable.service_filter_banques_off, 5, SphereDataType.TYPE_BANQUES, true, _icon_6, _row_6, _check6));
		_myMap.put(R.id.service_row_7, new FilterObject(R.drawable.service_filter_immobilier_on, R.drawable.service_filter_immobilier_off, 6, SphereDataType.TYPE_IMMOBILIER, true, _icon_7, _row_7, _check7));
		_myMap.put(R.id.service_row_8, new FilterObject(R.drawable.service_filter_centre_auto_moto_on, R.drawable.service_filter_centre_auto_moto_off, 7, SphereDataType.TYPE_CENTRE_AUTO_MOTO, true, _icon_8, _row_8, _check8));
		_myMap.put(R.id.service_row_9, new FilterObject(R.drawable.service_filter_cinema_on, R.drawable.service_filter_cinema_off, 8, SphereDataType.TYPE_DIVERTISSEMENT, true, _icon_9, _row_9, _check9));
	}
	
	/* (non-Javadoc)
	 * @see FilterParent#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "Create a new root view");
		View _view= null;
		if (_myActivity == null) {
			// The fallback must come before the session lookup below, which needs a non-null
			// activity.
			_myActivity = super.getActivity();
		}
		
		// This is the same key that onClick and onDestroyView write. The filter must be loaded
		// before _updateFilter reads it.
		this._myFilter = ImsToolKit.getStringToTable(ImsSession.get_instance(this._myActivity).getStringParameter(ImsSession.USER_NOTIFICATION_FILTER_SERVICE));
		Log.i(TAG, "Init filter at:" + ImsToolKit.getTableToString(_myFilter));
		
		try {
			
			// Create the the new View.
			_view = inflater.inflate(R.layout.fragment_item_filter_service_layout, container, false);
			ImsToolKit.overrideOnClickListenerOfViewGroup(this, _view);
			
			// Associate the graphicale UIObjects of the view.
			_icon_1 			= (ImageView) 			_view.findViewById(R.id.service_icon_1);
			_icon_2 			= (ImageView) 			_view.findViewById(R.id.service_icon_2);
			_icon_3 			= (ImageView) 			_view.findViewById(R.id.service_icon_3);
			_icon_4 			= (ImageView) 			_view.findViewById(R.id.service_icon_4);
			_icon_5 			= (ImageView) 			_view.findViewById(R.id.service_icon_5);
			_icon_6 			= (ImageView) 			_view.findViewById(R.id.service_icon_6);
			_icon_7 			= (ImageView) 			_view.findViewById(R.id.service_icon_7);
			_icon_8 			= (ImageView) 			_view.findViewById(R.id.service_icon_8);
			_icon_9 			= (ImageView) 			_view.findViewById(R.id.service_icon_9);
			_row_1 				= (RelativeLayout) 	_view.findViewById(R.id.service_row_1);
			_row_2 				= (RelativeLayout) 	_view.findViewById(R.id.service_row_2);
			_row_3 				= (RelativeLayout) 	_view.findViewById(R.id.service_row_3);
			_row_4 				= (RelativeLayout) 	_view.findViewById(R.id.service_row_4);
			_row_5 				= (RelativeLayout) 	_view.findViewById(R.id.service_row_5);
			_row_6 				= (RelativeLayout) 	_view.findViewById(R.id.service_row_6);
			_row_7 				= (RelativeLayout) 	_view.findViewById(R.id.service_row_7);
			_row_8 				= (RelativeLayout) 	_view.findViewById(R.id.service_row_8);
			_row_9 				= (RelativeLayout) 	_view.findViewById(R.id.service_row_9);
			_check1 			= (ImageView) 			_view.findViewById(R.id.simageView1);
			_check2 			= (ImageView) 			_view.findViewById(R.id.simageView2);
			_check3 			= (ImageView) 			_view.findViewById(R.id.simageView3);
			_check4 			= (ImageView) 			_view.findViewById(R.id.simageView4);
			_check5 			= (ImageView) 			_view.findViewById(R.id.simageView5);
			_check6 			= (ImageView) 			_view.findViewById(R.id.simageView6);
			_check7 			= (ImageView) 			_view.findViewById(R.id.simageView7);
			_check8 			= (ImageView) 			_view.findViewById(R.id.simageView8);
			_check9 			= (ImageView) 			_view.findViewById(R.id.simageView9);
			
			// Init the filter
			init();
			// Passing false draws each row from the stored filter. Passing true would switch every
			// row off and mark every entry inactive, whatever the filter holds.
			_updateFilter(false);
		} catch (Exception e) {
			// If inflation fails, null is returned. If a later step fails, the partly wired view
			// is still returned.
			e.printStackTrace();
			Log.e(TAG, "Failed to create a new root view - cause by : ", e);
		}
		return _view;
	}

	/* (non-Javadoc)
	 * @see FilterParent#onDestroyView()
	 */
	@Override
	public void onDestroyView() {
		Log.i(TAG, "do OnDestroyView");
		// The filter is saved before super.onDestroyView() tears down the view.
		ImsSession.get_instance(this._myActivity).saveStringParameter(ImsSession.USER_NOTIFICATION_FILTER_SERVICE, ImsToolKit.getTableToString(_myFilter));
		super.onDestroyView();
	}
	
	@Override
	public void onClick(View v) {
		int id= v.getId();
	
		// Only the nine row ids are keys, so clicks on any other child reached through the
		// overridden listeners do not toggle anything.
		if (this._myMap.containsKey(id)) {
			if (this._myMap.get(id).isActive()) {
				// The slot is cleared before removeFilter is called. On the activation path the
				// button is redrawn before the slot is set.
				_myFilter[this._myMap.get(id).get_index()]= SphereDataType.TYPE_NONE;
				removeFilter(this._myMap.get(id).get_sphereType());
				_changeButtonState(this._myMap.get(id).get_icon(), this._myMap.get(id).get_id_offButton(), this._myMap.get(id).get_row(), this._myMap.get(id).get_check(), false);
			} else {
				_changeButtonState(this._myMap.get(id).get_icon(), this._myMap.get(id).get_id_onButton(), this._myMap.get(id).get_row(), this._myMap.get(id).get_check(), true);
				_myFilter[this._myMap.get(id).get_index()]= this._myMap.get(id).get_sphereType();
				addFilter(this._myMap.get(id).get_sphereType());
			}
			// The flag flips only after the branch above has read the old state. Moving this line
			// earlier would run the opposite branch.
			this._myMap.get(id).set_activeState(!this._myMap.get(id).isActive());
		}
		// The filter is written back on every click, including clicks on views whose id is not a
		// row key. It is written again in onDestroyView, so the stored value survives even if the
		// view is never destroyed normally.
		ImsSession.get_instance(this._myActivity).saveStringParameter(ImsSession.USER_NOTIFICATION_FILTER_SERVICE, ImsToolKit.getTableToString(_myFilter));

	}
	
	/**
	 *	Change the resources of the filter button.<br>
	 *	Change the visibility and the color of background of a row in the list view.
	 *	@param ressource_id
	 *		The resource to attach to the view.
	 *	@param view
	 * 		The view to update.
	 *	@param row
	 * 		The row to update.
	 *	@param check
	 * 		The check icon to update.
	 *	@param isON
	 * 		boolean value. True means ON, False means off.
	 */
	private void _changeButtonState(final View view, final int ressource_id, final RelativeLayout row, final ImageView check, final boolean isON) {
		try {
			// The posting may come from any thread. When the caller is already on the UI thread,
			// runOnUiThread runs the block at once, and exceptions inside it reach the catch
			// below. Otherwise they surface later on the UI thread and are not caught here.
			this._myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Thread t= Thread.currentThread();
					// This renames whichever thread runs the block, normally the UI thread. The
					// thread id is used so the name differs per thread.
					t.setName("ServiceFilterFrg_"+t.getId()+"_changeButtonState");
					((ImageView)view).setImageDrawable(ImsToolKit.getResizedBitmap(_myActivity.getResources(), ressource_id, 0.5F));
					// The check icon is only touched when a row is given. Both branches set the
					// same background colour, so only the check visibility tells on from off.
					if (row != null) {
						if (isON) {
							check.setVisibility(View.VISIBLE);
							row.setBackgroundColor(_myActivity.getResources().getColor(R.color.white_background));
						}
						else {
							check.setVisibility(View.INVISIBLE);
							row.setBackgroundColor(_myActivity.getResources().getColor(R.color.white_background));
						}
					}
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "_changeButtonState - Failed by :", e);
		}
	}
	
	/**
	 *	Update the current filter with filter parameters.
	 */
	private void _updateFilter(boolean setOff) {
		// Only indices below the stored array's length are visited. A row whose index is not
		// reached keeps the active state and drawing it was given by init() and the layout.
		for (int i= 0, j= _myFilter.length; i < j; i++) {
			switch (i) {
				case 0 :
					if (setOff || _myFilter[0] == SphereDataType.TYPE_NONE) {
						_changeButtonState(_icon_1, R.drawable.service_filter_hotel_et_hebergement_off, _row_1, _check1, false);
						this._myMap.get(R.id.service_row_1).set_activeState(false);
					} else
						_changeButtonState(_icon_1, R.drawable.service_filter_hotel_et_hebergement_on, _row_1, _check1, true);
				break;
				case 1 :
					if (setOff || _myFilter[1] == SphereDataType.TYPE_NONE) { 
						_changeButtonState(_icon_2, R.drawable.service_filter_bar_et_discotheque_off, _row_2, _check2, false);
						this._myMap.get(R.id.service_row_2).set_activeState(false);
					} else
						_changeButtonState(_icon_2, R.drawable.service_filter_bar_et_discotheque_on, _row_2, _check2, true);
				break;
				case 2 :
					if (setOff || _myFilter[2] == SphereDataType.TYPE_NONE) {
						_changeButtonState(_icon_3, R.drawable.service_filter_restaurant_off, _row_3, _check3, false);
						this._myMap.get(R.id.service_row_3).set_activeState(false);
					} else
						_changeButtonState(_icon_3, R.drawable.service_filter_restaurant_on, _row_3, _check3, true);
				break;
				case 3 :
					if (setOff || _myFilter[3] == SphereDataType.TYPE_NONE) {
						_changeButtonState(_icon_4, R.drawable.service_filter_snack_et_fastfood_off, _row_4, _check4, false);
						this._myMap.get(R.id.service_row_4).set_activeState(false);
					} else
						_changeButtonState(_icon_4, R.drawable.service_filter_snack_et_fastfood_on, _row_4, _check4, true);
				break;
				case 4 :
					if (setOff || _myFilter[4] == SphereDataType.TYPE_NONE) {
						_changeButtonState(_icon_5, R.drawable.service_filter_profession_liberales_off, _row_5, _check5, false);
						this._myMap.get(R.id.service_row_5).set_activeState(false);
					} else
						_changeButtonState(_icon_5, R.drawable.service_filter_profession_liberales_on, _row_5, _check5, true);
				break;
				case 5 :
					if (setOff || _myFilter[5] == SphereDataType.TYPE_NONE) {
						_changeButtonState(_icon_6, R.drawable.service_filter_banques_off, _row_6, _check6, false);
						this._myMap.get(R.id.service_row_6).set_activeState(false);
					} else
						_changeButtonState(_icon_6, R.drawable.service_filter_banques_on, _row_6, _check6, true);
				break;
				case 6 :
					if (setOff || _myFilter[6] == SphereDataType.TYPE_NONE) {
						_changeButtonState(_icon_7, R.drawable.service_filter_immobilier_off, _row_7, _check7, false);
						this._myMap.get(R.id.service_row_7).set_activeState(false);
					} else
						_changeButtonState(_icon_7, R.drawable.service_filter_immobilier_on, _row_7, _check7, true);
				break;
				case 7 :
					if (setOff || _myFilter[7] == SphereDataType.TYPE_NONE) {
						_changeButtonState(_icon_8, R.drawable.service_filter_centre_auto_moto_off, _row_8, _check8, false);
						this._myMap.get(R.id.service_row_8).set_activeState(false);
					} else
						_changeButtonState(_icon_8, R.drawable.service_filter_centre_auto_moto_on, _row_8, _check8, true);
				break;
				case 8 :
					Log.i("cinema", "cinema click");
					if (setOff || _myFilter[8] == SphereDataType.TYPE_NONE) {
						_changeButtonState(_icon_9, R.drawable.service_filter_cinema_off, _row_9, _check9, false);
						this._myMap.get(R.id.service_row_9).set_activeState(false);
					} else
						_changeButtonState(_icon_9, R.drawable.service_filter_cinema_on, _row_9, _check9, true);
				break;
			}
		}
	}
}
