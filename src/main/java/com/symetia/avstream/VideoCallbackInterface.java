package com.symetia.avstream;

/**
 * Stand-in for the DVR vendor's decoder SDK (Java side of libffmpeg.so): receives each decoded
 * picture of a channel as RGB565 little-endian pixels, width * height * 2 bytes.
 */
public interface VideoCallbackInterface {
	void fuc(int nChannel, byte[] data, int width, int height);
}
