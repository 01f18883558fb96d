// Stand-in for Google Maps for Android (Google Play services), a renderer that is not rebuilt
// here: a plain map that keeps markers and camera, with only the members the app calls.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/** A marker on one GoogleMap; made by GoogleMap.addMarker. UI thread only. */
public final class Marker {
	private final GoogleMap mMap;
	private LatLng mPosition;
	private BitmapDescriptor mIcon;

	public Marker(GoogleMap map, MarkerOptions options) {
		mMap = map;
		mPosition = options.getPosition();
		mIcon = options.getIcon();
	}

	public LatLng getPosition() {
		return mPosition;
	}

	/** Moving the marker closes its info window, as on a real map. */
	public void setPosition(LatLng latlng) {
		mPosition = latlng;
		hideInfoWindow();
		mMap.getView().requestLayout();
		mMap.getView().invalidate();
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	/** Changing the icon closes the info window, as on a real map. */
	public void setIcon(BitmapDescriptor icon) {
		mIcon = icon;
		hideInfoWindow();
		mMap.getView().requestLayout();
		mMap.getView().invalidate();
	}

	public boolean isInfoWindowShown() {
		return this == mMap.getInfoWindowMarker();
	}

	public void showInfoWindow() {
		mMap.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		if (isInfoWindowShown())
			mMap.showInfoWindow(null);
	}
}
