/*
 * Plain holder pairing a channel number with an image file's path.
 */
package com.symetia.net;

public class BitmapFileInfo {
	/** 图片所属的通道号 */
	public int nChannel;
	/** 图片文件存放路径 */
	public String FilePath;
}
