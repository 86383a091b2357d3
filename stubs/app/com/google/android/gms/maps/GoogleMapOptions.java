// Stand-in for the Google Maps Android API's GoogleMapOptions; the app sets no option.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
}
