package com.symetia.avstream;

/**
 * Stand-in for the DVR vendor's decoder SDK (Java side of libffmpeg.so): one decoder per channel.
 * Frames come in through InputFrame (from DvrNet's callback) or from a recorded file (PlayFile);
 * the native side decodes them and calls back onVideo and onAudio, from whichever thread fed the
 * frame. Every call without an open handle returns -1 (CloseHandle returns 0).
 */
public class AVStream {
	static {
		System.loadLibrary("ffmpeg");
	}

	private volatile int mHandle = 0;
	private volatile VideoCallbackInterface mVideo;
	private volatile AudioCallbackInterface mAudio;

	public AVStream() {
	}

	/** Opens the native decoder for the channel, or reuses the open one. Returns the handle. */
	public synchronized int GetHandle(int nChannel) {
		int h = nOpen(mHandle, nChannel);
		if (h > 0)
			mHandle = h;
		return h;
	}

	/** Stops file play and recording and frees the native decoder. */
	public synchronized int CloseHandle() {
		int h = mHandle;
		mHandle = 0;
		if (h > 0)
			nClose(h);
		return 0;
	}

	public int StartPlay() {
		int h = mHandle;
		return h > 0 ? nSet(h, 0, true) : -1;
	}

	/** Also ends a file play. */
	public int StopPlay() {
		int h = mHandle;
		return h > 0 ? nSet(h, 0, false) : -1;
	}

	public int SetMute(boolean bMute) {
		int h = mHandle;
		return h > 0 ? nSet(h, 1, bMute) : -1;
	}

	public void SetVideoInterface(VideoCallbackInterface v) {
		mVideo = v;
	}

	public void SetAudioInterface(AudioCallbackInterface a) {
		mAudio = a;
	}

	/** pBuffer is a slot id of the native buffer table, valid only during this call. */
	public int InputFrame(int pBuffer, int nLen, int nFrameType, int nSubType, long ullStamp) {
		int h = mHandle;
		return h > 0 ? nInput(h, pBuffer, nLen, nFrameType, nSubType, ullStamp) : -1;
	}

	/** Records every frame received from now on to path; -1 if it cannot be opened. */
	public int StartRecord(String path) {
		int h = mHandle;
		return h > 0 ? nStartRecord(h, path) : -1;
	}

	public int StopRecord() {
		int h = mHandle;
		return h > 0 ? nStopRecord(h) : -1;
	}

	/** Writes the last decoded picture as a 24-bit BMP; -1 when there is none yet. */
	public int Capture(String path) {
		int h = mHandle;
		return h > 0 ? nCapture(h, path) : -1;
	}

	/** Plays a recorded file back on a native thread until its end, StopPlay or CloseHandle. */
	public int PlayFile(String path) {
		int h = mHandle;
		return h > 0 ? nPlayFile(h, path) : -1;
	}

	private void onVideo(int nChannel, byte[] data, int width, int height) {
		VideoCallbackInterface v = mVideo;
		if (v != null)
			v.fuc(nChannel, data, width, height);
	}

	private void onAudio(int nChannel, byte[] pcm, int len) {
		AudioCallbackInterface a = mAudio;
		if (a != null)
			a.fuc(nChannel, pcm, len);
	}

	private native int nOpen(int h, int nChannel);

	private native int nClose(int h);

	private native int nSet(int h, int what, boolean on);

	private native int nInput(int h, int pBuffer, int nLen, int nFrameType, int nSubType,
			long ullStamp);

	private native int nStartRecord(int h, String path);

	private native int nStopRecord(int h);

	private native int nCapture(int h, String path);

	private native int nPlayFile(int h, String path);
}
