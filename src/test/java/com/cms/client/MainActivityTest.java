/*
 * Robolectric tests of the tabbed main screen after signing in as admin: switching tabs, moving
 * the toolbar highlight, confirming exit on Back, and hiding the tab bar in landscape. The four
 * arrays are indexed by tab position in the order device, preview, map, playback, more, so index i
 * in each describes tab i.
 */
package com.cms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends SignedIn {
	private static final int[] IMAGES = { R.id.maintoolbar_device_image, R.id.maintoolbar_preview_image,
			R.id.maintoolbar_map_image, R.id.maintoolbar_playback_image, R.id.maintoolbar_more_image };
	private static final int[] TEXTS = { R.id.maintoolbar_device_text, R.id.maintoolbar_preview_text,
			R.id.maintoolbar_map_text, R.id.maintoolbar_playback_text, R.id.maintoolbar_more_text };
	/**
	 * These are the drawables that only the selected tab's image shows.
	 */
	private static final int[] CLICKED = { R.drawable.device_clicked, R.drawable.preview_clicked,
			R.drawable.map_clicked, R.drawable.playback_clicked, R.drawable.more_clicked };
	private static final Class<?>[] PAGES = { DeviceListViewActivity.class, LiveViewActivity.class,
			VehicleMapActivity.class, PlaybackActivity.class, MoreActivity.class };

	/**
	 * Checks all five tabs: the selected tab must show its clicked drawable and text in argb(0xc8,
	 * 0x29, 0x9a, 0xe7), and every other tab a different drawable and white text.
	 */
	private void assertHighlighted(MainActivity activity, int tab) {
		for (int i = 0; i < 5; i++) {
			// The drawable's shadow reports the resource id it was created from, which is how the
			// test tells the clicked image apart from the others.
			int image = shadowOf(((ImageView) activity.findViewById(IMAGES[i])).getDrawable())
					.getCreatedFromResId();
			int color = ((TextView) activity.findViewById(TEXTS[i])).getCurrentTextColor();
			assertEquals(i == tab, image == CLICKED[i]);
			assertEquals(i == tab ? Color.argb(0xc8, 0x29, 0x9a, 0xe7) : Color.WHITE, color);
		}
	}

	@Test
	public void tabsShowTheirScreensAndMoveTheHighlight() throws Exception {
		MainActivity activity = signIn("admin");
		assertTrue(activity.getCurrentActivity() instanceof LiveViewActivity);
		assertHighlighted(activity, 1);
		// Tab 1 is already showing after sign-in, so only the other four are visited. The loop
		// ends on tab 4, which is why the version check below reads the screen that MoreActivity
		// shows.
		for (int i : new int[] { 0, 2, 3, 4 }) {
			assertEquals(PAGES[i], tab(i).getClass());
			assertHighlighted(activity, i);
		}
		assertEquals("1.0.1", ((TextView) activity.getCurrentActivity()
				.findViewById(R.id.about_version_text)).getText().toString());
	}

	@Test
	public void backAsksToConfirmExit() throws Exception {
		MainActivity activity = signIn("admin");
		// Back opens an AlertDialog with the confirm_exit message. Its negative button must leave
		// the activity running, and idle() runs the queued work before the check.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.confirm_exit), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(activity.isFinishing());

		// The second Back, answered with the positive button, must finish the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void landscapeHidesTheTabBar() throws Exception {
		MainActivity activity = signIn("admin");
		// setQualifiers only changes the configuration; main.configurationChange then hands it to
		// MainActivity. The tab widget goes GONE in landscape and comes back VISIBLE in portrait.
		RuntimeEnvironment.setQualifiers("+land");
		main.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		assertEquals(View.GONE, activity.getTabWidget().getVisibility());
		RuntimeEnvironment.setQualifiers("+port");
		main.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		assertEquals(View.VISIBLE, activity.getTabWidget().getVisibility());
	}
}
