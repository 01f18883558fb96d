package com.cms.util;

import android.os.Environment;

import java.io.File;

/** Where the app keeps its recordings and captured images; each path ends in a separator. */
public class Constants {
	private static final String ROOT_DIR = Environment.getExternalStorageDirectory().getPath()
			+ File.separator + "CMSClient" + File.separator;
	public static final String RECORD_FILE_DIR = ROOT_DIR + "record" + File.separator;
	public static final String CAPTURE_IMAGE_DIR = ROOT_DIR + "capture" + File.separator;
}
