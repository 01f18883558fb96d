/*
 * Robolectric tests of the playback tab's two menu entries: local recordings and captured images.
 * Each test empties the matching Constants directory, plays vehicle A-10001 with 8 channels on the
 * preview tab, and records or captures there. The expected counts follow from those 8 channels:
 * one recording gives 8 list entries, and two captures give 16 gallery items.
 */
package com.cms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cms.util.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PlaybackActivityTest extends SignedIn {

	/** Opens an entry of the playback tab's menu. */
	private PlaybackActivity open(int entry) {
		// Tab 3 is the playback tab. Entry 0 opens local recordings and entry 1 opens images, and
		// the row's title is checked before the click so that a reordered menu fails here.
		PlaybackActivity playback = (PlaybackActivity) tab(3);
		ListView menu = playback.mPlaybackList;
		// The row is built straight from the adapter, so no layout pass is needed before clicking
		// it.
		View row = menu.getAdapter().getView(entry, null, menu);
		assertEquals(playback.getString(entry == 0 ? R.string.local_playback : R.string.image_playback),
				((TextView) row.findViewById(R.id.playback_item_title)).getText().toString());
		menu.performItemClick(row, entry, 0);
		return playback;
	}

	/** Records a second of the online vehicle on the preview tab, then opens local recordings. */
	private LocalRecordFileList recorded() throws Exception {
		// The directory is emptied first, so only this test's recordings are counted.
		empty(Constants.RECORD_FILE_DIR);
		LiveViewActivity live = play("A-10001", 8);
		// Recording is toggled on, left running for about a second, then toggled off.
		live.mImageRecord.performClick();
		Thread.sleep(1000);
		live.mImageRecord.performClick();
		return open(0).mLocalFileList;
	}

	@Test
	public void recordingsAreListedWithTheirTimeAndChannelAndDeleteRemovesOne() throws Exception {
		LocalRecordFileList list = recorded();
		assertEquals(8, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		String name = ((TextView) row.findViewById(R.id.localplaybackitem_text)).getText().toString();
		// The file name's first 16 characters are read as year, month, day, hour, minute, second
		// and a two-digit channel. For example, a name starting 2024050108300003 must show
		// "Time:2024-05-01 08:30:00 Channel:03".
		assertEquals(String.format("Time:%s-%s-%s %s:%s:%s Channel:%s", name.substring(0, 4),
				name.substring(4, 6), name.substring(6, 8), name.substring(8, 10), name.substring(10, 12),
				name.substring(12, 14), name.substring(14, 16)),
				((TextView) row.findViewById(R.id.localplaybackitem_info)).getText().toString());
		// Delete removes the file from disk and the row from the list, so the count drops from 8
		// to 7.
		row.findViewById(R.id.localplaybackitem_delete).performClick();
		assertFalse(new File(Constants.RECORD_FILE_DIR, name).exists());
		assertEquals(7, list.getAdapter().getCount());
	}

	@Test
	public void tappingARecordingPlaysItsPictures() throws Exception {
		LocalRecordFileList list = recorded();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Tapping a row starts LocalPlaybackActivity with the file's path in the "path" extra.
		Intent intent = shadowOf(app).getNextStartedActivity();
		String path = intent.getExtras().getString("path");
		// The channel is read from the two characters just before the path's last four, so "07"
		// there gives channel 7.
		int channel = Integer.parseInt(path.substring(path.length() - 6, path.length() - 4));
		LocalPlaybackActivity player = Robolectric.buildActivity(LocalPlaybackActivity.class, intent).setup().get();
		VideoView view = (VideoView) player.findViewById(R.id.local_playback_videogroup);
		waitFor(() -> view.getBitmap() != null);
		// Each channel draws a solid colour in channel order. The pixel at (88, 72) is compared
		// with colours[channel - 1], so channel 1 must be red.
		int[] colours = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA,
				Color.rgb(255, 130, 0), Color.rgb(132, 0, 255) };
		assertEquals(colours[channel - 1], view.getBitmap().getPixel(88, 72));
		player.findViewById(R.id.local_playback_title_cancel).performClick();
		assertTrue(player.isFinishing());
	}

	@Test
	public void capturedImagesShowNewestFirstAndEditDeletes() throws Exception {
		empty(Constants.CAPTURE_IMAGE_DIR);
		LiveViewActivity live = play("A-10001", 8);
		// Each capture is saved from its popup. The two captures are a second apart and give 16
		// images in all, eight each.
		live.mImageCapture.performClick();
		live.mpopViewer.findViewById(R.id.preview_capture_save).performClick();
		Thread.sleep(1000);
		live.mImageCapture.performClick();
		live.mpopViewer.findViewById(R.id.preview_capture_save).performClick();

		ImageViewer viewer = open(1).mImageViewer;
		Gallery gallery = (Gallery) viewer.findViewById(R.id.imageviewer_gallery);
		assertEquals(16, gallery.getAdapter().getCount());
		// The expected gallery order is the directory listing sorted in reverse string order.
		List<String> newestFirst = new ArrayList<String>(Arrays.asList(new File(Constants.CAPTURE_IMAGE_DIR).list()));
		Collections.sort(newestFirst, Collections.reverseOrder());
		assertEquals(newestFirst, viewer.mImageUtils.mFileList);

		// Tapping the first gallery item must load a drawable into the image switcher.
		gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
		assertNotNull(((ImageView) viewer.mImageSwitcher.getCurrentView()).getDrawable());

		// Edit mode shows a delete button on each gallery item; the item is rebuilt through
		// getView so the test sees its current visibility.
		viewer.findViewById(R.id.imageviewer_title_button_edit).performClick();
		View first = gallery.getAdapter().getView(0, null, gallery);
		View delete = first.findViewById(R.id.captureImageDelete_btn);
		assertEquals(View.VISIBLE, delete.getVisibility());
		// Deleting the first item removes the first file in that order from disk and leaves 15
		// items.
		delete.performClick();
		assertFalse(new File(Constants.CAPTURE_IMAGE_DIR, newestFirst.get(0)).exists());
		assertEquals(15, gallery.getAdapter().getCount());

		// Cancel leaves edit mode, so a freshly built item hides its delete button again.
		viewer.findViewById(R.id.imageviewer_title_button_canel).performClick();
		assertEquals(View.GONE, gallery.getAdapter().getView(0, null, gallery)
				.findViewById(R.id.captureImageDelete_btn).getVisibility());
		// A new ImageViewer on the app also counts 15, so the deletion holds beyond this viewer's
		// own list.
		assertEquals(15, new ImageViewer(app).mGallery.getAdapter().getCount());
	}
}
