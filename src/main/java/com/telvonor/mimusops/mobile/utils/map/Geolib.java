package com.telvonor.mimusops.mobile.utils.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * This static class compute on Geolibrary for GoogleMap
 */
public class Geolib
{
    /** TAG Log */
    private static final String TAG = "Geolib";

    /**
     * Static method who compute the downright and upleft box corner from the center coord. and the distance
     * @param latCenter the latitude of the center point
     * @param lgCenter  the longitude of the center point
     * @param radius    the distance wanted
     * @return LatLngBounds who bound the box
     */
    public static LatLngBounds boundingBox( double latCenter, double lgCenter, double radius )
    {
        // Kilometres per degree of latitude; radius is read in the same unit, e.g. 11.0574 gives
        // 0.1 degree.
        final double distlat_for_1deg = 110.574;
        // A degree of longitude shrinks with cos(latitude): 111.320 at the equator, about 55.66 at
        // 60 degrees.
        final double distlong_for_1deg = 111.320 * Math.cos(Math.toRadians(latCenter)); // use Java cos

        final double degreelat_for_radius = ( radius / distlat_for_1deg );
        final double degreelg_for_radius = Math.abs( radius / distlong_for_1deg );

        double upLeftY = latCenter + degreelat_for_radius;
        double upLeftX = lgCenter - degreelg_for_radius;
        final double height = degreelat_for_radius * 2;
        final double width = degreelg_for_radius * 2;
        if( upLeftY < latCenter )
            upLeftY += height;
        if( upLeftX > lgCenter )
            upLeftX -= width;
        // Southwest corner first, then northeast. For centre (0,0) and radius 11.0574 this gives
        // (-0.1,-0.0993) to (0.1,0.0993).
        return new LatLngBounds( new LatLng( upLeftY - height, upLeftX), new LatLng( upLeftY, upLeftX + width ) );
    }
}
