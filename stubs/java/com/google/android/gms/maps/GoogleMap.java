// Stand-in for Google Maps for Android (Google Play services), a renderer that is not rebuilt
// here: a plain map that keeps markers and camera, with only the members the app calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Markers and camera of one map, drawn by getView(): a light background without tiles, each
 * marker's icon with its bottom centre at a linear projection of its position (the camera target
 * at the centre of the view, 256 * 2^zoom dp for 360 degrees). Tapping the map opens the info
 * window of the marker nearest the tap. UI thread only.
 */
public final class GoogleMap {
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final MapSurface mView;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 0);
	private InfoWindowAdapter mAdapter;
	private Marker mWindowMarker;
	private View mWindow;

	GoogleMap(Context context) {
		mView = new MapSurface(context);
	}

	/** Removes every marker and the info window. */
	public void clear() {
		showInfoWindow(null);
		mMarkers.clear();
		mView.invalidate();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		mMarkers.add(marker);
		mView.invalidate();
		return marker;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mAdapter = adapter;
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update.getCameraPosition();
		mView.requestLayout();
		mView.invalidate();
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	/** The markers on the map, oldest first (a copy). */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	/** The map's view, as the fragment shows it. */
	public View getView() {
		return mView;
	}

	/** The marker whose info window is open, or null. */
	public Marker getInfoWindowMarker() {
		return mWindowMarker;
	}

	/** The info window shown in the map's view, or null. */
	public View getInfoWindow() {
		return mWindow;
	}

	/**
	 * Closes the open info window, then opens the marker's (null only closes): the adapter's
	 * getInfoWindow, or else its getInfoContents in a white frame; nothing opens when both give
	 * null, there is no adapter or the marker is not on this map.
	 */
	public void showInfoWindow(Marker marker) {
		if (null != mWindow)
			mView.removeView(mWindow);
		mWindow = null;
		mWindowMarker = null;
		if (null != marker && null != mAdapter && mMarkers.contains(marker)) {
			View window = mAdapter.getInfoWindow(marker);
			if (null == window) {
				View contents = mAdapter.getInfoContents(marker);
				if (null != contents) {
					int dp = Math.round(mView.getResources().getDisplayMetrics().density);
					GradientDrawable frame = new GradientDrawable();
					frame.setColor(Color.WHITE);
					frame.setStroke(dp, Color.GRAY);
					FrameLayout layout = new FrameLayout(mView.getContext());
					layout.setBackground(frame);
					layout.setPadding(8 * dp, 8 * dp, 8 * dp, 8 * dp);
					add(layout, contents);
					window = layout;
				}
			}
			if (null != window) {
				add(mView, window);
				mWindow = window;
				mWindowMarker = marker;
			}
		}
		mView.requestLayout();
		mView.invalidate();
	}

	private static void add(ViewGroup parent, View child) {
		if (child.getParent() instanceof ViewGroup)
			((ViewGroup) child.getParent()).removeView(child);
		parent.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private class MapSurface extends FrameLayout {
		private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private float mTapX = -1;
		private float mTapY = -1;

		MapSurface(Context context) {
			super(context);
			setWillNotDraw(false);
			setBackgroundColor(0xFFEDEAE2);
			mDotPaint.setColor(Color.RED);
			setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// a click without a touch (performClick) counts as a tap at the centre
					float x = mTapX < 0 ? getWidth() / 2f : mTapX;
					float y = mTapY < 0 ? getHeight() / 2f : mTapY;
					mTapX = mTapY = -1;
					Marker nearest = null;
					float best = Float.MAX_VALUE;
					for (Marker m : mMarkers) {
						Rect r = bounds(m);
						float dx = r.exactCenterX() - x, dy = r.exactCenterY() - y;
						if (dx * dx + dy * dy < best) {
							best = dx * dx + dy * dy;
							nearest = m;
						}
					}
					if (null != nearest)
						showInfoWindow(nearest);
				}
			});
		}

		/** The marker's icon on the view: bottom centre at its projected position. */
		private Rect bounds(Marker m) {
			float density = getResources().getDisplayMetrics().density;
			float scale = 256f * (float) Math.pow(2, mCamera.zoom) / 360f * density;
			LatLng p = m.getPosition();
			int x = Math.round(getWidth() / 2f
					+ (float) (p.longitude - mCamera.target.longitude) * scale);
			int y = Math.round(getHeight() / 2f
					- (float) (p.latitude - mCamera.target.latitude) * scale);
			Bitmap b = null == m.getIcon() ? null : m.getIcon().getBitmap();
			int w = null == b ? Math.round(16 * density) : b.getWidth();
			int h = null == b ? w : b.getHeight();
			return new Rect(x - w / 2, y - h, x - w / 2 + w, y);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mTapX = event.getX();
				mTapY = event.getY();
			}
			return super.onTouchEvent(event);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			// the info window stands above its marker's icon, centred on it
			if (null != mWindow) {
				Rect r = bounds(mWindowMarker);
				int w = mWindow.getMeasuredWidth(), h = mWindow.getMeasuredHeight();
				mWindow.layout(r.centerX() - w / 2, r.top - h, r.centerX() - w / 2 + w, r.top);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			for (Marker m : mMarkers) {
				Rect r = bounds(m);
				Bitmap b = null == m.getIcon() ? null : m.getIcon().getBitmap();
				if (null != b)
					canvas.drawBitmap(b, null, r, null);
				else
					canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), r.width() / 2f, mDotPaint);
			}
		}
	}
}
