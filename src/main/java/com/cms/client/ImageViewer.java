/*
 * Shows the captured images as a gallery strip with a larger switcher view. Tapping a thumbnail
 * decodes that file again and fades it into the switcher, and each thumbnail carries a delete
 * button that edit shows or hides. The adapter asks ImageUtils for its count on every refresh,
 * which rescans the folder, so after a delete or Reflash a notifyDataSetChanged is enough to
 * update the strip. Positions are indices into the sorted list from the latest scan.
 */
package com.cms.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

public class ImageViewer extends LinearLayout {
	private final static String TAG = ImageView.class.getSimpleName();
	public Context mContext;
	public View mImageViewer;
	public ImageSwitcher mImageSwitcher;
	public ImageUtils mImageUtils;
	public Gallery mGallery;
	private ImageAdapter mCaptureImageAdapter;
	private boolean mCaptureImageDeleteBtnState;

	/**
	 * This constructor neither inflates the layout nor calls FindViews, so the switcher, gallery
	 * and adapter stay null until FindViews runs, and edit or Reflash before then would throw.
	 */
	public ImageViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mImageUtils = new ImageUtils();

	}

	public ImageViewer(Context context) {
		super(context);
		mContext = context;
		mImageUtils = new ImageUtils();
		// Adds the viewer's layout inside this one first, so that FindViews finds its children.
		inflate(context, R.layout.imageviewer, this);
		FindViews();
	}

	public void FindViews() {
		mImageSwitcher = (ImageSwitcher) findViewById(R.id.imageviewer_switcher);
		mGallery = (Gallery) findViewById(R.id.imageviewer_gallery);
		// The factory gives the switcher full-size views that stretch each image to fill them.
		mImageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				ImageView i = new ImageView(mContext);
				i.setBackgroundColor(0x00000000);
				i.setScaleType(ImageView.ScaleType.FIT_XY);
				i.setLayoutParams(new ImageSwitcher.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				return i;
			}
		});
		mImageSwitcher.setInAnimation(AnimationUtils.loadAnimation(
				getContext(), android.R.anim.fade_in));
		mImageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(
				getContext(), android.R.anim.fade_out));
		mCaptureImageAdapter = new ImageAdapter(getContext());
		mGallery.setAdapter(mCaptureImageAdapter);
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Decodes the file again on every tap instead of reusing the thumbnail bitmap.
				mImageSwitcher.setImageDrawable(new BitmapDrawable(mImageUtils
						.getAt(position)));

			}

		});

	}

	public class ImageAdapter extends BaseAdapter

	{
		public Context mContext;

		public ImageAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mImageUtils.getCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Decodes the full file for this position each time; when the bitmap is null the
			// delete button keeps whatever visibility it had.
			Bitmap bm = mImageUtils.getAt(position);
			if (convertView == null) {
				convertView = RelativeLayout.inflate(getContext(),
						R.layout.playback_image, null);
				ImageView imageView = (ImageView) convertView
						.findViewById(R.id.capture_image);
				imageView.setImageBitmap(bm);
				imageView.setAdjustViewBounds(true);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				Button button = (Button) convertView
						.findViewById(R.id.captureImageDelete_btn);
				// Deletes by this position, and the refresh then rescans the folder so later items
				// move down one index. The large view is cleared because it may be showing the
				// deleted image.
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mImageUtils.deleteImage(position);
						mCaptureImageAdapter.notifyDataSetChanged();
						mImageSwitcher.setImageDrawable(null);
					}
				});
				if (bm != null) {
					if (mCaptureImageDeleteBtnState) {
						button.setVisibility(View.VISIBLE);
					} else {
						button.setVisibility(View.GONE);
					}
				}
			} else {
				// A recycled view gets its image and listener bound again, so the button acts on
				// the new position and not the one the view was first made for.
				ImageView imageView = (ImageView) convertView
						.findViewById(R.id.capture_image);
				imageView.setImageBitmap(bm);
				Button button = (Button) convertView
						.findViewById(R.id.captureImageDelete_btn);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mImageUtils.deleteImage(position);
						mCaptureImageAdapter.notifyDataSetChanged();
						mImageSwitcher.setImageDrawable(null);
					}
				});
				if (bm != null) {
					if (mCaptureImageDeleteBtnState) {
						button.setVisibility(View.VISIBLE);
					} else {
						button.setVisibility(View.GONE);
					}
				}
			}
			return convertView;
		}
	}

	/**
	 * Only stores the flag; getView applies it as views are rebuilt after the notify.
	 */
	public void edit(boolean state) {
		mCaptureImageDeleteBtnState = state;
		mCaptureImageAdapter.notifyDataSetChanged();
	}

	public void Reflash() {
		// A fresh ImageUtils starts with empty lists; the notify makes the gallery call getCount,
		// which fills them again.
		mImageUtils = new ImageUtils();
		BaseAdapter a = (BaseAdapter) mGallery.getAdapter();
		a.notifyDataSetChanged();
	}

}
