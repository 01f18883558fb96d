package com.cms.client;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.symetia.net.DvrNet;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid of video cells on the preview page. Cell i shows channel i; the grid is 2x2, 3x3 or
 * 4x4. Tapping a cell selects it and moves the sound to its channel. In PTZ mode the four arrows
 * over the grid turn the selected channel's camera.
 */
public class VideoGroup extends RelativeLayout {
	private static final int[] PTZ_IDS = { R.id.ptz_control_up, R.id.ptz_control_down,
			R.id.ptz_control_left, R.id.ptz_control_right };
	private static final int[] PTZ_CMDS = { DvrNet.PTZ_UP, DvrNet.PTZ_DOWN, DvrNet.PTZ_LEFT,
			DvrNet.PTZ_RIGHT };

	private final VideoView[] mViews = new VideoView[LiveViewActivity.CHANNEL_NUMBER];
	private LinearLayout mGrid;
	private int mMode;
	private int mSelected = 0;
	private LiveViewActivity mActivity;
	private boolean mbPtz = false;
	private DvrNet mDvrNet;

	public VideoGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void SetActivity(LiveViewActivity activity) {
		mActivity = activity;
	}

	/** Creates the cells, puts the grid under the arrows and wires the arrows. */
	public void LoadViews() {
		mGrid = new LinearLayout(getContext());
		mGrid.setOrientation(LinearLayout.VERTICAL);
		addView(mGrid, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		for (int i = 0; i < mViews.length; i++) {
			final int channel = i;
			mViews[i] = new VideoView(getContext());
			mViews[i].setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Select(channel);
				}
			});
		}
		for (int i = 0; i < PTZ_IDS.length; i++) {
			final int cmd = PTZ_CMDS[i];
			findViewById(PTZ_IDS[i]).setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mDvrNet.PTZControl(mSelected, cmd);
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						mDvrNet.PTZControl(mSelected, DvrNet.PTZ_STOP);
					}
					return false;
				}
			});
		}
	}

	/** Lays out nMode (4, 9 or 16) cells showing channels 0 to nMode - 1. */
	public void SetInitMode(int nMode) {
		mMode = nMode;
		int side = (int) Math.sqrt(nMode);
		for (int i = 0; i < mGrid.getChildCount(); i++) {
			((LinearLayout) mGrid.getChildAt(i)).removeAllViews();
		}
		mGrid.removeAllViews();
		for (int r = 0; r < side; r++) {
			LinearLayout row = new LinearLayout(getContext());
			for (int c = 0; c < side; c++) {
				row.addView(mViews[r * side + c], new LinearLayout.LayoutParams(0,
						LayoutParams.MATCH_PARENT, 1));
			}
			mGrid.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		}
		if (mSelected >= nMode) {
			mViews[mSelected].setSelected(false);
			mSelected = 0;
		}
		mViews[mSelected].setSelected(true);
	}

	/** The cell of that channel, or null when the grid has none. */
	public VideoView GetVideView(int nChannel) {
		return nChannel >= 0 && nChannel < mMode ? mViews[nChannel] : null;
	}

	/** The channels that the grid shows. */
	public List<Integer> GetChannelList() {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < mMode; i++) {
			list.add(i);
		}
		return list;
	}

	/** Blanks every cell; any thread. */
	public void ClearViews() {
		for (VideoView v : mViews) {
			v.Clear();
		}
	}

	private void Select(int nChannel) {
		mViews[mSelected].setSelected(false);
		mSelected = nChannel;
		mViews[mSelected].setSelected(true);
		mActivity.openSound(nChannel);
	}

	/**
	 * Turns PTZ mode on or off for the selected channel, with nValue the speed the caller asks for
	 * (the device's PTZ command takes none). Returns whether the mode changed; it cannot turn on
	 * without a device.
	 */
	public boolean SetPtzMode(boolean bOn, int nValue, DvrNet dvrNet) {
		if (bOn == mbPtz || dvrNet == null) {
			return false;
		}
		mDvrNet = dvrNet;
		SetPtzControlState(bOn ? VISIBLE : GONE);
		return true;
	}

	/** Shows (PTZ on) or hides (PTZ off) the arrows, and the toolbar icon with them. */
	public void SetPtzControlState(int visibility) {
		mbPtz = visibility == VISIBLE;
		for (int id : PTZ_IDS) {
			findViewById(id).setVisibility(visibility);
		}
		mActivity.SetPtzState(mbPtz);
	}
}
