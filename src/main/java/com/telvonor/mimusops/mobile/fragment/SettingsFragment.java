/*
 * Shows the settings screen, picking a tablet or phone layout from the application context. It
 * then hands the inflated view to ImsToolKit to wire clicks, with this fragment as listener, and
 * to override fonts. The activity comes either from the constructor or, when the system re-creates
 * the fragment through the no-argument one, from the host in onCreateView.
 */
package com.telvonor.mimusops.mobile.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.Log;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = ImsToolKit.getTagClass(SettingsFragment.class);
    private Activity _myActivity = null;

    /**
     * Used by the system on re-creation; _myActivity then stays null until onCreateView fills it.
     */
    public SettingsFragment() {  }

    public SettingsFragment(Activity activity) {
        _myActivity = activity;
        Log.i(TAG, "Create the new instance");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "Create a new root view");
        if (_myActivity == null) _myActivity = getActivity();
        View _view;
        if (ImsToolKit.isTablet(getActivity().getApplicationContext())) {
            _view = inflater.inflate(R.layout.fragment_item_settings_layout_tablet,
                    container, false);
        }
        else _view = inflater.inflate(R.layout.fragment_item_settings_layout_mobile, container, false);

        ImsToolKit.overrideOnClickListener(this, _view);
        ImsToolKit.overrideFonts(_myActivity.getApplicationContext(), _view);

        return _view;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }
}
