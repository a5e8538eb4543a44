/*
 * Shows two tabs, subscriptions and followers, each a child fragment in a ViewPager linked to a
 * TabLayout. The pager adapter builds the page fragments with the activity this fragment holds.
 * That activity comes from the constructor or, after system re-creation, from the host in
 * onCreateView. While resumed, the host's action bar shadow is turned off, and it is turned back
 * on when paused.
 */
package com.telvonor.mimusops.mobile.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.socialList.FollowerFragment;
import com.telvonor.mimusops.mobile.socialList.SubscribeFragment;
import com.telvonor.mimusops.mobile.utils.Log;

public class SocialLinkListFragment extends Fragment {

    private ViewPager mViewPager;
    TabLayout mTabLayout;
    private static final String TAG = "SocialLinkListFragment";
    private ImsActivity _myactivity;
    private SectionsPagerAdapter mAdapter;

    public SocialLinkListFragment() {
        super();
    }

    public SocialLinkListFragment(ImsActivity activity) {
        super();
        _myactivity = activity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(TAG, "Yay on Create");

        super.onCreateView(inflater, container, savedInstanceState);
        if(_myactivity == null)
            _myactivity = (ImsActivity) getActivity();

        View _view = inflater.inflate(R.layout.fragment_social_list, container, false);
        _myactivity.showActionBar();

        // The child fragment manager ties the two page fragments to this fragment's lifecycle
        // rather than the activity's.
        mAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        mViewPager = (ViewPager) _view.findViewById(R.id.pager);
        mViewPager.setAdapter(mAdapter);
        mTabLayout = (TabLayout) _view.findViewById(R.id.tabs);
        mTabLayout.setupWithViewPager(mViewPager);
        // Fixed mode with fill gravity splits the width evenly between the two tabs instead of
        // letting them scroll.
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        Log.i(TAG, "Yay on Create end" + mTabLayout + "  ,,, " + mViewPager);
        return _view;
    }

    @Override
    public void onDestroy() {
        // Removes the pager's views and clears every held reference, including the activity.
        mViewPager.removeAllViews();
        mViewPager = null;
        _myactivity = null;
        mAdapter = null;
        mTabLayout = null;
        super.onDestroy();
    }

    /**
     * Maps position 0 to the subscribe page and 1 to the follower page. Any other position gives a
     * null fragment and a null title, but FragmentPagerAdapter asks only for positions below
     * getCount, which is 2.
     */
    class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Log.i(TAG, "Yay debug slide : HAAA"+position);

            switch (position) {
                case 0:
                    fragment = new SubscribeFragment(_myactivity);
                    break;
                case 1:
                    fragment = new FollowerFragment(_myactivity);
                    break;
                default:
                    Log.i(TAG, "Yay debug slide : WHATTTTTTT?");

                    break;
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.subscribe);

                case 1:
                    return getResources().getString(R.string.follower);

                default:
                    return null;
            }

        }
    }

    /**
     * The cast requires the host to be ScanMapActivityImsMobile; any other ImsActivity throws
     * ClassCastException here and in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((ScanMapActivityImsMobile) _myactivity).enabledActionBarShadow(false);
    }

    @Override
    public void onPause() {
        ((ScanMapActivityImsMobile) _myactivity).enabledActionBarShadow(true);
        super.onPause();
    }

}
