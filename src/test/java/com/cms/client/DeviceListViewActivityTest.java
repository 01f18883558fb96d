/*
 * Robolectric tests of the device list tab after signing in through the SignedIn helpers. The row
 * helper renders one adapter row as "name ip port status", turning the status icon's resource id
 * into a word. The rows helper joins every row with ';' so that a whole list can be checked with
 * one assertEquals. The tests cover list order and icons, search filtering, refresh after the
 * service data changes, the choice of transmit address, and tapping online and offline vehicles.
 */
package com.cms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class DeviceListViewActivityTest extends SignedIn {

	private static String row(ListView list, int i) {
		View v = list.getAdapter().getView(i, null, list);
		// shadowOf gives the resource id the drawable was made from. "?" marks an icon that is
		// none of the three status drawables.
		int icon = shadowOf(((ImageView) v.findViewById(R.id.deviceImg)).getDrawable()).getCreatedFromResId();
		return ((TextView) v.findViewById(R.id.deviceName)).getText() + " "
				+ ((TextView) v.findViewById(R.id.ip)).getText() + " "
				+ ((TextView) v.findViewById(R.id.port)).getText() + " "
				+ (icon == R.drawable.dvronline ? "online" : icon == R.drawable.dvralarm ? "alarm"
						: icon == R.drawable.dvroffline ? "offline" : "?");
	}

	private static String rows(ListView list) {
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			all.append(row(list, i)).append(';');
		}
		return all.toString();
	}

	@Test
	public void listsEveryTerminalWithItsStatusIcon() throws Exception {
		signInAndLoad("admin");
		assertEquals(DeviceListViewActivity.class, tab(0).getClass());
		ListView list = app.deviceActivity.mListView;
		// The expected order starts with A-10003, so the list keeps the order in which the
		// terminals were loaded, not order by name.
		assertEquals("A-10003 127.0.0.1 17891 alarm;A-10001 127.0.0.1 17891 online;"
				+ "A-10002 127.0.0.1 17891 offline;", rows(list));
	}

	@Test
	public void searchNarrowsTheListAndClearingShowsAllAgain() throws Exception {
		signInAndLoad("admin");
		TextView search = (TextView) tab(0).findViewById(R.id.search_etx);
		// "1000" is a substring of all three licences, so the count stays at 3. "10002" matches
		// only A-10002.
		search.setText("1000");
		assertEquals(3, app.deviceActivity.mListView.getAdapter().getCount());
		search.setText("10002");
		assertEquals("A-10002 127.0.0.1 17891 offline;", rows(app.deviceActivity.mListView));
		search.setText("");
		assertEquals(3, app.deviceActivity.mListView.getAdapter().getCount());
	}

	@Test
	public void refreshReloadsAStatusChangedInTheService() throws Exception {
		signInAndLoad("admin");
		// A-10002's status in the service data changes from 0 to 1. The reload after the tap is
		// not immediate, so the test polls with waitFor instead of asserting at once.
		editData("A-10002,0", "A-10002,1");
		tab(0).findViewById(R.id.device_title_refresh).performClick();
		waitFor(() -> rows(app.deviceActivity.mListView).contains("A-10002 127.0.0.1 17891 online"));
	}

	@Test
	public void aTerminalsOwnTransmitAddressIsUsedOnlyWhenItIsAnIp() throws Exception {
		editData("10001,A-10001,127.0.0.1,17891", "10001,A-10001,127.0.0.2,18000");
		editData("10002,A-10002,127.0.0.1,17891", "10002,A-10002,transmit-host,18000");
		signInAndLoad("admin");
		ListView list = app.deviceActivity.mListView;
		assertEquals("A-10003 127.0.0.1 17891 alarm;A-10001 127.0.0.2 18000 online;"
				+ "A-10002 127.0.0.1 18000 offline;", rows(list));
		// The log length is saved so that the later match looks only at what the tap wrote.
		int logged = deviceLog().length();
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		waitFor(() -> showing(app.liveViewActivity, 8));
		assertTrue(deviceLog().substring(logged).matches("(?s).*terminal=10001 [^\n]*transmit=127\\.0\\.0\\.2:18000 .*"));
	}

	@Test
	public void tappingAnOnlineVehicleWatchesItLiveAndAnOfflineOneDoesNothing() throws Exception {
		MainActivity activity = signInAndLoad("admin");
		tab(0);
		ListView list = app.deviceActivity.mListView;
		ListAdapter adapter = list.getAdapter();
		// Row 2 is A-10002, which is offline, so the tab stays at 0. Row 1 is A-10001, which is
		// online: it switches to tab 1 and shows its 8 channels with its licence as the title.
		list.performItemClick(adapter.getView(2, null, list), 2, 0);
		idle();
		assertEquals(0, activity.getTabHost().getCurrentTab());

		list.performItemClick(adapter.getView(1, null, list), 1, 0);
		idle();
		assertEquals(1, activity.getTabHost().getCurrentTab());
		LiveViewActivity live = app.liveViewActivity;
		waitFor(() -> showing(live, 8));
		assertEquals("A-10001", live.mTitle.getText().toString());
	}
}
