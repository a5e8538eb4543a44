// Stand-in for Google Play services' Api (a service a GoogleApiClient connects to). The real code
// runs inside the Play services app on a device, which no registry serves. Here it is only a
// token handed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {
}
