/*
 * Lists the capture image folder, sorts the names newest first, and then decodes or deletes files
 * by their index in that sorted list. getCount fills mFileNames and mFileList, so it must run
 * before getAt or deleteImage, and an index stays valid only until the next getCount rescans the
 * folder.
 */
package com.cms.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cms.util.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageUtils {
	private final static String TAG = ImageUtils.class.getSimpleName();
	public String[] mFileNames;
	public List<String> mFileList = new ArrayList<String>();

	public int getCount() {
		int i = 0;
		String path = Constants.CAPTURE_IMAGE_DIR;
		File file = new File(path);
		mFileNames = file.list();// 获得文件夹下的所有文件名
		mFileList.clear();
		if (mFileNames != null) {
			for (i = 0; i < mFileNames.length; i++) {
				mFileList.add(mFileNames[i]);
			}
			// 对文件名进行排序，最近文件显示在最前面
			Collections.sort(mFileList, new FileComparator());
			if (mFileList.size() < 1) {
				return 0;
			}
			return mFileList.size();
		} else {
			return 0;
		}
	}

	public Bitmap getAt(int position) {
		Bitmap bm;
		if (position >= mFileNames.length) {
			bm = null;
		} else {

			String FileFullPath = Constants.CAPTURE_IMAGE_DIR + mFileList.get(position);

			bm = BitmapFactory.decodeFile(FileFullPath);
		}
		return bm;
	}

	public class FileComparator implements Comparator<String> {

		@Override
		public int compare(String strFile1, String strFile2) {
			int lResult = 0;

			// 取文件的时间部分，不包括2位的通道号和扩展名
			String str1 = strFile1.substring(0, strFile1.length() - 6);
			String str2 = strFile2.substring(0, strFile2.length() - 6);
			long i = Long.parseLong(str2) - Long.parseLong(str1);
			if (i > 0) {
				lResult = 1;

			} else if (i == 0) {
				// 如果时间都相同，就比较通道号的大小
				str1 = strFile1.substring(strFile1.length() - 6, strFile1.length() - 4);
				str2 = strFile2.substring(strFile2.length() - 6, strFile2.length() - 4);

				lResult = Integer.parseInt(str2) - Integer.parseInt(str1);
			} else {
				lResult = -1;
			}

			return lResult;
		}

	}

	public void deleteImage(int position) {
		String imageName = mFileList.get(position);
		File file = new File(
				Constants.CAPTURE_IMAGE_DIR + imageName);
		if (file.exists()) {
			file.delete();
		}
	}

}
