/*
 * Shows eight equipment categories as toggle rows and keeps the user's notification choice for
 * each. onCreateView loads the stored choice as an array of SphereDataType with one slot per row,
 * inflates the layout, looks up each row's views, builds the row-id map through init and paints
 * every row through _updateFilter. A click on a row flips its slot between its category and
 * TYPE_NONE, records the change with FilterParent's addFilter or removeFilter, redraws the row and
 * saves the array again. onDestroyView saves the array once more.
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

/**
 * <b>EquipmentFilterFragment</b> class is extending Fragment and is the class used to modify
 * the filter of the localisation of the equipment which the user want to be notify.
 * 
 */
public class EquipmentFilterFragment extends FilterParent implements
		View.OnClickListener {
	/** Use to get context information. **/
	private Activity _myActivity;

	/** Used by LOG class for print an short description of the class upper. **/
	private static final String TAG = ImsToolKit.getTagClass(EquipmentFilterFragment.class);

	/**
	 * Per-row choice, loaded in onCreateView: slot i holds the category of row i+1 when that row
	 * is on, or TYPE_NONE when it is off. It is kept in the session as a string through
	 * getTableToString.
	 */
	private SphereDataType[] _myFilter = null;
	/**
	 * Category icons of rows 1 to 8, swapped between each row's on and off drawables.
	 */
	private ImageView _icon_1, _icon_2, _icon_3, _icon_4, _icon_5, _icon_6,
			_icon_7, _icon_8;
	/**
	 * Clickable row containers; their ids are the keys of _myMap.
	 */
	private RelativeLayout _row_1, _row_2, _row_3, _row_4, _row_5, _row_6,
			_row_7, _row_8;
	/**
	 * Check marks of rows 1 to 8, visible when the row is on and invisible when it is off.
	 */
	private ImageView _check1, _check2, _check3, _check4, _check5, _check6,
			_check7, _check8;

	/** Hash map contains all related key:value of object for easily manage state change. **/
	private HashMap<Integer, FilterObject> _myMap = new HashMap<Integer, FilterObject>();

	/**
	 * Default constructor used by android OS for make object creation of this
	 * class.
	 */
	public EquipmentFilterFragment() {
	}

	/**
	 * Keeps the given activity so the session and resources can be reached. With the no-argument
	 * constructor this stays null until onCreateView falls back to getActivity(). This field is
	 * distinct from FilterParent's same-named field, which that class fills in onPause.
	 */
	public EquipmentFilterFragment(Activity ac) {
		_myActivity = ac;
		Log.i(TAG, "Create the new instance");
	}

	/**
	 * Fills the map linking each row id to its filter state.
	 */
	private void init() {
		// Keys are row ids, so onClick can find an entry from the clicked view. The third argument
		// is the slot in _myFilter, one less than the row number. Every entry starts active, and
		// _updateFilter then marks inactive those whose slot is TYPE_NONE.
		_myMap.put(R.id.equipment_row_1, new FilterObject(
				R.drawable.stuff_filter_tic_et_informatique_on,
				R.drawable.stuff_filter_tic_et_informatique_off, 0,
				SphereDataType.TYPE_TIC_ET_INFORMATIQUE, true, _icon_1, _row_1,
				_check1));
		_myMap.put(R.id.equipment_row_2, new FilterObject(
				R.drawable.stuff_filter_mobilier_et_maison_on,
				R.drawable.stuff_filter_mobilier_et_maison_off, 1,
				SphereDataType.TYPE_MOBILIER_ET_MAISON, true, _icon_2, _row_2,
				_check2));
		_myMap.put(R.id.equipment_row_3, new FilterObject(
				R.drawable.stuff_filter_cuisine_et_electromenager_on,
				R.drawable.stuff_filter_cuisine_et_electromenager_off, 2,
				SphereDataType.TYPE_CUISINE_ET_ELECTROMENAGER, true, _icon_3,
				_row_3, _check3));
		_myMap.put(R.id.equipment_row_4, new FilterObject(
				R.drawable.stuff_filter_bricolage_on,
				R.drawable.stuff_filter_bricolage_off, 3,
				SphereDataType.TYPE_BRICOLAGE, true, _icon_4, _row_4, _check4));
		_myMap.put(R.id.equipment_row_5, new FilterObject(
				R.drawable.stuff_filter_jeux_et_jouets_on,
				R.drawable.stuff_filter_jeux_et_jouets_off, 4,
				SphereDataType.TYPE_JEUX_ET_JOUETS, true, _icon_5, _row_5,
				_check5));
		_myMap.put(R.id.equipment_row_6, new FilterObject(
				R.drawable.stuff_filter_pieces_auto_moto_on,
				R.drawable.stuff_filter_pieces_auto_moto_off, 5,
				SphereDataType.TYPE_PIECES_AUTO_MOTO, true, _icon_6, _row_6,
				_check6));
		_myMap.put(R.id.equipment_row_7, new FilterObject(
				R.drawable.stuff_filter_produit_culturel_on,
				R.drawable.stuff_filter_produit_culturel_off, 6,
				SphereDataType.TYPE_PRODUIT_CULTUREL, true, _icon_7, _row_7,
				_check7));
		_myMap.put(R.id.equipment_row_8, new FilterObject(
				R.drawable.stuff_filter_article_de_sport_on,
				R.drawable.stuff_filter_article_de_sport_off, 7,
				SphereDataType.TYPE_ARTICLE_DE_SPORT, true, _icon_8, _row_8,
				_check8));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "Create a new root view");
		View _view = null;

		// The fragment was built by the no-argument constructor, so the activity comes from the
		// attachment instead.
		if (_myActivity == null) {
			_myActivity = getActivity();
		}

		// The saved choice is read before any view exists because _updateFilter and onClick index
		// into it; the stored string decides the array's length.
		_myFilter = ImsToolKit.getStringToTable(
				ImsSession.get_instance(_myActivity).getStringParameter(ImsSession.USER_NOTIFICATION_FILTER_EQUIPMENT));

		Log.i(TAG, "Init filter at:" + ImsToolKit.getTableToString(_myFilter));

		try {
			// attachToRoot is false, so the container is used only for layout parameters and the
			// returned view is added by the fragment manager.
			_view = inflater.inflate(
					R.layout.fragment_item_filter_equipment_layout, container,
					false);
			
			// onClick acts only on views whose id is a key of _myMap, so the row ids here must
			// match the keys used in init.
			ImsToolKit.overrideOnClickListenerOfViewGroup(this, _view);

			_icon_1 = (ImageView) _view.findViewById(R.id.equipment_icon_1);
			_icon_2 = (ImageView) _view.findViewById(R.id.equipment_icon_2);
			_icon_3 = (ImageView) _view.findViewById(R.id.equipment_icon_3);
			_icon_4 = (ImageView) _view.findViewById(R.id.equipment_icon_4);
			_icon_5 = (ImageView) _view.findViewById(R.id.equipment_icon_5);
			_icon_6 = (ImageView) _view.findViewById(R.id.equipment_icon_6);
			_icon_7 = (ImageView) _view.findViewById(R.id.equipment_icon_7);
			_icon_8 = (ImageView) _view.findViewById(R.id.equipment_icon_8);

			_row_1 = (RelativeLayout) _view.findViewById(R.id.equipment_row_1);
			_row_2 = (RelativeLayout) _view.findViewById(R.id.equipment_row_2);
			_row_3 = (RelativeLayout) _view.findViewById(R.id.equipment_row_3);
			_row_4 = (RelativeLayout) _view.findViewById(R.id.equipment_row_4);
			_row_5 = (RelativeLayout) _view.findViewById(R.id.equipment_row_5);
			_row_6 = (RelativeLayout) _view.findViewById(R.id.equipment_row_6);
			_row_7 = (RelativeLayout) _view.findViewById(R.id.equipment_row_7);
			_row_8 = (RelativeLayout) _view.findViewById(R.id.equipment_row_8);

			// Check-mark views, paired by number with the rows above.
			_check1 = (ImageView) _view.findViewById(R.id.eimageView1);
			_check2 = (ImageView) _view.findViewById(R.id.eimageView2);
			_check3 = (ImageView) _view.findViewById(R.id.eimageView3);
			_check4 = (ImageView) _view.findViewById(R.id.eimageView4);
			_check5 = (ImageView) _view.findViewById(R.id.eimageView5);
			_check6 = (ImageView) _view.findViewById(R.id.eimageView6);
			_check7 = (ImageView) _view.findViewById(R.id.eimageView7);
			_check8 = (ImageView) _view.findViewById(R.id.eimageView8);
			
			// init must follow the lookups, because each FilterObject keeps the view references it
			// is given, and those are null before this point. _updateFilter(false) then paints
			// each row from _myFilter instead of forcing all rows off.
			init();
			_updateFilter(false);
		} catch (Exception e) {
			// Any failure is logged, and whatever was inflated so far is returned; this is null if
			// inflation itself failed.
			e.printStackTrace();
			Log.e(TAG, "Failed to create a new root view - cause by : ", e);
		}
		return _view;
	}

	@Override
	public void onDestroyView() {
		Log.i(TAG, "do OnDestroyView");
		// Stores the current array before the views go, so the next onCreateView starts from the
		// latest choice.
		ImsSession.get_instance(_myActivity).saveStringParameter(ImsSession.USER_NOTIFICATION_FILTER_EQUIPMENT, 
				ImsToolKit.getTableToString(_myFilter));
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// Only the eight row ids are in the map. Other clicks skip the toggle but still resave the
		// array below.
		if (_myMap.containsKey(id)) {
			if (_myMap.get(id).isActive()) {
				// Example: row 4 is active with slot 3 holding TYPE_BRICOLAGE. Slot 3 becomes
				// TYPE_NONE, removeFilter moves that type's code from the subscribe list to the
				// unsubscribe list, and the off drawable is shown.
				_myFilter[_myMap.get(id).get_index()] = SphereDataType.TYPE_NONE;
				removeFilter(_myMap.get(id).get_sphereType());
				_changeButtonState(_myMap.get(id).get_icon(), _myMap.get(id)
						.get_id_offButton(), _myMap.get(id).get_row(), _myMap
						.get(id).get_check(), false);
			} else {
				_changeButtonState(_myMap.get(id).get_icon(), _myMap.get(id)
						.get_id_onButton(), _myMap.get(id).get_row(), _myMap
						.get(id).get_check(), true);
				// Turning on puts the row's category back in its slot, and addFilter moves its
				// code from the unsubscribe list to the subscribe list.
				_myFilter[_myMap.get(id).get_index()] = _myMap.get(id)
						.get_sphereType();
				addFilter(_myMap.get(id).get_sphereType());
			}
			// The flag is flipped after both branches so that each branch reads the old state;
			// this simply negates it.
			_myMap.get(id).set_activeState(
					_myMap.get(id).isActive() ? false : true);
		}

		// Every click persists the array at once, so the choice survives even if onDestroyView is
		// never reached.
		ImsSession.get_instance(_myActivity).saveStringParameter(ImsSession.USER_NOTIFICATION_FILTER_EQUIPMENT, 
				ImsToolKit.getTableToString(_myFilter));
	}

	private void _changeButtonState(final View view, final int ressource_id,
			final RelativeLayout row, final ImageView check, final boolean isON) {
		try {
			// Activity.runOnUiThread runs the body at once when called on the UI thread, as from
			// onCreateView and onClick, so the catch below also sees errors from the body in those
			// calls. From another thread the body is only queued.
			_myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Thread t = Thread.currentThread();
					// Tags the running thread's name with its id, then redraws the icon from the
					// given drawable scaled by 0.50.
					t.setName("EquipmentFilterFrg_" + t.getId() + "_changeButtonState");
					((ImageView) view).setImageDrawable(ImsToolKit.getResizedBitmap(
									_myActivity.getResources(), ressource_id, 0.50f));

					// Without a row only the icon changes. With a row, the check mark is shown or
					// hidden (INVISIBLE keeps its layout space), and the row background is set to
					// white in both states.
					if (row != null) {
						if (isON) {
							check.setVisibility(View.VISIBLE);
							row.setBackgroundColor(_myActivity.getResources()
									.getColor(R.color.white_background));
						} else {
							check.setVisibility(View.INVISIBLE);
							row.setBackgroundColor(_myActivity.getResources()
									.getColor(R.color.white_background));
						}
					}
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "_changeButtonState - Failed by :", e);
		}
	}

	/**
	 * Paints rows 1 to 8 from slots 0 to 7 of _myFilter; setOff true forces every row off. Rows
	 * shown off also get their map entry marked inactive, while rows shown on keep the active flag
	 * set by init. Only slots below the array's length are visited, so with a shorter array the
	 * rows past it are neither redrawn nor changed in the map.
	 */
	private void _updateFilter(boolean setOff) {
		final int tableLength = _myFilter.length;

		for (int i = 0; i < tableLength; i++) {
			switch (i) {
			case 0:
				// Example: slot 0 holding TYPE_NONE shows row 1 with the off drawable, hides its
				// check mark and marks its entry inactive, so the first click on that row turns it
				// on.
				if (setOff || _myFilter[0] == SphereDataType.TYPE_NONE) {
					this._changeButtonState(_icon_1,
							R.drawable.stuff_filter_tic_et_informatique_off,
							this._row_1, this._check1, false);
					_myMap.get(R.id.equipment_row_1).set_activeState(false);
				} else {
					this._changeButtonState(_icon_1,
							R.drawable.stuff_filter_tic_et_informatique_on,
							this._row_1, this._check1, true);
				}
				break;
			case 1:
				if (setOff || _myFilter[1] == SphereDataType.TYPE_NONE) {
					this._changeButtonState(_icon_2,
							R.drawable.stuff_filter_mobilier_et_maison_off,
							this._row_2, this._check2, false);
					_myMap.get(R.id.equipment_row_2).set_activeState(false);
				} else {
					this._changeButtonState(_icon_2,
							R.drawable.stuff_filter_mobilier_et_maison_on,
							this._row_2, this._check2, true);
				}
				break;
			case 2:
				if (setOff || _myFilter[2] == SphereDataType.TYPE_NONE) {
					this._changeButtonState(_icon_3,
							R.drawable.stuff_filter_cuisine_et_electromenager_off,
							this._row_3, this._check3, false);
					_myMap.get(R.id.equipment_row_3).set_activeState(false);
				} else {
					this._changeButtonState(_icon_3,
							R.drawable.stuff_filter_cuisine_et_electromenager_on,
							this._row_3, this._check3, true);
				}
				break;
			case 3:
				if (setOff || _myFilter[3] == SphereDataType.TYPE_NONE) {
					this._changeButtonState(_icon_4,
							R.drawable.stuff_filter_bricolage_off,
							this._row_4, this._check4, false);
					_myMap.get(R.id.equipment_row_4).set_activeState(false);
				} else {
					this._changeButtonState(_icon_4,
							R.drawable.stuff_filter_bricolage_on, this._row_4,
							this._check4, true);
				}
				break;
			case 4:
				if (setOff || _myFilter[4] == SphereDataType.TYPE_NONE) {
					this._changeButtonState(_icon_5,
							R.drawable.stuff_filter_jeux_et_jouets_off,
							this._row_5, this._check5, false);
					_myMap.get(R.id.equipment_row_5).set_activeState(false);
				} else {
					this._changeButtonState(_icon_5,
							R.drawable.stuff_filter_jeux_et_jouets_on,
							this._row_5, this._check5, true);
				}
				break;
			case 5:
				if (setOff || _myFilter[5] == SphereDataType.TYPE_NONE) {
					this._changeButtonState(_icon_6,
							R.drawable.stuff_filter_pieces_auto_moto_off,
							this._row_6, this._check6, false);
					_myMap.get(R.id.equipment_row_6).set_activeState(false);
				} else {
					this._changeButtonState(_icon_6,
							R.drawable.stuff_filter_pieces_auto_moto_on,
							this._row_6, this._check6, true);
				}
				break;
			case 6:
				if (setOff || _myFilter[6] == SphereDataType.TYPE_NONE) {
					this._changeButtonState(_icon_7,
							R.drawable.stuff_filter_produit_culturel_off,
							this._row_7, this._check7, false);
					_myMap.get(R.id.equipment_row_7).set_activeState(false);
				} else {
					this._changeButtonState(_icon_7,
							R.drawable.stuff_filter_produit_culturel_on,
							this._row_7, this._check7, true);
				}
				break;
			case 7:
				if (setOff || _myFilter[7] == SphereDataType.TYPE_NONE) {
					this._changeButtonState(_icon_8,
							R.drawable.stuff_filter_article_de_sport_off,
							this._row_8, this._check8, false);
					_myMap.get(R.id.equipment_row_8).set_activeState(false);
				} else {
					this._changeButtonState(_icon_8,
							R.drawable.stuff_filter_article_de_sport_on,
							this._row_8, this._check8, true);
				}
				break;
			// Slots past index 7 have no row and are ignored.
			default:
				break;
			}
		}
	}

}
