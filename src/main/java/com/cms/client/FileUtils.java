/*
 * Reads the names in Constants.RECORD_FILE_DIR into mFileNames at construction and on Refresh.
 * Callers use getCount, getAt to turn an index into a map of name, readable info and full path,
 * and Delete to remove a file. Indexes are positions in the current array, so they shift after
 * Delete or Refresh.
 */
package com.cms.client;

import android.content.Context;
import android.util.Log;

import com.cms.util.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileUtils {
	
	public static final String TAG = "FileUtils";
	public Context mContext;
	public String[] mFileNames;
	
	public FileUtils(Context context) {
		mContext = context;
		File file = new File(Constants.RECORD_FILE_DIR);
		// File.list returns null when the path is not a readable directory. getCount then reports
		// 0, but Delete and getAt index the array directly.
		mFileNames = file.list();
	}
	
	public void Delete(int nIndex) {
		Log.v(TAG, "delete before mFileNames.length =" + mFileNames.length);
		// The name is appended to RECORD_FILE_DIR with no separator added, and the array shrinks
		// only if the file was really deleted.
		File file = new File(Constants.RECORD_FILE_DIR + mFileNames[nIndex]);
	    if (file.delete()) {
	    	mFileNames = RemoveStringFromArray(mFileNames, mFileNames[nIndex]);
	    }
	    
	    Log.v(TAG, "delete end mFileNames.length =" + mFileNames.length);
	}
	
	/**
	 * Returns a new array without the first entry equal to removenum and leaves the input
	 * untouched; for example, {"a","b","a"} minus "a" gives {"b","a"}.
	 */
	public String[] RemoveStringFromArray(String[] id, String removenum) {
		Log.v(TAG, "removenum=" + removenum);
		List<String>lists=Arrays.asList(id);
		List<String>arrayList=new ArrayList<String>(lists);
		if (arrayList.contains(removenum))
		{
			Log.v(TAG, "REMOVE BEFORE arrayList = " + arrayList.size());
			arrayList.remove(removenum);
			Log.v(TAG, "REMOVE END arrayList = " + arrayList.size());
		}

		Object[] objArray = arrayList.toArray();
		String[] strArray = new String[arrayList.size()];
		
		System.arraycopy(objArray, 0, strArray, 0, objArray.length);

		return strArray;
	}
	
	public void Refresh() {
		mFileNames = null;
		File file = new File(Constants.RECORD_FILE_DIR);
		mFileNames = file.list();
	}

	public int getCount() {
		if(mFileNames == null) 
			return 0;
		else
			return mFileNames.length;
	}
	
	public Map<String, Object> getAt(int i) {
		Map<String, Object> map = null;
		if(i >= mFileNames.length) {
			return map;
		}
		
		map = new HashMap<String, Object>();
		
		String FileName = mFileNames[i];
		// The name must be at least 16 characters or substring throws. Characters 0–3, 4–5 and 6–7
		// are joined by dashes, 8–9, 10–11 and 12–13 by colons, and 14–15 follow the channel
		// label.
		String info = String.format("%s:%s-%s-%s %s:%s:%s %s:%s", 
				mContext.getResources().getString(R.string.time),
				FileName.substring(0, 4),FileName.substring(4, 6),
				FileName.substring(6, 8),FileName.substring(8, 10),
				FileName.substring(10, 12),FileName.substring(12, 14),
				mContext.getResources().getString(R.string.channel),FileName.substring(14, 16));
		String path = Constants.RECORD_FILE_DIR + FileName;
		
		map.put("filename", FileName);
		map.put("info", info);
		map.put("path", path);
		
		return map;
	}
}
