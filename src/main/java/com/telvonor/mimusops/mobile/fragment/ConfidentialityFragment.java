/*
 * Lets the user switch the profile between public and private from a two-row list. The current
 * setting is read from the user_isprivate session flag when the view is built and passed to
 * ConfidentialityAdapter as one flag per row. Picking the other row sends TYPE_UPDATE_PROFILE to
 * the IMS server, stores the new value and opens the profile screen; picking the current row shows
 * a toast and stores the same value again.
 */
package com.telvonor.mimusops.mobile.fragment;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.utils.ConfidentialityAdapter;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;

import java.util.ArrayList;

public class ConfidentialityFragment extends Fragment {

    private static final String TAG = ImsToolKit.getTagClass(FilterFragment.class);

    private ImsActivity _myActivity;

    private ListView _mylist;

    /**
     * The no-argument constructor leaves the activity null, and onCreateView then takes it from
     * getActivity.
     */
    public ConfidentialityFragment(ImsActivity activity){
        this._myActivity = activity;
    }

    public ConfidentialityFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_confidentiality_profile, container, false);


        if(_myActivity == null)
            _myActivity = (ImsActivity) this.getActivity();

        _mylist = (ListView) v.findViewById(R.id.liste_type_profile);

        // Row order matters: 0 is public and 1 is private, as the click handler assumes.
        final String[] values= {getResources().getString(R.string.public_profile),getResources().getString(R.string.private_profile)};

        ArrayList<String> list=new ArrayList<String>();

        int i=0;
        for(i=0;i<values.length;i++){
            list.add(values[i]);
        }

        // Read once per view and captured by the click listener, so clicks compare against the
        // value at build time.
        final boolean isPrivate = ImsSession.get_instance(_myActivity).getBooleanParameter("user_isprivate");

        final int[] visibility;
        // The entry set to 1 marks the row of the current setting: private gives {0, 1}, public
        // gives {1, 0}.
        if(isPrivate)
            visibility = new int[]{0, 1};
        else
            visibility = new int[]{1,0};



        ConfidentialityAdapter adapter =new ConfidentialityAdapter(_myActivity,  values, visibility);
        _mylist.setAdapter(adapter);
        _myActivity.showActionBar();

        _mylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,int i, long l) {
                // Row 0 while private means switching to public; row 1 while public means
                // switching to private.
                if(i==0 && isPrivate){

                    _myActivity.getNetworkService().pushToImsServer(new Message(MessageType.TYPE_UPDATE_PROFILE, JsonTools.makeJsonVisibilityUser(false)));

                    Snackbar
                            .make(v, getResources().getString(R.string.change_visibility_public), Snackbar.LENGTH_SHORT)
                            .show();

                    // The host must be a ScanMapActivityImsMobile for the cast on the next line;
                    // the server request and the local flag are both updated before the profile
                    // screen is shown.
                    ImsSession.get_instance(_myActivity).saveBooleanParameter("user_isprivate", false);
                    ((ScanMapActivityImsMobile) _myActivity).displayView(ScanMapActivityImsMobile.ITEM_PROFILE);
                }
                else if(i==1 && !isPrivate) {
                    _myActivity.getNetworkService().pushToImsServer(new Message(MessageType.TYPE_UPDATE_PROFILE, JsonTools.makeJsonVisibilityUser(true)));
                    Snackbar
                            .make(v, getResources().getString(R.string.change_visibility_private), Snackbar.LENGTH_SHORT)
                            .show();

                    ImsSession.get_instance(_myActivity).saveBooleanParameter("user_isprivate", true);
                    ((ScanMapActivityImsMobile) _myActivity).displayView(ScanMapActivityImsMobile.ITEM_PROFILE);
                }
                else{
                    // The clicked row is the current setting, so nothing is sent to the server.
                    if(isPrivate) {
                        Toast.makeText(_myActivity, getResources().getString(R.string.profil_is_private), Toast.LENGTH_LONG).show();
                        ImsSession.get_instance(_myActivity).saveBooleanParameter("user_isprivate", true);
                    }
                    else{
                        Toast.makeText(_myActivity, getResources().getString(R.string.profil_is_public), Toast.LENGTH_LONG).show();
                        ImsSession.get_instance(_myActivity).saveBooleanParameter("user_isprivate", false);
                    }
                }

            }
        });


        return v;
    }


}
