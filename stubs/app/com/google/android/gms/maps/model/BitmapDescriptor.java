// Stand-in for the Google Maps Android API's BitmapDescriptor: holds its own copy of the image,
// since callers recycle their bitmaps once the descriptor is made.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap.copy(bitmap.getConfig(), false);
    }
}
