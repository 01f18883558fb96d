package com.cms.client;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;

import com.cms.util.Constants;

import java.io.File;

/**
 * The application: holds the sign-in, the web service session and the screens that call each
 * other, and keeps the remembered sign-in and the stream type in shared preferences.
 */
public class MyApp extends Application {
	public String mServer;
	public String mUsername;
	public String mPassword;
	public boolean mbRemember;
	public webService mWebService;
	public MainActivity mainActivity;
	public DeviceListViewActivity deviceActivity;
	public LiveViewActivity liveViewActivity;
	public int mStreamType = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		new File(Constants.RECORD_FILE_DIR).mkdirs();
		new File(Constants.CAPTURE_IMAGE_DIR).mkdirs();
	}

	/**
	 * Loads the saved sign-in into mServer, mUsername, mPassword and mbRemember; false when none
	 * was saved.
	 */
	public boolean readuser() {
		SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
		if (!sp.contains("server"))
			return false;
		mServer = sp.getString("server", "");
		mUsername = sp.getString("username", "");
		mPassword = sp.getString("password", "");
		mbRemember = sp.getBoolean("remember", false);
		return true;
	}

	public void writeuser(boolean remember, String server, String username, String password) {
		getSharedPreferences("user", MODE_PRIVATE).edit()
				.putBoolean("remember", remember).putString("server", server)
				.putString("username", username).putString("password", password)
				.commit();
	}

	/** The version name from the package. */
	public String getAppInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}

	public void ReadConfig() {
		mStreamType = getSharedPreferences("config", MODE_PRIVATE).getInt("streamtype", 0);
	}

	public void WriteConfig() {
		getSharedPreferences("config", MODE_PRIVATE).edit().putInt("streamtype", mStreamType).commit();
	}
}
