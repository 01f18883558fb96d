/*
 * Holds one remote file's time, name, size, channel and type, and can log each field under a tag
 * chosen by the caller.
 */
package com.symetia.net;

import android.util.Log;

public class RemoteFileInfo {
	/** 文件时间 */
	public String FileTime;
	/** 文件名字 */
	public String name;
	/** 文件大小 */
	public int nFileSize;
	/** 文件通道 */
	public int nChannel;
	/** 文件类型 */
	public int nType;

	void Print(String TAG) {
		Log.v(TAG, "FileTime =" + FileTime);
		Log.v(TAG, "name =" + name);
		Log.v(TAG, "nFileSize =" + nFileSize);
		Log.v(TAG, "nChannel =" + nChannel);
		Log.v(TAG, "nType =" + nType);
	}
}
