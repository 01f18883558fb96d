/*
 * A ListView that builds its own adapter over a FileUtils made from its context. Row count and
 * each row's "filename", "info" and "path" entries come from FileUtils. A row's delete button
 * deletes through FileUtils and then notifies the adapter. Update refreshes FileUtils and then
 * notifies the adapter, so the list shows the folder as it is now.
 */
package com.cms.client;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

/**
 * The recorded files in RECORD_FILE_DIR, one row each with its name, time and channel, and a
 * delete button. Each row is tagged with its ViewHolder.
 */
public class LocalRecordFileList extends ListView {
	private final FileUtils mFileUtils;
	private final BaseAdapter mAdapter = new BaseAdapter() {
		public int getCount() {
			return mFileUtils.getCount();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row already carries its ViewHolder in its tag, so each row view is
			// inflated and searched for its children only once.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.localplaybacklistitem, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.localplaybackitem_text);
				holder.info = (TextView) convertView.findViewById(R.id.localplaybackitem_info);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> file = mFileUtils.getAt(position);
			holder.text.setText((String) file.get("filename"));
			holder.info.setText((String) file.get("info"));
			holder.path = (String) file.get("path");
			// The listener is set again on every bind because a recycled row view now stands for a
			// different position. A listener left from an earlier bind would delete the wrong
			// file.
			convertView.findViewById(R.id.localplaybackitem_delete).setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							mFileUtils.Delete(position);
							notifyDataSetChanged();
						}
					});
			return convertView;
		}
	};

	public LocalRecordFileList(Context context, AttributeSet attrs) {
		super(context, attrs);
		// FileUtils is made before setAdapter, because the adapter's getCount reads mFileUtils.
		mFileUtils = new FileUtils(context);
		setAdapter(mAdapter);
	}

	/** Reads the folder again. */
	public void Update() {
		mFileUtils.Refresh();
		mAdapter.notifyDataSetChanged();
	}

	public class ViewHolder {
		public TextView text;
		public TextView info;
		public String path;
	}
}
