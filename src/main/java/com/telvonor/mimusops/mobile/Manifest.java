/*
 * Groups string constants for permission names under a nested permission class.
 */
package com.telvonor.mimusops.mobile;

public final class Manifest {
   public static final class permission {
       public static final String C2D_MESSAGE = "com.telvonor.mimusops.mobile.permission.C2D_MESSAGE";
       public static final String MAPS_RECEIVE = ".permission.MAPS_RECEIVE";
   }

}
