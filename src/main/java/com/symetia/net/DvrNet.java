/*
 * Wraps a native DVR network library. A login call stores a device handle, and the channel methods
 * pass that handle to native calls for live play, stream sound, pan-tilt-zoom and stopping play.
 * Incoming frames are routed by channel number to AVStream objects registered through SetAVStream.
 * Frames for a channel with no registered stream are dropped. A handle of 0 means no session, and
 * CloseDeviceHandle returns the object to that state.
 */
package com.symetia.net;

import android.util.Log;

import com.symetia.avstream.AVStream;

public class DvrNet {
	static {
		System.loadLibrary("ffmpeg");
		System.loadLibrary("RMNetSDK");
	}

	private static final String TAG = "DvrNet";

	private final int FRAMETYPE_NONE = 0;
	private final int FRAMETYPE_I = 1;
	private final int FRAMETYPE_P = 2;
	private final int FRAMETYPE_VIDEO = 3;
	private final int FRAMETYPE_A = 4;

	/**
	 * Command codes for the nCmd argument of PTZControl, passed to the native call unchanged.
	 */
	public static final int PTZ_UP = 8224;
	public static final int PTZ_DOWN = 8225;
	public static final int PTZ_LEFT = 8226;
	public static final int PTZ_RIGHT = 8227;
	public static final int PTZ_STOP = 8235;
	public static final int PTZ_ZOOM_IN = 8212;
	public static final int PTZ_ZOOM_OUT = 8213;

	/**
	 * Indexed directly by channel, so only channels 0 to 15 work; any other index throws
	 * ArrayIndexOutOfBoundsException in SetAVStream or the frame callback.
	 */
	private AVStream av[] = new AVStream[16];
	private int handle = 0;

	private int MyFrameCallbackFunc(int pUserData, int nFrameType,
			int nSubFrameType, int nChannel, int pBuffer, int nLen,
			long ullFrameStamp) {
		// With no stream registered for the channel, the frame is dropped and 0 is returned.
		AVStream stream = av[nChannel];
		if (stream != null) {
			return stream.InputFrame(pBuffer, nLen, nFrameType,
					nSubFrameType, ullFrameStamp);
		}

		return 0;
	}

	private native int login(String ip, int nPort, String username,
			String password);

	private native int Logout(int handle);

	private native int RealPlay(int handle, int nChannel, int nStreamType);

	private native int StopRealPlay(int handle, int nChannel);

	private native int SetStreamSound(int handle, int nChannel, int nStreamType,
			boolean bState);

	private native int PTZControl(int handle, int nChannel, int nCmd);

	private native int CMSLogin(int nDevType, String sDVRIP, int nDVRPort,
			String sUserName, String sPassword, String szTransIP,
			int nTransPort);

	public boolean GetDeviceHandle(String ip, int nPort, String username,
			String password) {
		boolean bRet = true;
		handle = login(ip, nPort, username, password);
		// The native login reports failure with -1; resetting it to 0 makes every wrapper below
		// treat the session as absent.
		if (handle == -1) {
			handle = 0;
			bRet = false;
			Log.v(TAG, "login failed...");
		} else {
			bRet = true;
			Log.v(TAG, "GetDeviceHandle_handle =" + handle);
		}
		return bRet;
	}

	public boolean GetDeviceHandle(int nDevType, String sDVRIP, int nDVRPort,
			String sUserName, String sPassword, String szTransIP,
			int nTransPort) {
		boolean bRet = false;
		handle = CMSLogin(nDevType, sDVRIP, nDVRPort, sUserName, sPassword,
				szTransIP, nTransPort);
		if (handle == -1)
			handle = 0;
		else
			bRet = true;
		return bRet;
	}

	public int CloseDeviceHandle() {
		// Logout runs only while a session is held, so repeated calls do nothing; the result is
		// always 0.
		if (handle != 0) {
			Logout(handle);
			handle = 0;
		}
		return 0;
	}

	public int StartRealAv(int nChannel, int nStreamType) {
		// Without a session the native call is skipped and 0 is returned.
		if (handle == 0)
			return 0;
		return RealPlay(handle, nChannel, nStreamType);
	}

	public int PTZControl(int nChannel, int nCmd) {
		if (handle == 0)
			return 0;
		return PTZControl(handle, nChannel, nCmd);
	}

	public int SetStreamSound(int nChannel, int nStreamType, boolean bState) {
		if (handle == 0)
			return 0;
		return SetStreamSound(handle, nChannel, nStreamType, bState);
	}

	public int StopRealAv(int nChannel) {
		if (handle == 0)
			return 0;
		return StopRealPlay(handle, nChannel);
	}

	public void SetAVStream(int nChannel, AVStream avStream) {
		av[nChannel] = avStream;
	}
}
