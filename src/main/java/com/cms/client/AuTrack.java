package com.cms.client;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.symetia.avstream.AudioCallbackInterface;

/**
 * Plays the live audio of one channel (8 kHz, 16-bit mono PCM) unless muted.
 */
public class AuTrack implements AudioCallbackInterface {
	public Player mPlayer = new Player();
	private boolean mbMute = false;
	private int mChannel = 0;

	public static class Player extends AudioTrack {
		public Player() {
			super(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, 16000, AudioTrack.MODE_STREAM);
		}

		public void Stop() {
			stop();
			flush();
		}
	}

	public void SetMute(boolean bMute) {
		mbMute = bMute;
	}

	/** Plays the audio of that channel from now on. */
	public void SwitchChannels(int nChannel) {
		mChannel = nChannel;
	}

	@Override
	public void fuc(int nChannel, byte[] pcm, int len) {
		if (!mbMute && nChannel == mChannel
				&& mPlayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			mPlayer.write(pcm, 0, len);
		}
	}
}
