// Stand-in for Google Maps for Android (Google Play services), a renderer that is not rebuilt
// here: a plain map that keeps markers and camera, with only the members the app calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	private final Bitmap mBitmap;

	BitmapDescriptor(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	/** The bitmap the marker is drawn with. */
	public Bitmap getBitmap() {
		return mBitmap;
	}
}
