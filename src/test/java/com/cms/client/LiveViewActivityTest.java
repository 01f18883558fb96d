/*
 * Robolectric tests of the live view tab: choosing vehicles, the grid, stop and play, recording,
 * capture, sound, PTZ and the power checks, plus direct use of DvrNet and AVStream. Results are
 * read from the activity's fields, from files in the Constants folders, from the device log, from
 * toasts and from ShadowAudioTrack's data listener. Small helpers reduce each check to one value:
 * the centre pixel, the info text, an icon's resource id, files by suffix, zero crossings, and a
 * touch event.
 */
package com.cms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cms.util.Constants;
import com.symetia.avstream.AVStream;
import com.symetia.avstream.AudioCallbackInterface;
import com.symetia.net.DvrNet;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LiveViewActivityTest extends SignedIn {
	/** The stand-in device's background colour of channels 1 to 4. */
	private static final int[] CHANNEL_COLOURS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };

	private static int centre(Bitmap picture) {
		// The middle pixel is used so that scaling at the edges does not change the result.
		return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
	}

	private static String info(LiveViewActivity live) {
		return live.mtvVideoInformation.getText().toString();
	}

	private static int icon(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	private static List<File> files(String dir, String suffix) {
		List<File> list = new ArrayList<File>();
		// listFiles returns null for a missing folder, so the folder must already exist.
		for (File f : new File(dir).listFiles()) {
			if (f.getName().endsWith(suffix)) {
				list.add(f);
			}
		}
		return list;
	}

	@Test
	public void choosingAVehicleOpensAllItsChannelsInTheGrid() throws Exception {
		int logged = deviceLog().length();
		// An 8-channel vehicle fills a 9-cell grid. Cell 8 has no channel, so its bitmap stays
		// null.
		LiveViewActivity live = play("A-10001", 8);
		assertEquals(9, live.mVideoGroup.GetChannelList().size());
		for (int ch = 0; ch < 4; ch++) {
			assertEquals(CHANNEL_COLOURS[ch], centre(live.mVideoGroup.GetVideView(ch).getBitmap()));
		}
		assertNull(live.mVideoGroup.GetVideView(8).getBitmap());
		assertEquals("A-10001", live.mTitle.getText().toString());
		assertEquals(live.getString(R.string.openvideo), info(live));
		assertTrue(deviceLog().substring(logged).contains("terminal=10001"));
	}

	@Test
	public void stopClosesEveryChannelAndPlayOpensTheVehicleAgain() throws Exception {
		LiveViewActivity live = play("A-10001", 8);
		live.mImagePlay.performClick();
		// Stop finishes asynchronously, so the test waits for both the preview flag and the busy
		// bar before checking that cell 0 was blanked.
		waitFor(() -> !live.mbPreview && live.mBusyProgressBar.getVisibility() == View.GONE);
		assertNull(live.mVideoGroup.GetVideView(0).getBitmap());
		assertEquals(live.getString(R.string.closevideo), info(live));
		assertEquals(R.drawable.play, icon(live.mImagePlay));

		live.mImagePlay.performClick();
		waitFor(() -> live.mbPreview && showing(live, 8));
		assertEquals(R.drawable.stop, icon(live.mImagePlay));
	}

	@Test
	public void aLinkTypeColumnAfterTheChannelCountLeavesTheCount() throws Exception {
		// The header and the row are swapped together. The vehicle must still open 8 channels, so
		// the test expects columns to be read by name, not by position.
		editData("LinkType,ChannelCount", "ChannelCount,LinkType");
		editData("10001,A-10001,127.0.0.1,17891,1,8", "10001,A-10001,127.0.0.1,17891,8,1");
		play("A-10001", 8);
	}

	@Test
	public void anotherVehicleChosenWhileTheChannelsOpenLeavesNoneOfTheFirstOpen() throws Exception {
		signInAndLoad("admin");
		LiveViewActivity live = app.liveViewActivity;
		// Each pass replaces the decoder of one 16-channel slot (12, then 15). The first time a
		// non-null audio sink is set on it, the replacement opens the 8-channel vehicle in the
		// middle of opening A-10003. The one-element array lets the anonymous class flip its flag
		// once.
		TerminalInfo other = app.mWebService.query("10001");
		// the 8-channel vehicle is chosen as channel 13 of 16 opens, then as the last one opens
		for (int channel : new int[] { 12, 15 }) {
			boolean[] chosen = { false };
			live.mH264AVStream[channel] = new AVStream() {
				@Override
				public void SetAudioInterface(AudioCallbackInterface a) {
					super.SetAudioInterface(a);
					if (a != null && !chosen[0]) {
						chosen[0] = true;
						live.OpenDevice(other);
					}
				}
			};
			int logged = deviceLog().length();
			choose(live.mBtnSelect, () -> live.pop, "A-10003");
			waitFor(() -> deviceLog().substring(logged).contains("terminal=10001") && live.mbPreview);
			// Channels 8 up to the replaced one exist only for the 16-channel vehicle. StopPlay
			// returns -1 exactly when the handle is closed, so none of them may stay open.
			for (int ch = 8; ch <= channel; ch++) {
				assertEquals(-1, live.mH264AVStream[ch].StopPlay());
			}
		}
	}

	@Test
	public void withoutTheLiveVideoPowerNothingOpens() throws Exception {
		noLiveVideo("nolive");
	}

	@Test
	public void aUserWithTheCapturePowerAloneHasNoLiveVideoPower() throws Exception {
		// The header and the admin row lose the LiveVideo, Playback and Ptz columns, leaving only
		// the Capture power.
		editData("UserName,Password,Capture,LiveVideo,Playback,Ptz", "UserName,Password,Capture");
		editData("admin,admin,1,1,1,1", "admin,admin,1");
		noLiveVideo("admin");
	}

	/**
	 * A user without the live video power gets the noPower toast and preview stays off.
	 */
	private void noLiveVideo(String user) throws Exception {
		signInAndLoad(user);
		LiveViewActivity live = app.liveViewActivity;
		choose(live.mBtnSelect, () -> live.pop, "A-10001");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(live.getString(R.string.noPower), ShadowToast.getTextOfLatestToast());
		assertFalse(live.mbPreview);
	}

	@Test
	public void directSignInReachesTheDevice() throws Exception {
		DvrNet dvr = new DvrNet();
		// An empty address is refused, and a reachable one is logged with its port and user.
		assertFalse(dvr.GetDeviceHandle("", 5000, "admin", "admin"));
		assertTrue(dvr.GetDeviceHandle("127.0.0.1", 5000, "admin", "admin"));
		assertTrue(deviceLog().contains("device=127.0.0.1:5000 user=admin"));
		final Bitmap[] picture = new Bitmap[1];
		VideoView view = new VideoView(app) {
			@Override
			public void WriteIn(byte[] data, int width, int height) {
				super.WriteIn(data, width, height);
				picture[0] = getBitmap();
			}
		};
		AVStream stream = new AVStream();
		stream.GetHandle(2);
		stream.StartPlay();
		// The channel argument is ignored. Each picture goes straight into the view, whose WriteIn
		// override keeps the bitmap.
		stream.SetVideoInterface((ch, data, w, h) -> view.WriteIn(data, w, h));
		dvr.SetAVStream(2, stream);
		dvr.StartRealAv(2, 0);
		waitFor(() -> picture[0] != null);
		dvr.CloseDeviceHandle();
		stream.CloseHandle();
		// Channel 2's picture is blue, matching CHANNEL_COLOURS[2].
		assertEquals(Color.BLUE, centre(picture[0]));
	}

	@Test
	public void aSmallerGridThenALargerOneLeavesOneCellSelected() throws Exception {
		// Cell 13 is selected in the 16-cell grid. Switching to the 9-cell grid makes SetInitMode
		// unselect it and fall back to cell 0, because 13 >= 9. Going back to 16 cells must leave
		// exactly one cell selected.
		LiveViewActivity live = play("A-10003", 16);
		live.mVideoGroup.GetVideView(13).performClick();
		choose(live.mBtnSelect, () -> live.pop, "A-10001");
		waitFor(() -> showing(live, 8) && live.mVideoGroup.GetVideView(9) == null);
		choose(live.mBtnSelect, () -> live.pop, "A-10003");
		waitFor(() -> showing(live, 16));
		int selected = 0;
		for (int ch = 0; ch < 16; ch++) {
			selected += live.mVideoGroup.GetVideView(ch).isSelected() ? 1 : 0;
		}
		assertEquals(1, selected);
	}

	@Test
	public void deviceSelectListsTheTerminalsHandedToIt() throws Exception {
		signInAndLoad("admin");
		DeviceSelect select = new DeviceSelect(app);
		select.SetData(app.mWebService.mNodeList);
		assertEquals(3, select.getAdapter().getCount());
		View row = select.getAdapter().getView(1, null, select);
		assertEquals("A-10001", ((TextView) row.findViewById(R.id.carselecttitle)).getText().toString());
		assertEquals(R.drawable.dvronline, icon(row.findViewById(R.id.carselectonlinestate)));
	}

	@Test
	public void recordWritesOneFilePerChannelUntilTappedAgain() throws Exception {
		// The folder is emptied first so that the counts see only this run's files.
		empty(Constants.RECORD_FILE_DIR);
		LiveViewActivity live = play("A-10001", 8);
		live.mImageRecord.performClick();
		assertEquals(live.getString(R.string.startrecording), info(live));
		List<File> records = files(Constants.RECORD_FILE_DIR, ".264");
		assertEquals(8, records.size());
		for (File f : records) {
			// Each name is 14 digits followed by the two-digit channel number, 01 to 08.
			assertTrue(f.getName().matches("\\d{14}0[1-8]\\.264"));
		}
		File first = records.get(0);
		// The test waits until the file holds real data, then checks that the size no longer grows
		// 300 ms after recording stops.
		waitFor(() -> first.length() > 20000);
		live.mImageRecord.performClick();
		assertEquals(live.getString(R.string.stoprecording), info(live));
		long size = first.length();
		Thread.sleep(300);
		assertEquals(size, first.length());
	}

	@Test
	public void captureSavesOnePicturePerChannelAndCancelDeletesThem() throws Exception {
		empty(Constants.CAPTURE_IMAGE_DIR);
		LiveViewActivity live = play("A-10001", 8);
		live.mImageCapture.performClick();
		// A capture plays a sound and opens the preview popup.
		assertTrue(shadowOf(live.mp).isReallyPlaying());
		assertTrue(live.mPopupCapture.isShowing());
		List<File> pictures = files(Constants.CAPTURE_IMAGE_DIR, ".bmp");
		assertEquals(8, pictures.size());
		// The 14-digit prefix shared by the set is used to pick channel 01's picture, which must
		// be 176 pixels wide and red in the centre.
		File first = new File(Constants.CAPTURE_IMAGE_DIR, pictures.get(0).getName().substring(0, 14) + "01.bmp");
		Bitmap bmp = BitmapFactory.decodeFile(first.getPath());
		assertEquals(176, bmp.getWidth());
		assertEquals(Color.RED, centre(bmp));
		live.mpopViewer.findViewById(R.id.preview_capture_save).performClick();
		assertFalse(live.mPopupCapture.isShowing());
		assertEquals(8, files(Constants.CAPTURE_IMAGE_DIR, ".bmp").size());

		// The pause gives the second capture a different name prefix. Same names would overwrite
		// the first 8 files, and the count could not reach 16.
		Thread.sleep(1000);
		live.mImageCapture.performClick();
		assertEquals(16, files(Constants.CAPTURE_IMAGE_DIR, ".bmp").size());
		// Cancel deletes only the second set. The 8 pictures kept by Save remain.
		live.mpopViewer.findViewById(R.id.preview_capture_cancel).performClick();
		assertFalse(live.mPopupCapture.isShowing());
		assertEquals(8, files(Constants.CAPTURE_IMAGE_DIR, ".bmp").size());
	}

	@Test
	public void withoutTheCapturePowerNoPictureIsTaken() throws Exception {
		signInAndLoad("nocapture");
		LiveViewActivity live = app.liveViewActivity;
		choose(live.mBtnSelect, () -> live.pop, "A-10001");
		waitFor(() -> live.mbPreview);
		int before = files(Constants.CAPTURE_IMAGE_DIR, ".bmp").size();
		live.mImageCapture.performClick();
		idle();
		assertEquals(live.getString(R.string.noPower), ShadowToast.getTextOfLatestToast());
		assertEquals(before, files(Constants.CAPTURE_IMAGE_DIR, ".bmp").size());
	}

	/** Zero crossings in 100 ms of the played sound: twice the tone's frequency over ten. */
	private static int crossings(byte[] pcm) {
		int n = 0;
		// Each step reads two neighbouring little-endian 16-bit samples and counts a crossing when
		// their signs differ. At 8 kHz, 100 ms is 800 samples, so 80 crossings means a 400 Hz tone
		// and 120 means 600 Hz.
		for (int i = 2; i + 1 < pcm.length; i += 2) {
			short a = (short) ((pcm[i - 2] & 0xff) | pcm[i - 1] << 8), b = (short) ((pcm[i] & 0xff) | pcm[i + 1] << 8);
			n += (a < 0) != (b < 0) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void soundMutesUnmutesAndFollowsTheChosenCell() throws Exception {
		List<byte[]> played = new ArrayList<byte[]>();
		// The listener runs on whatever thread writes the audio, so the list is locked and each
		// buffer is copied as it was at the time of the write.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			synchronized (played) {
				played.add(Arrays.copyOf(data, data.length));
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			LiveViewActivity live = play("A-10001", 8);
			waitFor(() -> played.size() > 2);
			// The last buffer must hold channel 0's tone, with a tolerance of 4 crossings.
			assertEquals(80, crossings(played.get(played.size() - 1)), 4);

			live.mImageSound.performClick();
			assertEquals(live.getString(R.string.closesound), info(live));
			// The first pause lets writes already under way before the mute finish. After the list
			// is cleared, 400 ms must pass with no sound at all.
			Thread.sleep(150);
			played.clear();
			Thread.sleep(400);
			assertTrue(played.isEmpty());

			live.mImageSound.performClick();
			assertEquals(live.getString(R.string.opensound), info(live));
			// Tapping cell 2 calls openSound for channel 2, so the tone changes to 120 crossings.
			live.mVideoGroup.GetVideView(2).performClick();
			Thread.sleep(150);
			played.clear();
			waitFor(() -> played.size() > 2);
			assertEquals(120, crossings(played.get(played.size() - 1)), 4);
		} finally {
			// The listener is static, so it is removed even when the test fails, to keep it out of
			// later tests.
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// The arguments are downTime, eventTime, action, x, y and metaState.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}

	@Test
	public void ptzArrowsTurnTheSelectedCameraAndStopLeavesPtzOff() throws Exception {
		LiveViewActivity live = play("A-10001", 8);
		View up = live.findViewById(R.id.ptz_control_up);
		// Cell 1 is selected first because the arrows send their commands to the selected channel.
		live.mVideoGroup.GetVideView(1).performClick();
		live.mImagePtz.performClick();
		assertEquals(live.getString(R.string.openptzinfo), info(live));
		assertEquals(R.drawable.ptz_active, icon(live.mImagePtz));
		assertEquals(View.VISIBLE, up.getVisibility());

		int logged = deviceLog().length();
		touch(up, MotionEvent.ACTION_DOWN);
		touch(up, MotionEvent.ACTION_UP);
		// A press must log PTZ_UP and the release must log PTZ_STOP, both for channel 1.
		assertTrue(deviceLog().substring(logged).matches(
				"(?s).*channel=1 cmd=" + DvrNet.PTZ_UP + "\n.*channel=1 cmd=" + DvrNet.PTZ_STOP + "\n"));

		live.mImagePtz.performClick();
		assertEquals(live.getString(R.string.closeptzinfo), info(live));
		assertEquals(View.GONE, up.getVisibility());

		// PTZ is turned on again and then play is stopped. Stopping must hide the arrows and set
		// the toolbar icon back to ptz_normal.
		live.mImagePtz.performClick();
		live.mImagePlay.performClick();
		waitFor(() -> !live.mbPreview && up.getVisibility() == View.GONE);
		assertEquals(R.drawable.ptz_normal, icon(live.mImagePtz));
	}
}
