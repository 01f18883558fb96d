// Stand-in for Google Maps for Android (Google Play services), a renderer that is not rebuilt
// here: a plain map that keeps markers and camera, with only the members the app calls.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private GoogleMap mMap;

	/** The fragment's map; null until the fragment has made its view. */
	public GoogleMap getMap() {
		return mMap;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (null == mMap)
			mMap = new GoogleMap(inflater.getContext());
		View view = mMap.getView();
		// a view made again (after onDestroyView) still sits in the old wrapper frame
		if (view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
		return view;
	}
}
