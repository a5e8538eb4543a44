/*
 * Shows eight toggle rows for notification categories and keeps a SphereDataType array in step
 * with them, one slot per row, where TYPE_NONE marks an unselected category. onCreateView loads
 * the array from ImsSession, looks up each row's icon, row and check views, builds the row-id map
 * with init and paints every row with _updateFilter. Each click flips one entry, writes or clears
 * its slot, calls addFilter or removeFilter and saves the array back to the session as a string.
 * onDestroyView saves it once more.
 */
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

public class ButtyFoodFilterFragment extends FilterParent implements View.OnClickListener {

	// =======================================================
	// FIELDS
	// =======================================================
	private static final String TAG = ImsToolKit.getTagClass(ButtyFoodFilterFragment.class);

	// ------------------------------------------
	// Ui definition
	// ------------------------------------------

	private ImageView _icon_1 = null;
	private ImageView _icon_2 = null;
	private ImageView _icon_3 = null;
	private ImageView _icon_4 = null;
	private ImageView _icon_5 = null;
	private ImageView _icon_6 = null;
	private ImageView _icon_7 = null;
	private ImageView _icon_8 = null;

	private RelativeLayout _row_1 = null;
	private RelativeLayout _row_2 = null;
	private RelativeLayout _row_3 = null;
	private RelativeLayout _row_4 = null;
	private RelativeLayout _row_5 = null;
	private RelativeLayout _row_6 = null;
	private RelativeLayout _row_7 = null;
	private RelativeLayout _row_8 = null;

	private ImageView _check1 = null;
	private ImageView _check2 = null;
	private ImageView _check3 = null;
	private ImageView _check4 = null;
	private ImageView _check5 = null;
	private ImageView _check6 = null;
	private ImageView _check7 = null;
	private ImageView _check8 = null;

	/**
	 * the SphereDataType[] state of the filter.
	 */
	private SphereDataType[] _myFilter = null;

	/**
	 * Maps each row's view id to its FilterObject, which holds the on and off drawables, the array
	 * slot, the category, the active flag and the row's views. onClick looks rows up here by the
	 * clicked view's id.
	 */
	private HashMap<Integer, FilterObject> _myMap = new HashMap<Integer, FilterObject>();

	// ==================================================================
	// Constructor
	// ==================================================================

	/**
	 * Construct an empty ButtyFoodFilterFragment
	 */
	public ButtyFoodFilterFragment() {

	}

	/**
	 * Parameterized constructor, create new ButtyFoodFilterFragment for context
	 * activity.
	 * 
	 * @param activity
	 *            : the activity
	 */
	public ButtyFoodFilterFragment(Activity activity) {
		// The no-argument constructor leaves this null, and onCreateView then falls back to
		// getActivity().
		_myActivity = activity;
		Log.i(TAG, "Create the new instance");
	}

	// =============================================================
	// INTERNAL METHOD
	// =============================================================
	private void init() {

		// Each entry captures the current icon, row and check references, so this must run after
		// onCreateView looks them up, or the map would hold the nulls the fields start with. Slot
		// numbers 0 to 7 match the cases in _updateFilter. Every entry starts active, and
		// _updateFilter then clears the flag for rows whose slot is TYPE_NONE. Running again for a
		// new view replaces the entries under the same keys.
		_myMap.put(R.id.butty_food_row_1,
				new FilterObject(R.drawable.butty_food_filter_cosmetique_et_parfumerie_on,
						R.drawable.butty_food_filter_cosmetique_et_parfumerie_off, 0,
						SphereDataType.TYPE_COSMETIQUE_ET_PARFUMERIE, true, _icon_1, _row_1, _check1));
		_myMap.put(R.id.butty_food_row_2, new FilterObject(R.drawable.butty_food_filter_coiffure_on,
				R.drawable.butty_food_filter_coiffure_off, 1, SphereDataType.TYPE_COIFFURE, true, _icon_2, _row_2, _check2));
		_myMap.put(R.id.butty_food_row_3,
				new FilterObject(R.drawable.butty_food_filter_activitees_sportive_et_loisirs_on,
						R.drawable.butty_food_filter_activitees_sportive_et_loisirs_off, 2,
						SphereDataType.TYPE_ACTIVITEES_SPORTIVE_ET_LOISIRS, true, _icon_3, _row_3, _check3));
		_myMap.put(R.id.butty_food_row_4, new FilterObject(R.drawable.butty_food_filter_bien_etre_on,
				R.drawable.butty_food_filter_bien_etre_off, 3, SphereDataType.TYPE_BIEN_ETRE, true, _icon_4, _row_4, _check4));
		_myMap.put(R.id.butty_food_row_5,
				new FilterObject(R.drawable.butty_food_filter_commerce_de_proximite_on,
						R.drawable.butty_food_filter_commerce_de_proximite_off, 4,
						SphereDataType.TYPE_COMMERCE_DE_PROXIMITE, true, _icon_5, _row_5, _check5));
		_myMap.put(R.id.butty_food_row_6, new FilterObject(R.drawable.butty_food_filter_alimentation_generale_on,
				R.drawable.butty_food_filter_alimentation_generale_off, 5, SphereDataType.TYPE_ALIMENTATION_GENERALE,
				true, _icon_6, _row_6, _check6));
		_myMap.put(R.id.butty_food_row_7,
				new FilterObject(R.drawable.butty_food_filter_vin_et_spiritueux_on,
						R.drawable.butty_food_filter_vin_et_spiritueux_off, 6, SphereDataType.TYPE_VIN_ET_SPIRITUEUX, true,
						_icon_7, _row_7, _check7));
		_myMap.put(R.id.butty_food_row_8, new FilterObject(R.drawable.butty_food_filter_optique_on,
				R.drawable.butty_food_filter_optique_off, 7, SphereDataType.TYPE_OPTIQUE, true, _icon_8, _row_8, _check8));
	}

	/**
	 * Returns the inflated view even when a later step throws, since the catch only logs. It
	 * returns null only if inflation itself fails.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "Create a new root view");
		View _view = null;

		if (_myActivity == null)
			_myActivity = getActivity();

		// Restores the last saved selection for this filter. The array's length drives the loop in
		// _updateFilter.
		_myFilter = ImsToolKit.getStringToTable(ImsSession.get_instance(_myActivity).getStringParameter(
				ImsSession.USER_NOTIFICATION_FILTER_BUTTY_FOOD));

		Log.i(TAG, "Init filter at:" + ImsToolKit.getTableToString(_myFilter));

		try {
			_view = inflater.inflate(R.layout.fragment_item_filter_butty_food_layout, container, false);

			ImsToolKit.overrideOnClickListenerOfViewGroup(this, _view);

			_icon_1 = (ImageView) _view.findViewById(R.id.butty_food_icon_1);
			_icon_2 = (ImageView) _view.findViewById(R.id.butty_food_icon_2);
			_icon_3 = (ImageView) _view.findViewById(R.id.butty_food_icon_3);
			_icon_4 = (ImageView) _view.findViewById(R.id.butty_food_icon_4);
			_icon_5 = (ImageView) _view.findViewById(R.id.butty_food_icon_5);
			_icon_6 = (ImageView) _view.findViewById(R.id.butty_food_icon_6);
			_icon_7 = (ImageView) _view.findViewById(R.id.butty_food_icon_7);
			_icon_8 = (ImageView) _view.findViewById(R.id.butty_food_icon_8);

			_row_1 = (RelativeLayout) _view.findViewById(R.id.butty_food_row_1);
			_row_2 = (RelativeLayout) _view.findViewById(R.id.butty_food_row_2);
			_row_3 = (RelativeLayout) _view.findViewById(R.id.butty_food_row_3);
			_row_4 = (RelativeLayout) _view.findViewById(R.id.butty_food_row_4);
			_row_5 = (RelativeLayout) _view.findViewById(R.id.butty_food_row_5);
			_row_6 = (RelativeLayout) _view.findViewById(R.id.butty_food_row_6);
			_row_7 = (RelativeLayout) _view.findViewById(R.id.butty_food_row_7);
			_row_8 = (RelativeLayout) _view.findViewById(R.id.butty_food_row_8);

			_check1 = (ImageView) _view.findViewById(R.id.fbimageView1);
			_check2 = (ImageView) _view.findViewById(R.id.fbimageView2);
			_check3 = (ImageView) _view.findViewById(R.id.fbimageView3);
			_check4 = (ImageView) _view.findViewById(R.id.fbimageView4);
			_check5 = (ImageView) _view.findViewById(R.id.fbimageView5);
			_check6 = (ImageView) _view.findViewById(R.id.fbimageView6);
			_check7 = (ImageView) _view.findViewById(R.id.fbimageView7);
			_check8 = (ImageView) _view.findViewById(R.id.fbimageView8);

			// Order matters: init needs the views found above, and _updateFilter needs the map
			// built by init to mark unselected rows inactive. Passing false paints each row from
			// the stored array instead of forcing every row off.
			this.init();
			this._updateFilter(false);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Failed to create a new root view - cause by : ", e);
		}

		return _view;
	}

	@Override
	public void onDestroyView() {
		Log.i(TAG, "do OnDestroyView");

		// Persists the current selection before the view is torn down, the same write onClick
		// makes after every click.
		ImsSession.get_instance(_myActivity).saveStringParameter(ImsSession.USER_NOTIFICATION_FILTER_BUTTY_FOOD,
				ImsToolKit.getTableToString(_myFilter));

		super.onDestroyView();
	}

	/**
	 * Example: tapping row 3 while active sets slot 2 to TYPE_NONE and calls removeFilter for
	 * TYPE_ACTIVITEES_SPORTIVE_ET_LOISIRS. It then shows the off drawable with the check hidden
	 * and marks the entry inactive; a second tap reverses each step. A click on an id not in the
	 * map changes nothing but still triggers the save.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (_myMap.containsKey(id)) {
			if (_myMap.get(id).isActive()) {
				_myFilter[_myMap.get(id).get_index()] = SphereDataType.TYPE_NONE;

				removeFilter(_myMap.get(id).get_sphereType());

				_changeButtonState(_myMap.get(id).get_icon(), _myMap.get(id).get_id_offButton(), _myMap.get(id).get_row(),
						_myMap.get(id).get_check(), false);

			} else {
				_changeButtonState(_myMap.get(id).get_icon(), _myMap.get(id).get_id_onButton(), _myMap.get(id).get_row(),
						_myMap.get(id).get_check(), true);

				_myFilter[_myMap.get(id).get_index()] = _myMap.get(id).get_sphereType();
				addFilter(_myMap.get(id).get_sphereType());
			}

			// Flipped only after the branch, because the branch reads the old state to choose its
			// direction.
			_myMap.get(id).set_activeState(_myMap.get(id).isActive() ? false : true);
		}

		ImsSession.get_instance(_myActivity).saveStringParameter(ImsSession.USER_NOTIFICATION_FILTER_BUTTY_FOOD,
				ImsToolKit.getTableToString(_myFilter));
	}

	// ==============================================================
	// private member
	// ==============================================================
	private void _changeButtonState(final View view, final int ressource_id, final RelativeLayout row, final ImageView check,
			final boolean isON) {

		// Runs the view update on the UI thread. From onClick, already on that thread,
		// runOnUiThread executes it at once; otherwise it is queued. The try covers only that
		// call, so an exception thrown later by a queued Runnable is not caught here.
		try {
			_myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Thread t = Thread.currentThread();
					// Renames the thread running the Runnable, which is the UI thread, to a name
					// built from its id.
					t.setName("ButtyFoodFrg_" + t.getId() + "_changeButtonState");

					((ImageView) view).setImageDrawable(ImsToolKit.getResizedBitmap(_myActivity.getResources(), ressource_id,
							0.5f));
					// view must be an ImageView for the cast above. check is touched only when row
					// is non-null, so a null row skips both the check mark and the background
					// colour.
					if (row != null) {
						if (isON) {
							check.setVisibility(View.VISIBLE);
							row.setBackgroundColor(_myActivity.getResources().getColor(R.color.white_background));
						} else {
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
	 * Paints each row from _myFilter. A TYPE_NONE slot, or any slot when setOff is true, gets the
	 * off drawable, a hidden check and an inactive map entry. Other slots get the on drawable and
	 * keep the active flag set by init. Only indices 0 to 7 are handled: extra slots fall to
	 * default, and if the array is shorter than eight, the remaining rows keep their layout images
	 * and active entries. A null array makes the loop throw, and the catch in onCreateView logs
	 * it.
	 */
	private void _updateFilter(boolean setOff) {
		for (int i = 0, j = _myFilter.length; i < j; i++) {
			switch (i) {
			case 0:
				// Any value other than TYPE_NONE counts as selected. Example: TYPE_NONE at slot 0
				// and TYPE_COIFFURE at slot 1 leaves row 1 off and inactive and row 2 on and
				// active.
				if (setOff || _myFilter[0] == SphereDataType.TYPE_NONE) {
					_changeButtonState(_icon_1, R.drawable.butty_food_filter_cosmetique_et_parfumerie_off, _row_1, _check1, false);
					_myMap.get(R.id.butty_food_row_1).set_activeState(false);
				} else
					_changeButtonState(_icon_1, R.drawable.butty_food_filter_cosmetique_et_parfumerie_on, _row_1, _check1, true);
				break;
			case 1:
				if (setOff || _myFilter[1] == SphereDataType.TYPE_NONE) {
					_changeButtonState(_icon_2, R.drawable.butty_food_filter_coiffure_off, _row_2, _check2, false);
					_myMap.get(R.id.butty_food_row_2).set_activeState(false);
				} else
					_changeButtonState(_icon_2, R.drawable.butty_food_filter_coiffure_on, _row_2, _check2, true);
				break;
			case 2:
				if (setOff || _myFilter[2] == SphereDataType.TYPE_NONE) {
					_changeButtonState(_icon_3, R.drawable.butty_food_filter_activitees_sportive_et_loisirs_off, _row_3, _check3,
							false);
					_myMap.get(R.id.butty_food_row_3).set_activeState(false);
				} else
					_changeButtonState(_icon_3, R.drawable.butty_food_filter_activitees_sportive_et_loisirs_on, _row_3, _check3,
							true);
				break;
			case 3:
				if (setOff || _myFilter[3] == SphereDataType.TYPE_NONE) {
					_changeButtonState(_icon_4, R.drawable.butty_food_filter_bien_etre_off, _row_4, _check4, false);
					_myMap.get(R.id.butty_food_row_4).set_activeState(false);
				} else
					_changeButtonState(_icon_4, R.drawable.butty_food_filter_bien_etre_on, _row_4, _check4, true);
				break;
			case 4:
				if (setOff || _myFilter[4] == SphereDataType.TYPE_NONE) {
					_changeButtonState(_icon_5, R.drawable.butty_food_filter_commerce_de_proximite_off, _row_5, _check5, false);
					_myMap.get(R.id.butty_food_row_5).set_activeState(false);
				} else
					_changeButtonState(_icon_5, R.drawable.butty_food_filter_commerce_de_proximite_on, _row_5, _check5, true);
				break;
			case 5:
				if (setOff || _myFilter[5] == SphereDataType.TYPE_NONE) {
					_changeButtonState(_icon_6, R.drawable.butty_food_filter_alimentation_generale_off, _row_6, _check6, false);
					_myMap.get(R.id.butty_food_row_6).set_activeState(false);
				} else
					_changeButtonState(_icon_6, R.drawable.butty_food_filter_alimentation_generale_on, _row_6, _check6, true);
				break;
			case 6:
				if (setOff || _myFilter[6] == SphereDataType.TYPE_NONE) {
					_changeButtonState(_icon_7, R.drawable.butty_food_filter_vin_et_spiritueux_off, _row_7, _check7, false);
					_myMap.get(R.id.butty_food_row_7).set_activeState(false);
				} else
					_changeButtonState(_icon_7, R.drawable.butty_food_filter_vin_et_spiritueux_on, _row_7, _check7, true);
				break;
			case 7:
				if (setOff || _myFilter[7] == SphereDataType.TYPE_NONE) {
					_changeButtonState(_icon_8, R.drawable.butty_food_filter_optique_off, _row_8, _check8, false);
					_myMap.get(R.id.butty_food_row_8).set_activeState(false);
				} else
					_changeButtonState(_icon_8, R.drawable.butty_food_filter_optique_on, _row_8, _check8, true);
			default:
				break;
			}
		}
	}
}
