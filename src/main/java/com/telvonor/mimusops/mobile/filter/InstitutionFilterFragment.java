/*
 * A settings fragment with five institution rows, each switching one SphereDataType notification
 * filter on or off. onCreateView reads the saved filter table from ImsSession and looks up each
 * row's views. It then builds a map from row id to a FilterObject holding that row's views,
 * drawables, slot index and type, and paints every row from the table. onClick flips one row's
 * slot, its map entry and its icon, and stores the table again. onDestroyView stores it once more,
 * so the preference follows every change.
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

public class InstitutionFilterFragment extends FilterParent implements View.OnClickListener {
    private static final String TAG = ImsToolKit.getTagClass(InstitutionFilterFragment.class);

    private ImageView _icon_1 = null;
    private ImageView _icon_2 = null;
    private ImageView _icon_3 = null;
    private ImageView _icon_4 = null;
    private ImageView _icon_5 = null;

    private RelativeLayout _row_1 = null;
    private RelativeLayout _row_2 = null;
    private RelativeLayout _row_3 = null;
    private RelativeLayout _row_4 = null;
    private RelativeLayout _row_5 = null;

    private ImageView _check1 = null;
    private ImageView _check2 = null;
    private ImageView _check3 = null;
    private ImageView _check4 = null;
    private ImageView _check5 = null;

    /**
     * One slot per row, indexed 0 to 4: a slot holds that row's SphereDataType while the row is
     * on, or TYPE_NONE while it is off. This is the table persisted in the session.
     */
    private SphereDataType[] _myFilter = null;
    private Activity _myActivity;

    /**
     * Keyed by row layout id, so onClick can resolve a tapped row directly. Each FilterObject also
     * carries its own on/off flag, kept in step with _myFilter.
     */
    private HashMap<Integer, FilterObject> _myMap = new HashMap<>();

    /**
     * With this constructor _myActivity stays null until onCreateView falls back to getActivity().
     */
    public InstitutionFilterFragment() {
        super();
    }

    public InstitutionFilterFragment(final Activity myActivity) {
        super();
        this._myActivity = myActivity;
        Log.i(TAG,"Create the new instance");
    }

    /**
     * Must run after the view lookups in onCreateView, because each FilterObject is built with the
     * current values of the icon, row and check fields. Called earlier, it would capture nulls.
     * Every entry starts active; _updateFilter then clears the flag for rows whose slot is
     * TYPE_NONE.
     */
    private void init(){
        _myMap.put(R.id.institutions_row_1,new FilterObject(R.drawable.institution_filter_information_publique_on,R.drawable.institution_filter_information_publique_off,0,SphereDataType.TYPE_INFORMATION_PUBLIQUE,true,_icon_1,_row_1,_check1));
        _myMap.put(R.id.institutions_row_2,new FilterObject(R.drawable.institution_filter_patrimoine_culturel_on,R.drawable.institution_filter_patrimoine_culturel_off,1,SphereDataType.TYPE_PATRIMOINE_CULTUREL,true,_icon_2,_row_2,_check2));
        _myMap.put(R.id.institutions_row_3,new FilterObject(R.drawable.institution_filter_patrimoine_naturel_on,R.drawable.institution_filter_patrimoine_naturel_off,2,SphereDataType.TYPE_PATRIMOINE_NATUREL,true,_icon_3,_row_3,_check3));
        _myMap.put(R.id.institutions_row_4,new FilterObject(R.drawable.institution_filter_enquete_publique_on,R.drawable.institution_filter_enquete_publique_off,3,SphereDataType.TYPE_ENQUETE_PUBLIQUE,true,_icon_4,_row_4,_check4));
        _myMap.put(R.id.institutions_row_5,new FilterObject(R.drawable.institution_filter_associations_on,R.drawable.institution_filter_associations_off,4,SphereDataType.TYPE_ASSOCIATIONS,true,_icon_5,_row_5,_check5));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.i(TAG, "Create a new root view");
        View _view = null;

        // Covers the no-argument constructor, where no activity was passed in.
        if (_myActivity == null) _myActivity = getActivity();
        // The table comes from the stored string, so its length and contents follow whatever was
        // last saved by onClick or onDestroyView.
        _myFilter = ImsToolKit.getStringToTable(ImsSession.get_instance(_myActivity).getStringParameter(ImsSession.USER_NOTIFICATION_FILTER_INSTITUTION));
        Log.i(TAG, "Init filter at:"+ImsToolKit.getTableToString(_myFilter));

        // Any failure is only logged. If inflation itself throws, null is returned; a later
        // failure returns the inflated view without some setup.
        try {
            _view = inflater.inflate(R.layout.fragment_item_filter_intitution_layout, container, false);
            ImsToolKit.overrideOnClickListenerOfViewGroup(this, _view);

            this._icon_1 = (ImageView) _view.findViewById(R.id.institutions_icon_1);
            this._icon_2 = (ImageView) _view.findViewById(R.id.institutions_icon_2);
            this._icon_3 = (ImageView) _view.findViewById(R.id.institutions_icon_3);
            this._icon_4 = (ImageView) _view.findViewById(R.id.institutions_icon_4);
            this._icon_5 =  (ImageView) _view.findViewById(R.id.institutions_icon_5);

            this._row_1 = (RelativeLayout) _view.findViewById(R.id.institutions_row_1);
            this._row_2 = (RelativeLayout) _view.findViewById(R.id.institutions_row_2);
            this._row_3 = (RelativeLayout) _view.findViewById(R.id.institutions_row_3);
            this._row_4 = (RelativeLayout) _view.findViewById(R.id.institutions_row_4);
            this._row_5 = (RelativeLayout) _view.findViewById(R.id.institutions_row_5);

            this._check1 = (ImageView) _view.findViewById(R.id.iimageView1);
            this._check2 = (ImageView) _view.findViewById(R.id.iimageView2);
            this._check3 = (ImageView) _view.findViewById(R.id.iimageView3);
            this._check4 = (ImageView) _view.findViewById(R.id.iimageView4);
            this._check5 = (ImageView) _view.findViewById(R.id.iimageView5);

            // Views first, then the map, then painting: _updateFilter reads the map entries that
            // init creates.
            init();
            this._updateFilter(false);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Failed to create a new root view - cause by : ", ex);
        }
        return _view;
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "do OnDestroyView");
        // Stored before the superclass tears the view down, so the last state survives even
        // without a further click.
        ImsSession.get_instance(_myActivity).saveStringParameter(ImsSession.USER_NOTIFICATION_FILTER_INSTITUTION,ImsToolKit.getTableToString(_myFilter));
        super.onDestroyView();
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        // Only the five row ids are in the map; any other view id skips the toggle but still
        // reaches the save below.
        if (_myMap.containsKey(id)) {
            // Example: tapping row 2 while active sets _myFilter[1] to TYPE_NONE, calls
            // removeFilter with TYPE_PATRIMOINE_CULTUREL and shows the off drawable. A second tap
            // restores the type into slot 1 and calls addFilter.
            if (_myMap.get(id).isActive()) {
                _myFilter[_myMap.get(id).get_index()] = SphereDataType.TYPE_NONE;
                this.removeFilter(_myMap.get(id).get_sphereType());
                _changeButtonState(_myMap.get(id).get_icon(), _myMap.get(id).get_id_offButton(), _myMap.get(id).get_row(),_myMap.get(id).get_check(), false);
            } else {
                _changeButtonState(_myMap.get(id).get_icon(), _myMap.get(id).get_id_onButton(), _myMap.get(id).get_row(),_myMap.get(id).get_check(), true);
                _myFilter[_myMap.get(id).get_index()] = _myMap.get(id).get_sphereType();
                this.addFilter(_myMap.get(id).get_sphereType());
            }
            // Flips the stored flag after the branch above has acted on its old value, so the next
            // tap takes the opposite branch.
            _myMap.get(id).set_activeState(_myMap.get(Integer.valueOf(id)).isActive() ? false : true);
        }
        // Saving on every click keeps the preference current even if the fragment is never
        // destroyed normally.
        ImsSession.get_instance(_myActivity).saveStringParameter(ImsSession.USER_NOTIFICATION_FILTER_INSTITUTION,ImsToolKit.getTableToString(_myFilter));
    }

    /**
     * Toggle the button view
     *
     * @param isON true to show the check mark, false to hide it
     */
    private void _changeButtonState(final View view, final int ressource_id, final RelativeLayout row, final ImageView check, final boolean isON) {

        try {
            _myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Thread t = Thread.currentThread();
                    t.setName("InstitutionFilterFrg_" + t.getId() + "_changeButtonState");
                    ((ImageView) view).setImageDrawable(ImsToolKit.getResizedBitmap(_myActivity.getResources(), ressource_id, 0.5f));
                    // With a null row only the icon changes. Both branches set the same background
                    // colour, so the check mark's visibility is what tells on from off.
                    if (row != null) {
                        if (isON) {
                            check.setVisibility(ImageView.VISIBLE);
                            row.setBackgroundColor(_myActivity.getResources().getColor(R.color.white_background));
                        } else {
                            check.setVisibility(ImageView.INVISIBLE);
                            row.setBackgroundColor(_myActivity.getResources().getColor(R.color.white_background));
                        }
                    }
                }
            });
        } catch (final Exception ex) {
            Log.e(TAG, "_changeButtonState - Failed by :", ex);
        }
    }

    /**
     * Update the filter according the settings save on the preference of user
     *
     * @param isOFF init setting with all filter at OFF status
     */
    private void _updateFilter(boolean isOFF) {
        int length = this._myFilter.length;
        for (int i = 0; i < length; i++) {
            switch (i) {
                case 0:
                    // A row is shown off, and its map flag cleared, when isOFF is set or its slot
                    // is TYPE_NONE. Otherwise it is shown on and keeps the true flag set in init.
                    // With isOFF false, the saved table alone decides each row.
                    if (isOFF || this._myFilter[0] == SphereDataType.TYPE_NONE) {
                        _changeButtonState(_icon_1, R.drawable.institution_filter_information_publique_off, _row_1, _check1, false);
                        _myMap.get(R.id.institutions_row_1).set_activeState(false);
                        break;
                    }
                    _changeButtonState(_icon_1, R.drawable.institution_filter_information_publique_on, _row_1, _check1, true);
                    break;
                case 1:
                    if (isOFF || this._myFilter[1] == SphereDataType.TYPE_NONE) {
                        _changeButtonState(_icon_2, R.drawable.institution_filter_patrimoine_culturel_off, _row_2, _check2, false);
                        _myMap.get(R.id.institutions_row_2).set_activeState(false);
                        break;
                    }
                    _changeButtonState(_icon_2, R.drawable.institution_filter_patrimoine_culturel_on, _row_2, _check2, true);
                    break;
                case 2:
                    if (isOFF || this._myFilter[2] == SphereDataType.TYPE_NONE) {
                        _changeButtonState(_icon_3, R.drawable.institution_filter_patrimoine_naturel_off, _row_3, _check3, false);
                        _myMap.get(R.id.institutions_row_3).set_activeState(false);
                        break;
                    }
                    _changeButtonState(_icon_3, R.drawable.institution_filter_patrimoine_naturel_on, _row_3, _check3, true);
                    break;
                case 3:
                    if (isOFF || this._myFilter[3] == SphereDataType.TYPE_NONE) {
                        _changeButtonState(_icon_4, R.drawable.institution_filter_enquete_publique_off, _row_4, _check4, false);
                        _myMap.get(R.id.institutions_row_4).set_activeState(false);
                        break;
                    }
                    _changeButtonState(_icon_4, R.drawable.institution_filter_enquete_publique_on, _row_4, _check4, true);
                    break;
                case 4:
                    if (isOFF || this._myFilter[4] == SphereDataType.TYPE_NONE) {
                        _changeButtonState(_icon_5, R.drawable.institution_filter_associations_off, _row_5, _check5, false);
                        _myMap.get(R.id.institutions_row_5).set_activeState(false);
                        break;
                    }
                    _changeButtonState(_icon_5, R.drawable.institution_filter_associations_on, _row_5, _check5, true);
                    break;
            }
        }
    }
}
