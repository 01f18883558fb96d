/*
 * Robolectric tests of the map tab. Each test signs in, waits for the vehicle list to load, opens
 * tab 2, takes the GoogleMap from the SupportMapFragment, and chooses a vehicle by licence in the
 * select popup. They check the marker, the camera, the info window, refresh after the service's
 * data file has been edited, and a vehicle with no fix.
 */
package com.cms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmap;
import org.robolectric.shadows.ShadowToast;

public class VehicleMapActivityTest extends SignedIn {
	private VehicleMapActivity map;
	private GoogleMap googleMap;

	/**
	 * Every test must call this first, since it is the only place the map and googleMap fields are
	 * set.
	 */
	private void choose(String licence) throws Exception {
		signInAndLoad("admin");
		map = (VehicleMapActivity) tab(2);
		googleMap = ((SupportMapFragment) map.getSupportFragmentManager()
				.findFragmentById(R.id.google_map)).getMap();
		choose(map.mBtnSelect, () -> map.pop, licence);
	}

	private static String text(View window, int id) {
		return ((TextView) window.findViewById(id)).getText().toString();
	}

	@Test
	public void choosingAVehiclePlacesItsTurnedMarkerAndTheCameraOnIt() throws Exception {
		choose("A-10001");
		assertEquals(1, googleMap.getMarkers().size());
		Marker marker = googleMap.getMarkers().get(0);
		// Both the marker and the camera target sit on the vehicle's fix from the service data,
		// and the camera zoom is 13.
		assertEquals(29.563010, marker.getPosition().latitude, 1e-9);
		assertEquals(106.551557, marker.getPosition().longitude, 1e-9);
		assertEquals(29.563010, googleMap.getCameraPosition().target.latitude, 1e-9);
		assertEquals(13, googleMap.getCameraPosition().zoom, 0);
		// the online arrow, turned by the vehicle's direction (90 degrees)
		ShadowBitmap icon = shadowOf(marker.getIcon().getBitmap());
		// The icon must come from the north drawable, redrawn through a matrix whose only recorded
		// rotation is 90.
		assertEquals(R.drawable.north, shadowOf(icon.getCreatedFromBitmap()).getCreatedFromResId());
		assertEquals("90.0", shadowOf(icon.getCreatedFromMatrix()).getSetOperations().get("rotate"));
	}

	@Test
	public void tappingTheMapOpensTheVehiclesInfoWindow() throws Exception {
		choose("A-10001");
		// A click on the map view opens the marker's info window, which holds the licence, time,
		// speed, longitude and latitude.
		googleMap.getView().performClick();
		View window = googleMap.getInfoWindow();
		assertEquals("A-10001", text(window, R.id.carlicense_tx));
		assertEquals("2024-05-01 08:30:00", text(window, R.id.map_time_tx));
		assertEquals("42.5", text(window, R.id.map_speed_tx));
		assertEquals("106.551557", text(window, R.id.map_lng_tx));
		assertEquals("29.563010", text(window, R.id.map_lat_tx));
	}

	@Test
	public void refreshMovesTheMarkerToTheNewFix() throws Exception {
		choose("A-10001");
		googleMap.getView().performClick();
		// editData rewrites the service's "longitude,latitude,speed" line; Refresh reads it again
		// and moves the same marker, and its info window stays open.
		editData("106.551557,29.563010,42.5", "106.600000,29.600000,42.5");
		map.mBtnRefresh.performClick();
		Marker marker = googleMap.getMarkers().get(0);
		assertEquals(29.6, marker.getPosition().latitude, 1e-5);
		assertEquals(106.6, marker.getPosition().longitude, 1e-5);
		assertTrue(marker.isInfoWindowShown());

		// The second edit blanks the longitude, and after Refresh the marker must stay at latitude
		// 29.6 rather than take the new value.
		editData("106.600000,29.600000", ",29.700000");
		map.mBtnRefresh.performClick();
		assertEquals(29.6, marker.getPosition().latitude, 1e-5);
	}

	@Test
	public void aVehicleWithoutAFixShowsTheNoDataTipAndNoMarker() throws Exception {
		// A-10002 has no fix, so choosing it shows the tip_gps_no_data toast and places no marker.
		choose("A-10002");
		assertEquals(map.getString(R.string.tip_gps_no_data), ShadowToast.getTextOfLatestToast());
		assertEquals(0, googleMap.getMarkers().size());
	}
}
