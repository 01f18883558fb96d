/*
 * Plays one recorded file. onCreate starts the audio player, opens a decoder handle for channel 0
 * and sets this activity as the video sink and the AuTrack as the audio sink. It then calls
 * PlayFile, which decodes on a native thread and sends each picture through fuc into the
 * VideoView. onDestroy closes the handle, which also ends the file play, and only then stops and
 * flushes the audio player.
 */
package com.cms.client;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.symetia.avstream.AVStream;
import com.symetia.avstream.VideoCallbackInterface;

import java.io.File;

/** Plays one recorded file, given by the extra "path", until it ends or the user goes back. */
public class LocalPlaybackActivity extends Activity implements VideoCallbackInterface {
	private final AVStream mAVStream = new AVStream();
	private final AuTrack mAudioTrack = new AuTrack();
	private VideoView mVideoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.localplayback);
		// The intent must carry a "path" extra, because getExtras() returns null when there are no
		// extras. The title shows only the last part of the path.
		String path = getIntent().getExtras().getString("path");
		((TextView) findViewById(R.id.local_playback_title_text)).setText(new File(path).getName());
		mVideoView = (VideoView) findViewById(R.id.local_playback_videogroup);
		findViewById(R.id.local_playback_title_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// The player has to be playing before audio arrives, because AuTrack.fuc drops PCM unless
		// the play state is PLAYING. AuTrack passes on only its own channel, which starts at 0,
		// the same channel the handle is opened for.
		mAudioTrack.mPlayer.play();
		mAVStream.GetHandle(0);
		// Both sinks are set before PlayFile, because AVStream drops frames while a sink is null.
		mAVStream.SetVideoInterface(this);
		mAVStream.SetAudioInterface(mAudioTrack);
		mAVStream.PlayFile(path);
	}

	@Override
	public void fuc(int nChannel, byte[] data, int width, int height) {
		// This runs on the native play thread. WriteIn locks the view and posts the redraw, so the
		// frame does not have to be moved to the UI thread here.
		mVideoView.WriteIn(data, width, height);
	}

	@Override
	protected void onDestroy() {
		mAVStream.CloseHandle();
		mAudioTrack.mPlayer.Stop();
		super.onDestroy();
	}
}
