/*
 * Holds the app's Google Analytics trackers, creating each one the first time its
 * GoogleTrackerType is asked for and caching it in a map so later requests get the same Tracker.
 * getGoogleTracker is synchronized, so two threads asking for a new type at once still create only
 * one tracker for it. Creating a tracker also sends an app-view hit right away, so each type sends
 * that hit once for the life of this Application instance.
 */
package com.telvonor.mimusops.mobile.application;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.api.client.util.Maps;
import com.telvonor.mimusops.mobile.enumerates.GoogleTrackerType;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.Log;

import java.util.HashMap;

/**
 * 
 * Instance class for creation and managing a classmate google tracking
 *
 */
public class ImsGoogleTracker extends Application
{
    /*******************************************************************************************************/
    private static final String TAG = ImsToolKit.getTagClass(ImsGoogleTracker.class);
    /*******************************************************************************************************/

    /*******************************************************************************************************/
    /**
     * instance properties
     */
    public static int GENERAL_TRACKER   = 0        ;
    /**
     * Cache keyed by tracker type. This class only adds to it, in getGoogleTracker, and never
     * removes entries.
     */
    public HashMap<GoogleTrackerType, Tracker> mTrackers = Maps.newHashMap();
    /*******************************************************************************************************/

    public ImsGoogleTracker()
    {
        Log.i(TAG, "Create a new instance");
    }


    /**
     * Get the tracker we want.
     *
     */
    synchronized public Tracker getGoogleTracker(GoogleTrackerType appTracker)
    {
        Tracker tracker = null;

        if(!this.mTrackers.containsKey(appTracker))
        {
            // This Application is the context for GoogleAnalytics, and the tracker's settings come
            // from the XML resource id carried by the type.
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(appTracker.get_tracker_xml_id());

            Log.i(TAG , "Add a new tracker : "+GoogleTrackerType.resolveTypeToString(appTracker.get_code()));
            this.mTrackers.put(appTracker , tracker);

            // Reached only on the first request for a type, so a cached tracker never sends this
            // hit again.
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
        else
        {
            Log.i(TAG , "Get tracker : "+GoogleTrackerType.resolveTypeToString(appTracker.get_code()));
            tracker = this.mTrackers.get(appTracker);
        }

        return tracker;
    }
}
