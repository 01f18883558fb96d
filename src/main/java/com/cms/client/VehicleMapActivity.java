/*
 * Shows one chosen vehicle on a Google map as a rotated arrow marker and keeps it current. The
 * select button opens a popup list of vehicles from VehicleDatabase, filtered live by a search
 * box. Picking a row looks up the terminal id, fetches a GPS fix through mApp.mWebService, places
 * the marker with addMark and starts a 10 second TimerTask that feeds refreshMark on the main
 * thread through a Handler. The refresh button does one such fetch on demand. mGpsData holds the
 * latest fix, which the info window adapter reads, and onDestroy cancels the shared Timer.
 */
package com.cms.client;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cms.db.VehicleDatabase;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VehicleMapActivity extends FragmentActivity {
	private final static String TAG = "VehicleMapActivity";
	public String mTerminalId;
	public Button mBtnSelect;
	public Button mBtnRefresh;
	public MyApp mApp;
	public LayoutInflater mInflater;
	/**
	 * One Timer serves every polling task; once cancelled in onDestroy it can schedule nothing
	 * more.
	 */
	public final Timer mTimer = new Timer();
	public boolean mbInitialize = false;
	private Marker mMark;
	private BitmapDescriptor icon;
	private Bitmap mNavBmpOfMap;
	private Matrix mMatrixOfNavIcon;
	private int navBmpWidth;
	private int navBmpHeight;
	private VehicleDatabase mDatabase;
	private SimpleCursorAdapter mCursorAdapter;
	public PopupWindow pop;
	private String carLicense;
	private View mPopView;
	/**
	 * Latest accepted fix, written by the selection handler and by the timer thread, and read by
	 * the info window to fill its fields.
	 */
	private GpsData mGpsData;
	private GoogleMap mGoogleMap; 
	/**
	 * Polling task for the current vehicle; addMark cancels it before a new one is scheduled, so
	 * only one vehicle is polled at a time.
	 */
	private TimerTask mTimerTask;
	/**
	 * Camera zoom used when a vehicle is first placed.
	 */
	private static final int         DEFUALT_ZOOM = 13;
	/**
	 * Created with the activity on the main thread, so runnables posted from the timer thread run
	 * where map objects may be touched.
	 */
	private final Handler hande = new Handler();
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehiclemappage);
		mInflater = LayoutInflater.from(this);
		mApp = (MyApp) getApplication();
		mDatabase = VehicleDatabase.newInstance(getBaseContext());
		init();
		findViews();
	}

	public void init() {
		setUpMapIfNeeded();
	}

	public void findViews() {
		mPopView = mInflater.inflate(R.layout.popupwindow_map, null);
		mPopView.setVisibility(View.GONE);
		mBtnSelect = (Button) findViewById(R.id.map_title_button_select);
		mBtnSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LinearLayout popView = (LinearLayout) mInflater.inflate(
						R.layout.popupwindow_device, null);
				final EditText liveSearch_etx = (EditText) popView
						.findViewById(R.id.liveSearch_etx);
				liveSearch_etx.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Blank or whitespace-only text lists every vehicle; otherwise the
						// untrimmed text goes to the match query. changeCursor swaps in the new
						// rows and closes the previous cursor.
						String text = s.toString();
						if (text.trim().length() == 0) {
							Cursor c = mDatabase.getAll();
							mCursorAdapter.changeCursor(c);
							mCursorAdapter.notifyDataSetChanged();
						} else {
							Cursor c = mDatabase.getVehicleMatches(text);
							mCursorAdapter.changeCursor(c);
							mCursorAdapter.notifyDataSetChanged();
						}
					}
				});
				DeviceSelect SelDeviceView = (DeviceSelect) popView
						.findViewById(R.id.device_select_device_view);
				// A new adapter is built each time the popup opens, replacing the one the search
				// watcher uses; rows bind the status and car_license columns to the state and
				// title views.
				Cursor c = mDatabase.getAll();
				mCursorAdapter = new SimpleCursorAdapter(getBaseContext(),
						R.layout.carselectitem, c, new String[] {"status", "car_license" },
						new int[] { R.id.carselectonlinestate, R.id.carselecttitle  }, 0);
				SelDeviceView.setAdapter(mCursorAdapter);
				SelDeviceView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Hides the keyboard opened by the search box before the list closes.
						final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								liveSearch_etx.getWindowToken(), 0);
						TextView tx = (TextView) view.findViewById(R.id.carselecttitle);
						if (null != tx) {
							carLicense = tx.getText().toString();
							// Column 1 holds the terminal id and column 5 the status, which
							// addMark and refreshMark compare against drawable resource ids.
							Cursor cursor=mDatabase.getVehicleByCarLicense(carLicense);
							mTerminalId = cursor.getString(1);
							if (null == mTerminalId) {
								Log.i(TAG, "terminal id is null");
							} else {
								int onlineStatus=cursor.getInt(5);
								// Blocking call made on the main thread; a null result shows a
								// short toast and leaves the map unchanged.
								final GpsData gps = mApp.mWebService
										.GetGPS(mTerminalId);
								if (null == gps) {
									Toast.makeText(getBaseContext(),
											R.string.tip_gps_no_data,
											Toast.LENGTH_SHORT).show();
									Log.w(TAG, mTerminalId + ",No GPS Data");
								} else {
									// Latitude, longitude and direction must all be non-empty
									// because addMark parses each as a number; the first missing
									// one is logged and nothing is drawn.
									if (null == gps.GpsLat
											|| 0 == gps.GpsLat.length())
										Log.w(TAG, "Gps-->Lat:null");
									else if (null == gps.GpsLnt
											|| 0 == gps.GpsLnt.length())
										Log.w(TAG, "Gps-->Lng:null");
									else if (null == gps.Direction
											|| 0 == gps.Direction.length())
										Log.w(TAG, "Gps-->Direction:null");
									else {
										gps.setCarLicense(carLicense);
										addMark(onlineStatus,gps);
										mGpsData = gps;
										// poll the selected vehicle's position every 10 seconds
										mTimerTask=new TimerTask() {
											// Runs on the timer thread. It re-reads the vehicle
											// row each time, so a changed terminal id or status is
											// picked up, and it posts the redraw to hande because
											// the map may only be changed on the main thread.
											public void run() {
												Cursor cursor=mDatabase.getVehicleByCarLicense(carLicense);
												if(null!=cursor){
													mTerminalId = cursor.getString(1);
													if (null == mTerminalId) {
														Log.i(TAG, "terminal id is null");
													} else {
														final int onlineStatus=cursor.getInt(5);
														final GpsData gps = mApp.mWebService
																.GetGPS(mTerminalId);
														if (null != gps && !TextUtils.isEmpty(gps.GpsLat)
																&& !TextUtils.isEmpty(gps.GpsLnt)
																&& !TextUtils.isEmpty(gps.Direction)) {
															gps.setCarLicense(carLicense);
															// mGpsData is updated before the post, so an open
															// info window shows this fix when refreshMark
															// re-shows it.
															mGpsData = gps;
															hande.post(new Runnable(){											
																@Override
																public void run() {
																	refreshMark(onlineStatus,
																			Float.valueOf(gps.GpsLat),
																			Float.valueOf(gps.GpsLnt),
																			Float.valueOf(gps.Direction));
																}
																
															});
															
														}
													}
													cursor.close();
												}	
											}
										};
										// A delay of 0 makes the first poll run at once, then
										// every 10000 ms until the next addMark or onDestroy
										// cancels it.
										mTimer.schedule(mTimerTask, 0, 10000);
									}
								}
								// The popup closes only when a terminal id was found; pop is
								// nulled so the next select click builds a fresh popup.
								pop.dismiss();
								pop = null;
								
							}
							cursor.close();
						}
					}
				});
				popMenu(popView, mBtnSelect);
			}
		});

		mBtnRefresh = (Button) findViewById(R.id.map_title_button_refresh);
		mBtnRefresh
				.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						// Needs a vehicle chosen earlier through the popup; the fetch runs once on
						// the main thread and only moves an existing marker.
						if (null != mApp.mWebService
								&& null != carLicense) {
							Cursor cursor=mDatabase.getVehicleByCarLicense(carLicense);
							if(null!=cursor){
								mTerminalId = cursor.getString(1);
								if (null == mTerminalId) {
									Log.i(TAG, "terminal id is null");
								} else {
									int onlineStatus=cursor.getInt(5);
									final GpsData gps = mApp.mWebService
											.GetGPS(mTerminalId);
									if (null != gps && !TextUtils.isEmpty(gps.GpsLat)
											&& !TextUtils.isEmpty(gps.GpsLnt)
											&& !TextUtils.isEmpty(gps.Direction)) {
										refreshMark(onlineStatus,
												Float.valueOf(gps.GpsLat),
												Float.valueOf(gps.GpsLnt),
												Float.valueOf(gps.Direction));
									}
								}
								cursor.close();
							}
							
						}
					}
				});
				
	}

	public void setUpMapIfNeeded() {
		// getMap may return null when the map is not ready; addMark guards its clear call for that
		// case.
		mGoogleMap = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.google_map)).getMap();
 
	}

	public void addMark(int onlineStatus,GpsData gps) {
		// Stops polling the previously chosen vehicle and clears its marker, so at most one
		// vehicle is shown.
		if(null!=mTimerTask){
			mTimerTask.cancel();
		}
		if (null != mGoogleMap) {
			mGoogleMap.clear();
		}
		if (null == mMatrixOfNavIcon)
			mMatrixOfNavIcon = new Matrix();
		// Rotation in degrees about the bitmap origin; createBitmap below fits the bounds to the
		// result, so a direction of "90" turns the north-pointing arrow to face east, and a 40x60
		// arrow becomes a 60x40 bitmap.
		mMatrixOfNavIcon
				.setRotate(Float.valueOf(gps.getDirection()));
		// Picks the arrow image by status; a status matching none of the three keeps the bitmap
		// and size from the previous call.
		if(onlineStatus==R.drawable.dvronline){
			mNavBmpOfMap = BitmapFactory
					.decodeResource(getResources(), R.drawable.north);
			navBmpWidth = mNavBmpOfMap.getWidth();
			navBmpHeight = mNavBmpOfMap.getHeight();
		}else if(onlineStatus==R.drawable.dvroffline){
			mNavBmpOfMap = BitmapFactory
					.decodeResource(getResources(), R.drawable.north_offline);
			navBmpWidth = mNavBmpOfMap.getWidth();
			navBmpHeight = mNavBmpOfMap.getHeight();
		}else if(onlineStatus==R.drawable.dvralarm){
			mNavBmpOfMap = BitmapFactory
					.decodeResource(getResources(), R.drawable.north_alarm);
			navBmpWidth = mNavBmpOfMap.getWidth();
			navBmpHeight = mNavBmpOfMap.getHeight();
		}
		icon = BitmapDescriptorFactory.fromBitmap(Bitmap
				.createBitmap(mNavBmpOfMap, 0, 0, navBmpWidth, navBmpHeight,
						mMatrixOfNavIcon, false));
		LatLng latlng = new LatLng(Double.valueOf(gps.getGpsLat()),
				Double.valueOf(gps.getGpsLnt()));
		MarkerOptions options = new MarkerOptions();
		options.position(latlng);
		options.icon(icon);
		mMark = mGoogleMap.addMarker(options);
		// The adapter is replaced with each new vehicle and carries that vehicle's license.
		mGoogleMap.setInfoWindowAdapter(new VehicleInfoWindowAdapter(gps.getCarLicense()));
		// moveCamera jumps without animation to the fix at zoom 13.
		mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
		        					.target(latlng).zoom(DEFUALT_ZOOM).build()));
	}

	/**
	 * Moves and re-rotates the existing marker instead of clearing the map, so nothing happens
	 * until addMark has created mMark.
	 */
	public void refreshMark(int onlineState,float latitude, float longitude, float degrees) {
		if (null != mMatrixOfNavIcon) {
			mMatrixOfNavIcon.setRotate(degrees);
		}
		if (mMark != null) {
			if(onlineState==R.drawable.dvronline){
				mNavBmpOfMap = BitmapFactory
						.decodeResource(getResources(), R.drawable.north);
				navBmpWidth = mNavBmpOfMap.getWidth();
				navBmpHeight = mNavBmpOfMap.getHeight();
			}else if(onlineState==R.drawable.dvroffline){
				mNavBmpOfMap = BitmapFactory
						.decodeResource(getResources(), R.drawable.north_offline);
				navBmpWidth = mNavBmpOfMap.getWidth();
				navBmpHeight = mNavBmpOfMap.getHeight();
			}else if(onlineState==R.drawable.dvralarm){
				mNavBmpOfMap = BitmapFactory
						.decodeResource(getResources(), R.drawable.north_alarm);
				navBmpWidth = mNavBmpOfMap.getWidth();
				navBmpHeight = mNavBmpOfMap.getHeight();
			}
			icon = BitmapDescriptorFactory.fromBitmap(Bitmap
					.createBitmap(mNavBmpOfMap, 0, 0, navBmpWidth, navBmpHeight,
							mMatrixOfNavIcon, false));
			LatLng latlng = new LatLng(latitude, longitude);
			// Whether the info window is open is read before the update; if it was, it is shown
			// again, which makes the adapter rebuild its contents from the latest mGpsData.
			boolean isShowInfoWindow=mMark.isInfoWindowShown();
			mMark.setPosition(latlng);
			mMark.setIcon(icon);
			if(isShowInfoWindow){
				mMark.showInfoWindow();
			}
		}
	}

	/**
	 * Toggles the device popup below the anchor at half the screen size, for example 540x960 on a
	 * 1080x1920 display.
	 */
	public void popMenu(View menuview, View view) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		// Only this first creation dismisses on an outside touch. That dismiss leaves pop
		// non-null, so the next click falls into the not-showing branch and rebuilds the popup.
		if (pop == null) {
			pop = new PopupWindow(menuview,
					screenWidth / 2, screenHeight / 2, true);
			pop.setBackgroundDrawable(getResources().getDrawable(R.drawable.select_device_bg));
			pop.setTouchInterceptor(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						pop.dismiss();
					}
					return false;
				}
			});
			pop.setOutsideTouchable(true);
			pop.showAsDropDown(view, 1, 0);
			pop.update();
		} else {
			// A click while the popup is showing closes it.
			if (pop.isShowing()) {
				pop.dismiss();
				pop = null;
			} else {
				pop = null;
				// The rebuilt popup has no touch interceptor and ignores outside touches.
				pop = new PopupWindow(menuview,
						screenWidth / 2, screenHeight / 2, true);
				pop.setBackgroundDrawable(getResources().getDrawable(R.drawable.select_device_bg));
				pop.setOutsideTouchable(false);
				pop.showAsDropDown(view, 1, 0);
				pop.update();
			}
		}
		
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the Timer stops any polling task still scheduled, so no redraw is posted
		// after the activity is gone.
		if (null != mTimer) {
			mTimer.cancel();
		}
	}
	
	/**
	 * Looks up at most three addresses for the point and only logs them; lookup failures are
	 * printed and swallowed.
	 */
	public void getAddress(double latitude, double longitude) {
		Geocoder geocoder = new Geocoder(getBaseContext());
		try {
			Log.d(TAG, geocoder.getFromLocation(latitude, longitude, 3).toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Supplies the info window contents for the vehicle marker.
	 */
	class VehicleInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		private String vehicleNo;
		public VehicleInfoWindowAdapter(String vehicleNo){
			this.vehicleNo=vehicleNo;
		}
		
		@Override
		public View getInfoContents(Marker mark){
			TextView view = new TextView(VehicleMapActivity.this); 
			view.setGravity(Gravity.CENTER); 
			view.setText(vehicleNo);
			view.setPadding(10, 0, 10, 0); 
			view.setTextColor(Color.BLACK);
			View v=mInflater.inflate(R.layout.device_detail, null);
			((TextView)v.findViewById(R.id.carlicense_tx)).setText(null!=mGpsData?mGpsData.getCarLicense():"");
			((TextView)v.findViewById(R.id.map_time_tx)).setText(mGpsData.GpsTime);
			((TextView)v.findViewById(R.id.map_speed_tx)).setText(null!=mGpsData?mGpsData.getSpeed():"");
			((TextView)v.findViewById(R.id.map_lng_tx)).setText(null!=mGpsData?mGpsData.getGpsLnt():"");
			((TextView)v.findViewById(R.id.map_lat_tx)).setText(null!=mGpsData?mGpsData.getGpsLat():"");
			return v;
		}

		@Override
		public View getInfoWindow(Marker mark) {
			// Returning null keeps the default window frame and makes the map call getInfoContents
			// for the body.
			return null;
		}
	}
}
