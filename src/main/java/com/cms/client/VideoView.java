package com.cms.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * One video cell: shows the last picture written in, scaled to the cell, with a frame when the
 * cell is selected. WriteIn and Clear may be called from any thread.
 */
public class VideoView extends View {
	private Bitmap mBitmap;
	private int[] mPixels;
	private final Paint mFramePaint = new Paint();

	public VideoView(Context context) {
		this(context, null);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setStrokeWidth(4);
		mFramePaint.setColor(Color.YELLOW);
	}

	/** Takes a picture of RGB565 pixels, two little-endian bytes each. */
	public void WriteIn(byte[] data, int width, int height) {
		synchronized (this) {
			if (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
				mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				mPixels = new int[width * height];
			}
			for (int i = 0; i < mPixels.length; i++) {
				int p = (data[2 * i] & 0xff) | (data[2 * i + 1] & 0xff) << 8;
				int r = p >> 11 & 0x1f, g = p >> 5 & 0x3f, b = p & 0x1f;
				mPixels[i] = Color.rgb(r << 3 | r >> 2, g << 2 | g >> 4, b << 3 | b >> 2);
			}
			mBitmap.setPixels(mPixels, 0, width, 0, 0, width, height);
		}
		postInvalidate();
	}

	/** Blanks the cell. */
	public void Clear() {
		synchronized (this) {
			mBitmap = null;
		}
		postInvalidate();
	}

	/** The picture shown, or null when the cell is blank. */
	public synchronized Bitmap getBitmap() {
		return mBitmap;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
		}
		if (isSelected()) {
			canvas.drawRect(2, 2, getWidth() - 2, getHeight() - 2, mFramePaint);
		}
	}
}
