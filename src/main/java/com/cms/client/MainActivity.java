/*
 * Main tabbed screen shown after login, hosting five child activities: device list, live view,
 * map, playback and more. onCreate inflates a custom indicator layout for each tab and keeps them
 * in mTabLinearLayout, whose positions match the four parallel resource arrays; tab 1 starts
 * selected. A tab-change listener repaints every indicator so only the current one looks pressed,
 * and the tab bar is hidden in landscape and shown in portrait. The back key asks for confirmation
 * before finishing, and MyApp's config is read in onStart and written in onDestroy.
 */
package com.cms.client;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;

public class MainActivity extends TabActivity {
	public TabHost mTabHost;
	public TabWidget mTabWidget;
	public MyApp mApp;
	/**
	 * Indicator views indexed by tab position 0 to 4, in the order the tabs are added in onCreate.
	 */
	private LinearLayout[] mTabLinearLayout;

	/**
	 * The four arrays below are parallel and indexed by tab position (device, preview, map,
	 * playback, more); adding a tab means extending each of them and mTabLinearLayout.
	 */
	private final int TAB_IMAGE_NORMATL[] = new int[] { R.drawable.device,
			R.drawable.preview, R.drawable.map, R.drawable.playback,
			R.drawable.more, };
	private final int TAB_IMAGE_PRESSED[] = new int[] {
			R.drawable.device_clicked, R.drawable.preview_clicked,
			R.drawable.map_clicked, R.drawable.playback_clicked,
			R.drawable.more_clicked, };
	private final int TAB_IMAGE_ID[] = new int[] {
			R.id.maintoolbar_device_image, R.id.maintoolbar_preview_image,
			R.id.maintoolbar_map_image, R.id.maintoolbar_playback_image,
			R.id.maintoolbar_more_image, };
	private final int TAB_TEXT_ID[] = new int[] {
			R.id.maintoolbar_device_text, R.id.maintoolbar_preview_text,
			R.id.maintoolbar_map_text, R.id.maintoolbar_playback_text,
			R.id.maintoolbar_more_text, };

	private final static String TAG = "MainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainui);

		// Keeps the screen from turning off while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.mTabHost = getTabHost();
		this.mTabWidget = getTabWidget();
		
		this.mApp = (MyApp) getApplication();
		// Registers this instance on the shared application object so other code holding MyApp can
		// reach it.
		this.mApp.mainActivity = this;
		this.mTabLinearLayout = new LinearLayout[5];
		
		mTabLinearLayout[0] = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.devicetab, null);
		this.mTabHost
				.addTab(mTabHost
						.newTabSpec("device")
						.setIndicator(
								mTabLinearLayout[0])
						.setContent(
								new Intent(this,
										DeviceListViewActivity.class)));
		
		mTabLinearLayout[1] = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.previewtab, null);
		this.mTabHost
				.addTab(mTabHost
						.newTabSpec("preview")
						.setIndicator(
								mTabLinearLayout[1])
						.setContent(
								new Intent(this, LiveViewActivity.class)));
		
		mTabLinearLayout[2] = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.maptab, null);
		this.mTabHost
				.addTab(mTabHost
						.newTabSpec("map")
						.setIndicator(
								mTabLinearLayout[2])
						.setContent(
								new Intent(this, VehicleMapActivity.class)));
		
		mTabLinearLayout[3] = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.playbacktab, null);
		this.mTabHost
				.addTab(mTabHost
						.newTabSpec("playback")
						.setIndicator(
								mTabLinearLayout[3])
						.setContent(
								new Intent(this, PlaybackActivity.class)));
		
		mTabLinearLayout[4] = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.moretab, null);
		this.mTabHost
				.addTab(mTabHost
						.newTabSpec("more")
						.setIndicator(
								mTabLinearLayout[4])
						.setContent(
								new Intent(this, MoreActivity.class)));

		// Only the icon and text are set for the starting tab here; the selected background is
		// applied by the listener once the tab changes.
		SetTabWidgetBackground(1, true);
		mTabHost.setCurrentTab(1);
		// Registered after setCurrentTab(1), so that initial switch does not call it.
		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// Loops over every tab: switching to playback (index 3) gives indicator 3 the
				// selected background and the playback_clicked icon, and resets indices 0, 1, 2
				// and 4. The loop relies on the widget having no more children than the five array
				// entries.
				for (int i = 0; i < mTabWidget.getChildCount(); i++) {

					if (mTabHost.getCurrentTab() == i) {
						mTabLinearLayout[i].setBackgroundResource(R.drawable.maintoolbarselected);
						SetTabWidgetBackground(i, true);
					} else {
						mTabLinearLayout[i].setBackgroundResource(R.drawable.maintoolbarbackground);
						SetTabWidgetBackground(i, false);
					}
				}

			}
		});

		// Orientations other than landscape and portrait leave the tab bar visibility unchanged.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			this.mTabWidget.setVisibility(View.GONE);
		}
		else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			this.mTabWidget.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			this.mTabWidget.setVisibility(View.GONE);
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			this.mTabWidget.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sets tab nId's icon to the pressed or normal drawable and its label to the highlight color
	 * or white; nId must be 0 to 4.
	 */
	private void SetTabWidgetBackground(int nId, boolean state) {
		ImageView imageview;
		imageview = (ImageView) findViewById(TAB_IMAGE_ID[nId]);
		imageview.setImageResource(state ? TAB_IMAGE_PRESSED[nId]: TAB_IMAGE_NORMATL[nId]);

		TextView textview;
		textview = (TextView) findViewById(TAB_TEXT_ID[nId]);
		textview.setTextColor(state ? Color.argb(0xc8, 0x29,0x9a, 0xe7): Color.WHITE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.v(TAG, "onKeyDown");
		// Back shows a confirm dialog where Cancel just closes it and Confirm finishes this
		// activity; returning true marks the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(MainActivity.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setMessage(R.string.confirm_exit)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									MainActivity.this.finish();
								}
							}).show();

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		// Intercepts the back key-down before normal key dispatch and shows the same confirm
		// dialog without calling super; all other events go through super.
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			new AlertDialog.Builder(MainActivity.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setMessage(R.string.confirm_exit)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									MainActivity.this.finish();
								}
							}).show();

			return false;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
	}

	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
	}

	protected void onStop() {
		super.onStop();
	}

	protected void onRestart() {
		super.onRestart();
	}

	protected void onStart() {
		// Reloads MyApp's configuration each time the activity becomes visible, before the
		// framework's onStart runs.
		this.mApp.ReadConfig();
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// Saves MyApp's configuration before the activity is torn down, so WriteConfig runs once
		// per destroy.
		this.mApp.WriteConfig();
		super.onDestroy();
	}
}
