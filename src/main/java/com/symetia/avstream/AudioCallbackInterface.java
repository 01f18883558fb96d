package com.symetia.avstream;

/**
 * Stand-in for the DVR vendor's decoder SDK (Java side of libffmpeg.so): receives a channel's
 * decoded audio as 8 kHz 16-bit mono little-endian PCM, len bytes.
 */
public interface AudioCallbackInterface {
	void fuc(int nChannel, byte[] pcm, int len);
}
