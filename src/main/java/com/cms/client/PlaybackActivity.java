/*
 * Runs a playback screen inside one activity by swapping its content view among three views
 * inflated once in onCreate: a two-row menu list, a local record file picker and an image viewer.
 * Tapping menu row 0 shows the file picker and row 1 shows the image viewer. One shared click
 * listener handles the title buttons on both sub-views, either going back to the menu or toggling
 * the image viewer's edit mode. Choosing a file starts LocalPlaybackActivity with the file's path.
 * onResume calls Reflash on the image viewer and Update on the file list every time the activity
 * comes back.
 */
package com.cms.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaybackActivity extends Activity {
	public static final String TAG = "PlaybackActivity";

	public View mPlaybackView;
	public View mLocalFileSelect;
	public MyApp mApp;
	/**
	 * Menu rows, each a map with keys "image" (a drawable id boxed as Integer), "title" and
	 * "content"; the row order must match the position cases in the menu click handler.
	 */
	public List<Map<String, Object>> mData;
	public ListView mPlaybackList;
	public ImageViewer mImageViewer;
	public LocalRecordFileList mLocalFileList;
	public View.OnClickListener mOnClickListener;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (MyApp) this.getApplication();

		// Each view is inflated with no parent and kept in a field, so switching with
		// setContentView reuses the same instances and their state survives the switch.
		mPlaybackView = LayoutInflater.from(this).inflate(R.layout.playbackpage, null);
		mImageViewer = (ImageViewer)LayoutInflater.from(this).inflate(R.layout.imageviewer, null);
		mLocalFileSelect = LayoutInflater.from(this).inflate(R.layout.localfileselect, null);

		this.setContentView(mPlaybackView);
		mImageViewer.FindViews();

		// Must be filled before the adapter is attached, because PlaybackAdapter.getCount reads
		// mData.size().
		mData = getData();
		mLocalFileList = (LocalRecordFileList) mLocalFileSelect.findViewById(R.id.localrecordfilelist);

		mPlaybackList = (ListView) mPlaybackView.findViewById(R.id.playback_listview);
		mPlaybackList.setAdapter(new PlaybackAdapter(this));

		mPlaybackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.v(TAG, "onItemSelected__position =" + position);

				// Positions follow getData order, so 0 is the local playback row and 1 is the
				// image row; any other position does nothing.
				switch (position) {
					case 0: {
						mLocalFileSelect.setVisibility(View.VISIBLE);
						PlaybackActivity.this.setContentView(mLocalFileSelect);
						mLocalFileList.requestFocusFromTouch();
						break;
					}
						
					case 1: {
						PlaybackActivity.this.setContentView(mImageViewer);
						break;
					}

					default:
						break;
				}

			}
		});

		// Dispatches on the clicked view's id, so one instance can serve buttons from both
		// sub-views.
		mOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.localfile_title_playback:
					case R.id.imageviewer_title_playback:
					case R.id.local_playback_title_cancel: {
						// Restores the menu view and puts focus back on its list, so touch
						// navigation resumes there.
						PlaybackActivity.this.setContentView(mPlaybackView);
						mPlaybackList.requestFocusFromTouch();
						break;
					}
					case R.id.imageviewer_title_button_edit: {
						// The edit and cancel buttons swap visibility, so only one of them shows
						// at a time, and each passes the matching flag to ImageViewer.edit.
						mImageViewer.findViewById(R.id.imageviewer_title_button_canel).setVisibility(View.VISIBLE);
						mImageViewer.findViewById(R.id.imageviewer_title_button_edit).setVisibility(View.GONE);
						mImageViewer.edit(true);
						break;
					}
					case R.id.imageviewer_title_button_canel: {
						mImageViewer.findViewById(R.id.imageviewer_title_button_edit).setVisibility(View.VISIBLE);
						mImageViewer.findViewById(R.id.imageviewer_title_button_canel).setVisibility(View.GONE);
						mImageViewer.edit(false);
						break;
					}
					default:
						break;
				}
			}
		};

		mImageViewer.findViewById(R.id.imageviewer_title_button_edit).setOnClickListener(mOnClickListener);
		mImageViewer.findViewById(R.id.imageviewer_title_button_canel).setOnClickListener(mOnClickListener);
		mImageViewer.findViewById(R.id.imageviewer_title_playback).setOnClickListener(mOnClickListener);
		mLocalFileSelect.findViewById(R.id.localfile_title_playback).setOnClickListener(mOnClickListener);

		mLocalFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Log.v(TAG, "view.getTag() =" + view.getTag());
				// Relies on each row of the file list carrying a LocalRecordFileList.ViewHolder as
				// its tag; the holder's path becomes the "path" extra for the next activity.
				LocalRecordFileList.ViewHolder holder = (LocalRecordFileList.ViewHolder) view.getTag();
				String FileName = holder.path;
				
				Intent intent = new Intent(PlaybackActivity.this, LocalPlaybackActivity.class);
				Bundle bd = new Bundle();
				bd.putString("path", FileName);
				intent.putExtras(bd);
				PlaybackActivity.this.startActivity(intent);
			}
		});

	}

	/**
	 * Builds the two menu rows in a fixed order, with the text read from string resources.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("image", R.drawable.playback_local);
		map.put("title", this.getString(R.string.local_playback));
		map.put("content", this.getString(R.string.local_playback_content));
		data.add(map);

		map = new HashMap<String, Object>();
		map.put("image", R.drawable.playback_image);
		map.put("title", this.getString(R.string.image_playback));
		map.put("content", this.getString(R.string.image_playback_content));
		data.add(map);

		return data;
	}

	/**
	 * getItem returns null and getItemId returns 0, so callers should identify rows only by their
	 * position.
	 */
	public class PlaybackAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public PlaybackAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder videoHolder = null;

			// A new row inflates the layout and stores its child views in a tag; a recycled row
			// reads them back, which avoids repeated findViewById lookups.
			if (convertView == null) {
				videoHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.playback_item, null);
				videoHolder.img = (ImageView) convertView.findViewById(R.id.playback_item_image);
				videoHolder.title = (TextView) convertView.findViewById(R.id.playback_item_title);
				videoHolder.ccontent = (TextView) convertView.findViewById(R.id.playback_item_content);

				convertView.setTag(videoHolder);
			} else {
				videoHolder = (ViewHolder) convertView.getTag();

			}

			// The cast to Integer matches how getData stored the drawable id through autoboxing.
			videoHolder.img.setBackgroundResource((Integer) mData.get(position).get("image"));
			videoHolder.title.setText((String) mData.get(position).get("title"));
			videoHolder.ccontent.setText((String) mData.get(position).get("content"));

			return convertView;

		}

	}

	public class ViewHolder {
		public ImageView img;
		public TextView title;
		public TextView ccontent;
	}

	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
	}

	
	@Override
	protected void onResume(){
		Log.v(TAG, "onResume");
		// Runs on every resume, including the return from LocalPlaybackActivity, so both sub-views
		// update before they are shown again.
		mImageViewer.Reflash();
		mLocalFileList.Update();
		super.onResume();
	}

	protected void onStop() {
		Log.v(TAG, "onStop");
		super.onStop();
	}

	protected void onRestart() {
		Log.v(TAG, "onRestart");
		super.onRestart();
	}

	protected void onStart() {
		Log.v(TAG, "onStart");
		super.onStart();
	}


	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
	}

}
