// Stand-in for Google Maps for Android (Google Play services), a renderer that is not rebuilt
// here: a plain map that keeps markers and camera, with only the members the app calls.
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	public static final class Builder {
		private LatLng mTarget = new LatLng(0, 0);
		private float mZoom;

		public Builder target(LatLng location) {
			mTarget = location;
			return this;
		}

		public Builder zoom(float zoom) {
			mZoom = zoom;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(mTarget, mZoom);
		}
	}
}
