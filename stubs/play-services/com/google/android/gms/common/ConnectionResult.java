// Stand-in for Google Play services' ConnectionResult. The real class comes with the Play services
// client libraries, whose code runs inside the Play services app on a device, which no registry
// serves. Here it only names the status code that the availability checks answer.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
