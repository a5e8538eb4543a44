/*
 * Presents ten category rows as toggles backed by a stored array of SphereDataType slots, one slot
 * per row. onCreateView loads the array from ImsSession, binds the row, icon and check views,
 * builds the row-id map in init and then paints every row from the array through _updateFilter.
 * onClick flips the tapped row, writes its sphere type or TYPE_NONE into its slot, calls addFilter
 * or removeFilter and repaints it through _changeButtonState, which posts the drawing to the UI
 * thread. The array is saved to ImsSession after every click and again in onDestroyView, so
 * onCreateView must run before any click reaches onClick.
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
 * Taps arrive in onClick, and only views whose id is one of the ten row ids act on them, since
 * those ids are the keys of _myMap.
 */
public class ModeFilterFragment extends FilterParent implements View.OnClickListener
{
	
	private final static String TAG = ImsToolKit.getTagClass(ModeFilterFragment.class);
	private ImageView _check9;
	private ImageView _check10;
	private ImageView _check7;
	private ImageView _check8;
	private ImageView _check5;
	private ImageView _check6;
	private ImageView _check3;
	private ImageView _check4;
	private ImageView _check1;
	private ImageView _check2;
	private RelativeLayout _row_9;
	private RelativeLayout _row_10;
	private RelativeLayout _row_7;
	private RelativeLayout _row_8;
	private RelativeLayout _row_5;
	private RelativeLayout _row_6;
	private RelativeLayout _row_3;
	private RelativeLayout _row_4;
	private RelativeLayout _row_1;
	private RelativeLayout _row_2;
	/**
	 * Slot i holds the sphere type of row i+1 when that row is on, and TYPE_NONE when it is off;
	 * it stays null until onCreateView reads it from the session.
	 */
	private SphereDataType[] _myFilter = null;
	/**
	 * Maps each row's layout id to its FilterObject, which carries the row's on and off drawables,
	 * its slot index, its sphere type, its active flag and its icon, row and check views. It is
	 * filled by init, so it is empty until onCreateView has run.
	 */
	private HashMap<Integer, FilterObject> _myMap = new HashMap<Integer, FilterObject>();
	private ImageView _icon_1;
	private ImageView _icon_2;
	private ImageView _icon_3;
	private ImageView _icon_4;
	private ImageView _icon_5;
	private ImageView _icon_6;
	private ImageView _icon_7;
	private ImageView _icon_8;
	private ImageView _icon_9;
	private ImageView _icon_10;
	/**
	 * Used for the session, the resources and UI-thread posting; it is set by the one-argument
	 * constructor or, when still null, from getActivity in onCreateView.
	 */
	private Activity _myActivity;
	
	/**
	 * Leaves _myActivity null until onCreateView fills it.
	 */
	public ModeFilterFragment()
	{
	}
	
	
	public ModeFilterFragment(Activity activity)
	{
		_myActivity = activity;
		Log.i(TAG, "Create the new instance");
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i(TAG, "Create a new root view");
		View _view = null;
		// A fragment built through the empty constructor has no activity yet, so the attached one
		// is taken here before the session is read.
		if (_myActivity == null)
		{
			_myActivity = getActivity();
		}
		// The stored string becomes the slot array, and its length decides how many rows
		// _updateFilter will paint.
		_myFilter = ImsToolKit.getStringToTable(ImsSession.get_instance(_myActivity).getStringParameter(ImsSession.USER_NOTIFICATION_FILTER_MODE));
		Log.i(TAG, "Init filter at:" + ImsToolKit.getTableToString(_myFilter));
		try
		{
			_view = inflater.inflate(R.layout.fragment_item_filter_mode_layout, container, false);
			// Done right after inflation so that clicks on the inflated views are sent to this
			// fragment's onClick.
			ImsToolKit.overrideOnClickListenerOfViewGroup(this, _view);
			_icon_1 = (ImageView) _view.findViewById(R.id.mode_icon_1);
			_icon_2 = (ImageView) _view.findViewById(R.id.mode_icon_2);
			_icon_3 = (ImageView) _view.findViewById(R.id.mode_icon_3);
			_icon_4 = (ImageView) _view.findViewById(R.id.mode_icon_4);
			_icon_5 = (ImageView) _view.findViewById(R.id.mode_icon_5);
			_icon_6 = (ImageView) _view.findViewById(R.id.mode_icon_6);
			_icon_7 = (ImageView) _view.findViewById(R.id.mode_icon_7);
			_icon_8 = (ImageView) _view.findViewById(R.id.mode_icon_8);
			_icon_9 = (ImageView) _view.findViewById(R.id.mode_icon_9);
			_icon_10 = (ImageView) _view.findViewById(R.id.mode_icon_10);
			_row_1 = (RelativeLayout) _view.findViewById(R.id.mode_row_1);
			_row_2 = (RelativeLayout) _view.findViewById(R.id.mode_row_2);
			_row_3 = (RelativeLayout) _view.findViewById(R.id.mode_row_3);
			_row_4 = (RelativeLayout) _view.findViewById(R.id.mode_row_4);
			_row_5 = (RelativeLayout) _view.findViewById(R.id.mode_row_5);
			_row_6 = (RelativeLayout) _view.findViewById(R.id.mode_row_6);
			_row_7 = (RelativeLayout) _view.findViewById(R.id.mode_row_7);
			_row_8 = (RelativeLayout) _view.findViewById(R.id.mode_row_8);
			_row_9 = (RelativeLayout) _view.findViewById(R.id.mode_row_9);
			_row_10 = (RelativeLayout) _view.findViewById(R.id.mode_row_10);
			_check1 = (ImageView) _view.findViewById(R.id.mimageView1);
			_check2 = (ImageView) _view.findViewById(R.id.mimageView2);
			_check3 = (ImageView) _view.findViewById(R.id.mimageView3);
			_check4 = (ImageView) _view.findViewById(R.id.mimageView4);
			_check5 = (ImageView) _view.findViewById(R.id.mimageView5);
			_check6 = (ImageView) _view.findViewById(R.id.mimageView6);
			_check7 = (ImageView) _view.findViewById(R.id.mimageView7);
			_check8 = (ImageView) _view.findViewById(R.id.mimageView8);
			_check9 = (ImageView) _view.findViewById(R.id.mimageView9);
			_check10 = (ImageView) _view.findViewById(R.id.mimageView10);
			// init must follow the findViewById calls because each FilterObject keeps the view
			// references read above; _updateFilter then needs the filled map, since it clears the
			// active flag of rows whose slot is TYPE_NONE.
			init();
			_updateFilter(false);
		}
		catch (Exception e)
		{
			// Any failure here is only logged, and the returned view is null if inflation itself
			// failed.
			e.printStackTrace();
			Log.e(TAG, "Failed to create a new root view - cause by : ", e);
		}
		return _view;
	}
	
	
	@Override
	public void onDestroyView()
	{
		Log.i(TAG, "do OnDestroyView");
		// Saves the slot array before the view goes away, so the next onCreateView restores the
		// same selection.
		ImsSession.get_instance(_myActivity).saveStringParameter(ImsSession.USER_NOTIFICATION_FILTER_MODE, ImsToolKit.getTableToString(_myFilter));
		super.onDestroyView();
	}
	
	
	/**
	 * Every FilterObject starts active, and _updateFilter later turns off those whose slot is
	 * TYPE_NONE. Row k uses slot index k-1, which matches the case numbers in _updateFilter.
	 */
	private void init()
	{
		Log.i("debug_filter", "init go");
		_myMap.put(R.id.mode_row_1,
		// row_1
				new FilterObject(R.drawable.mode_filter_femme_decontractee_on, R.drawable.mode_filter_femme_decontractee_off, 0, SphereDataType.TYPE_FEMME_DECONTRACTEE, true, _icon_1, _row_1, _check1));
		_myMap.put(R.id.mode_row_2,
		// row_2
				new FilterObject(R.drawable.mode_filter_homme_decontracte_on, R.drawable.mode_filter_homme_decontracte_off, 1, SphereDataType.TYPE_HOMME_DECONTRACTE, true, _icon_2, _row_2, _check2));
		_myMap.put(R.id.mode_row_3,
		// row_3
				new FilterObject(R.drawable.mode_filter_femme_elegante_on, R.drawable.mode_filter_femme_elegante_off, 2, SphereDataType.TYPE_FEMME_ELEGANTE, true, _icon_3, _row_3, _check3));
		_myMap.put(R.id.mode_row_4,
		// row_4
				new FilterObject(R.drawable.mode_filter_homme_elegant_on, R.drawable.mode_filter_homme_elegant_off, 3, SphereDataType.TYPE_HOMME_ELEGANT, true, _icon_4, _row_4, _check4));
		_myMap.put(R.id.mode_row_5,
		// row_5
				new FilterObject(R.drawable.mode_filter_chaussures_on, R.drawable.mode_filter_chaussures_off, 4, SphereDataType.TYPE_CHAUSSURES, true, _icon_5, _row_5, _check5));
		_myMap.put(R.id.mode_row_6,
		// row_6
				new FilterObject(R.drawable.mode_filter_lingerie_on, R.drawable.mode_filter_lingerie_off, 5, SphereDataType.TYPE_LINGERIE, true, _icon_6, _row_6, _check6));
		_myMap.put(R.id.mode_row_7,
		// row_7
				new FilterObject(R.drawable.mode_filter_maroquinerie_on, R.drawable.mode_filter_maroquinerie_off, 6, SphereDataType.TYPE_MAROQUINERIE, true, _icon_7, _row_7, _check7));
		_myMap.put(R.id.mode_row_8,
		// row_8
				new FilterObject(R.drawable.mode_filter_bijoux_montre_on, R.drawable.mode_filter_bijoux_montre_off, 7, SphereDataType.TYPE_BIJOUX_MONTRE, true, _icon_8, _row_8, _check8));
		_myMap.put(R.id.mode_row_9,
		// row_9
				new FilterObject(R.drawable.tatouage_piercing_on, R.drawable.tatouage_piercing_off, 8, SphereDataType.TYPE_TATOUAGE_PERCING, true, _icon_9, _row_9, _check9));
		_myMap.put(R.id.mode_row_10,
		// row_10
				new FilterObject(R.drawable.kids_on, R.drawable.kids_off, 9, SphereDataType.TYPE_KIDS, true, _icon_10, _row_10, _check10));
	}
	
	
	/**
	 * Example: if slot 4 was TYPE_NONE, row 5 is inactive, so a tap on mode_row_5 shows
	 * mode_filter_chaussures_on with the check visible, stores TYPE_CHAUSSURES in slot 4, calls
	 * addFilter with it and flips the flag to active. A second tap writes TYPE_NONE back and calls
	 * removeFilter.
	 */
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (_myMap.containsKey(id))
		{
			if (_myMap.get(id).isActive())
			{
				// Writing TYPE_NONE into the slot is what makes _updateFilter paint this row off
				// when the view is rebuilt.
				_myFilter[_myMap.get(id).get_index()] = SphereDataType.TYPE_NONE;
				removeFilter(_myMap.get(id).get_sphereType());
				_changeButtonState(_myMap.get(id).get_icon(), _myMap.get(id).get_id_offButton(), _myMap.get(id).get_row(), _myMap.get(id).get_check(), false);
			}
			else
			{
				_changeButtonState(_myMap.get(id).get_icon(), _myMap.get(id).get_id_onButton(), _myMap.get(id).get_row(), _myMap.get(id).get_check(), true);
				_myFilter[_myMap.get(id).get_index()] = _myMap.get(id).get_sphereType();
				addFilter(_myMap.get(id).get_sphereType());
			}
			// The flag is flipped after both branches, so the test above read the state from
			// before this tap.
			_myMap.get(id).set_activeState(!_myMap.get(id).isActive());
		}
		// Runs for every click, including ids outside the map, and saves the whole array each
		// time.
		ImsSession.get_instance(_myActivity).saveStringParameter(ImsSession.USER_NOTIFICATION_FILTER_MODE, ImsToolKit.getTableToString(_myFilter));
	}
	
	
	/**
	 * Repaints one row, scaling the chosen drawable by 0.5 through getResizedBitmap; the check
	 * mark and row background are touched only when a row is given.
	 */
	private void _changeButtonState(final View view, final int ressource_id, final RelativeLayout row, final ImageView check, final boolean isON)
	{
		try
		{
			// Posted with runOnUiThread so the views change on the UI thread; an exception raised
			// while posting is caught and logged, but one thrown later inside run is not caught
			// here.
			_myActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The thread running this Runnable is renamed with its id before drawing.
					Thread t = Thread.currentThread();
					t.setName("modeFilterFrg_" + t.getId() + "_changeButtonState");
					((ImageView) view).setImageDrawable(ImsToolKit.getResizedBitmap(_myActivity.getResources(), ressource_id, 0.5f));
					if (row != null)
					{
						// Both states set the same white_background colour, so only the check
						// mark's visibility differs between on and off.
						if (isON)
						{
							check.setVisibility(View.VISIBLE);
							row.setBackgroundColor(_myActivity.getResources().getColor(R.color.white_background));
						}
						else
						{
							check.setVisibility(View.INVISIBLE);
							row.setBackgroundColor(_myActivity.getResources().getColor(R.color.white_background));
						}
					}
				}
			});
		}
		catch (Exception e)
		{
			Log.e(TAG, "_changeButtonState - Failed by :", e);
		}
	}
	
	
	/**
	 * Setting the filter
	 * 
	 * @param set_all_off:
	 *            boolean used to enable one shot off off all filter
	 */
	private void _updateFilter(final boolean set_all_off)
	{
		
		// Walks the slots in order, case i painting row i+1. Slots past index 9 hit the default
		// and are ignored; if the array has fewer than ten slots, the remaining rows are not
		// painted and keep the active flag set by init.
		int i = 0;
		int j = _myFilter.length;
		while (i < j)
		{
			switch (i)
			{
				case 0:
					// With set_all_off true every row is painted off and marked inactive whatever
					// its slot holds; the slot array itself is not changed here.
					if (set_all_off || _myFilter[0] == SphereDataType.TYPE_NONE)
					{
						_changeButtonState(_icon_1, R.drawable.mode_filter_femme_decontractee_off, _row_1, _check1, false);
						_myMap.get(R.id.mode_row_1).set_activeState(false);
					}
					else
					{
						// A row found on is only repainted; its active flag keeps the true value
						// set by init.
						_changeButtonState(_icon_1, R.drawable.mode_filter_femme_decontractee_on, _row_1, _check1, true);
					}
					break;
				
				case 1:
					if (set_all_off || _myFilter[1] == SphereDataType.TYPE_NONE)
					{
						_changeButtonState(_icon_2, R.drawable.mode_filter_homme_decontracte_off, _row_2, _check2, false);
						_myMap.get(R.id.mode_row_2).set_activeState(false);
					}
					else
					{
						_changeButtonState(_icon_2, R.drawable.mode_filter_homme_decontracte_on, _row_2, _check2, true);
					}
					break;
				
				case 2:
					if (set_all_off || _myFilter[2] == SphereDataType.TYPE_NONE)
					{
						_changeButtonState(_icon_3, R.drawable.mode_filter_femme_elegante_off, _row_3, _check3, false);
						_myMap.get(R.id.mode_row_3).set_activeState(false);
					}
					else
					{
						_changeButtonState(_icon_3, R.drawable.mode_filter_femme_elegante_on, _row_3, _check3, true);
					}
					break;
				
				case 3:
					if (set_all_off || _myFilter[3] == SphereDataType.TYPE_NONE)
					{
						_changeButtonState(_icon_4, R.drawable.mode_filter_homme_elegant_off, _row_4, _check4, false);
						_myMap.get(R.id.mode_row_4).set_activeState(false);
					}
					else
					{
						_changeButtonState(_icon_4, R.drawable.mode_filter_homme_elegant_on, _row_4, _check4, true);
					}
					break;
				
				case 4:
					if (set_all_off || _myFilter[4] == SphereDataType.TYPE_NONE)
					{
						_changeButtonState(_icon_5, R.drawable.mode_filter_chaussures_off, _row_5, _check5, false);
						_myMap.get(R.id.mode_row_5).set_activeState(false);
					}
					else
					{
						_changeButtonState(_icon_5, R.drawable.mode_filter_chaussures_on, _row_5, _check5, true);
					}
					break;
				
				case 5:
					if (set_all_off || _myFilter[5] == SphereDataType.TYPE_NONE)
					{
						_changeButtonState(_icon_6, R.drawable.mode_filter_lingerie_off, _row_6, _check6, false);
						_myMap.get(R.id.mode_row_6).set_activeState(false);
					}
					else
					{
						_changeButtonState(_icon_6, R.drawable.mode_filter_lingerie_on, _row_6, _check6, true);
					}
					break;
				
				case 6:
					if (set_all_off || _myFilter[6] == SphereDataType.TYPE_NONE)
					{
						_changeButtonState(_icon_7, R.drawable.mode_filter_maroquinerie_off, _row_7, _check7, false);
						_myMap.get(R.id.mode_row_7).set_activeState(false);
					}
					else
					{
						_changeButtonState(_icon_7, R.drawable.mode_filter_maroquinerie_on, _row_7, _check7, true);
					}
					break;
				
				case 7:
					if (set_all_off || _myFilter[7] == SphereDataType.TYPE_NONE)
					{
						_changeButtonState(_icon_8, R.drawable.mode_filter_bijoux_montre_off, _row_8, _check8, false);
						_myMap.get(R.id.mode_row_8).set_activeState(false);
					}
					else
					{
						_changeButtonState(_icon_8, R.drawable.mode_filter_bijoux_montre_on, _row_8, _check8, true);
					}
					break;
				
				case 8:
					if (set_all_off || _myFilter[8] == SphereDataType.TYPE_NONE)
					{
						_changeButtonState(_icon_9, R.drawable.tatouage_piercing_off, _row_9, _check9, false);
						_myMap.get(R.id.mode_row_9).set_activeState(false);
					}
					else
					{
						_changeButtonState(_icon_9, R.drawable.tatouage_piercing_on, _row_9, _check9, true);
					}
					break;
				
				case 9:
					if (set_all_off || _myFilter[9] == SphereDataType.TYPE_NONE)
					{
						_changeButtonState(_icon_10, R.drawable.kids_off, _row_10, _check10, false);
						_myMap.get(R.id.mode_row_10).set_activeState(false);
					}
					else
					{
						_changeButtonState(_icon_10, R.drawable.kids_on, _row_10, _check10, true);
					}
					break;
				
				default:
					break;
			}
			i++;
		}
	}
}
