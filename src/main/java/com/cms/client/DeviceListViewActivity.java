/*
 * Shows the vehicles stored in the local VehicleDatabase through a cursor adapter, and a search
 * box narrows the list with getVehicleMatches. The cache is rebuilt on a background thread 500 ms
 * after each onStart and on every refresh-button press. Each rebuild holds the database lock,
 * deletes all rows, fetches the terminal list from myApp.mWebService and inserts it in one
 * transaction, then posts back to the UI thread to requery. Tapping a row maps its car license to
 * a terminal ID, and AutoOpenDevice then switches the main tab to the live view.
 */
package com.cms.client;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cms.db.VehicleDatabase;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceListViewActivity extends Activity{
	private final String TAG = "DeviceListViewActivity";

	private LayoutInflater mInflater;
	private VehicleDatabase mDatabase;
	public DeviceAdapter mAdapter;
	public Button   mBtnRefresh;
	public List<Map<String, Object>> mData;
	public boolean  mDeleteState;
	/**
	 * When true, every row built by DeviceAdapter shows its edit icon; the flag is read at bind
	 * time, so a change needs notifyDataSetChanged to show.
	 */
	public boolean  mEditState;	
	public int      mSelItem;
	public String   mTerminalID = null;
	private MyApp myApp;	
	private SimpleCursorAdapter mCursorAdapter;

	public View mDevManager;
	public View mDevConfigView;

	public ListView mListView;
	private EditText mSearchEtx;
	private LinearLayout mDeviceListLayoutPb;
	    
	GestureDetector mGestureDetector;
	
	/**
	 * Sorts a fling by the horizontal travel from first to last touch. For example, e1.x 300 and
	 * e2.x 150 gives 150 > 120 pixels leftward, which clears mDeleteState and redraws mAdapter's
	 * rows. A travel of more than 120 to the right is consumed with no action, and shorter flings
	 * go to the default handler.
	 */
	private class FlingGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	boolean bRet = true;        	
        	
        	if(e1.getX() - e2.getX() > 120.0F) 
        	{
        		mDeleteState = false;
        		mAdapter.notifyDataSetChanged();
        	} 
        	else if(e1.getX() - e2.getX() < -120.0F) 
        	{
        		// a fling to the right is consumed without further action
        	}
        	else
        		bRet = super.onFling(e1, e2, velocityX, velocityY);
        	
        	return bRet;
        }
        
    }
	
	/**
	 * Adapter over mData, where each map must hold "img" as an Integer drawable id and "title",
	 * "info" and "id" as Strings, or the casts in getView throw. mListView itself uses
	 * mCursorAdapter, not this adapter.
	 */
	public class DeviceAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		public DeviceAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();		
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated and its child views are cached in a ViewHolder tag only once;
			// recycled rows reuse that holder and are just rebound below.
			if(convertView == null) {
				holder = new ViewHolder();
					
				convertView = mInflater.inflate(R.layout.devicemanager, null);
				holder.deviceEdit = (ImageView)convertView.findViewById(R.id.foredit);
				
				holder.deviceLogo = (ImageView)convertView.findViewById(R.id.img);
				holder.devicename = (TextView)convertView.findViewById(R.id.devicename);
				holder.deviceinfo = (TextView)convertView.findViewById(R.id.deviceinfo);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.deviceLogo.setBackgroundResource((Integer)mData.get(position).get("img"));
			holder.devicename.setText((String)mData.get(position).get("title"));
			holder.deviceinfo.setText((String)mData.get(position).get("info"));
			
			holder.id = (String)mData.get(position).get("id");
			
			if(mEditState) {
				holder.deviceEdit.setVisibility(View.VISIBLE);
			} else {
				holder.deviceEdit.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDeleteState = false;
		mEditState = false;

		myApp = (MyApp) this.getApplication();
		// Registers this activity in the shared application object so other screens can reach it.
		myApp.deviceActivity = this;
		
		mInflater = LayoutInflater.from(this);
		mDatabase = VehicleDatabase.newInstance(getBaseContext());
		
		// FindViews needs mInflater and mDatabase set first, because it calls mDatabase.getAll().
		// It must also run before setContentView and the listener setup below, since it creates
		// mDevManager and mListView.
		FindViews();
		setContentView(mDevManager);
			
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
				// Closes the soft keyboard the search box may have opened before leaving for the
				// live view.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSearchEtx.getWindowToken(), 0);
				
				// The cursor adapter binds the car_license column to R.id.deviceName, so this text
				// is the car license. It is looked up again to read column 1 of the matching row
				// as the terminal ID, and the cursor is closed right after.
				TextView tx = (TextView)view.findViewById(R.id.deviceName);
				if(tx != null) {
					String carlicense = tx.getText().toString();
					Cursor cur = mDatabase.getVehicleByCarLicense(carlicense);
					String terminalId = cur.getString(1);
					cur.close();
					AutoOpenDevice(terminalId);
				}
			}
		});

		// The detector is created only once and is fed from the list's touch listener set in
		// FindViews.
		if(mGestureDetector == null) {
			mGestureDetector = new GestureDetector(new FlingGestureDetector());
		}

	}
	
	public void FindViews() {
		// mDevManager becomes the content view. mDevConfigView is inflated so its fields and
		// return button can be wired here.
		mDevConfigView = mInflater.inflate(R.layout.devsetting, null);
		mDevManager = mInflater.inflate(R.layout.devicelistview, null);
		mBtnRefresh = (Button)mDevManager.findViewById(R.id.device_title_refresh);

		mSearchEtx = (EditText)mDevManager.findViewById(R.id.search_etx);
		mListView = (ListView)mDevManager.findViewById(R.id.devlistview);
		mDeviceListLayoutPb = (LinearLayout)mDevManager.findViewById(R.id.devicelist_layout_pb);
		
		mAdapter = new DeviceAdapter(this);
		// Maps the status, car_license, ip and port columns to the row views. Status holds a
		// drawable resource id stored as text by getAllVehicleInfoData, so the default image
		// binding shows the matching icon. Flags 0 installs no content observer, so new data
		// appears only through changeCursor.
		mCursorAdapter = new SimpleCursorAdapter(getBaseContext(), R.layout.device_info,
				mDatabase.getAll(),
				new String[] {"status","car_license", "ip", "port" },
				new int[] {R.id.deviceImg, R.id.deviceName, R.id.ip, R.id.port },
				0);

		mListView.setAdapter(mCursorAdapter);
		Button btnReturnBack;
		btnReturnBack = (Button)mDevConfigView.findViewById(R.id.setting_return);
		
		//设备名称头
		etDeviceName = (EditText)mDevConfigView.findViewById(R.id.setting_devicename);
		
		//设备IP地址
		etDeviceAddress = (EditText)mDevConfigView.findViewById(R.id.setting_deviceaddress);
		
		//媒体端口
		etMediaPort = (EditText)mDevConfigView.findViewById(R.id.settting_mediaport);
		
		//WEB管理端口
		etWebPort = (EditText)mDevConfigView.findViewById(R.id.setting_webport);
		
		//设备用户名
		etDeviceUsername = (EditText)mDevConfigView.findViewById(R.id.setting_username);
		etDevicePassword = (EditText)mDevConfigView.findViewById(R.id.setting_password);
		
		//设备通道数
		etDeviceChannelCount = (EditText)mDevConfigView.findViewById(R.id.setting_channelcount);
		
		if(btnReturnBack != null) {
			btnReturnBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Restores the device list as the content view.
					setContentView(mDevManager);
				}
				
			});
		}

		if(mBtnRefresh != null) {
			mBtnRefresh.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The reload does network and database work, so it runs off the UI thread.
					new Thread(new Runnable(){
						public void run() {
							// Locking mDatabase keeps this reload and the onStart timer reload
							// from interleaving their delete and insert steps.
							synchronized (mDatabase) {
								mDatabase.deleteAllData();
							
								getAllVehicleInfoData();
							}

							// Views may only be touched on the UI thread, so requerying and
							// rebinding are posted through a view.
							mBtnRefresh.post(new Runnable() {
								public void run() 
								{
									String searchString = mSearchEtx.getText().toString();

									// Blank or whitespace-only text shows every vehicle; otherwise
									// the untrimmed text filters. changeCursor closes the cursor
									// it replaces.
									if(searchString.trim().length() == 0)
									{
										Cursor cursor = mDatabase.getAll();
										mCursorAdapter.changeCursor(cursor);
										mCursorAdapter.notifyDataSetChanged();
									}
									else
									{
										Cursor cursor = mDatabase.getVehicleMatches(searchString);
										mCursorAdapter.changeCursor(cursor);
										mCursorAdapter.notifyDataSetChanged();
									}
								}
								
							});
						}
					}).start();
				}
				
			});
		}
		
		mSearchEtx.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable editable) {
				String searchString = mSearchEtx.getText().toString();

				// Runs after every edit of the search box, so the list follows each keystroke.
				if(searchString.trim().length() == 0) {
					Cursor cursor = mDatabase.getAll();
					mCursorAdapter.changeCursor(cursor);
					mCursorAdapter.notifyDataSetChanged();
				} else {
					Cursor cursor = mDatabase.getVehicleMatches(searchString);
					mCursorAdapter.changeCursor(cursor);
					mCursorAdapter.notifyDataSetChanged();
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});
		
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionevent) {
				// Returning false lets the ListView still handle scrolling and item clicks after
				// the detector sees the event.
				mGestureDetector.onTouchEvent(motionevent);
				return false;
			}			
		});

	}
	
	
	EditText etDeviceName;
	EditText etDeviceAddress;
	EditText etMediaPort;
	EditText etWebPort;
	EditText etDeviceUsername;
	EditText etDevicePassword;
	EditText etDeviceChannelCount;
	
	public final class ViewHolder {
		
		public ImageView deviceEdit;
		public ImageView deviceLogo;
		public TextView devicename;
		public TextView deviceinfo;	
		public String id;
	}
	
	public void AutoOpenDevice(String TerminalID) {
		// The web service is asked for the terminal's current info. The view switches to tab 1 and
		// opens the device only when the returned status is not "0" and both the main and
		// live-view activities are registered.
		TerminalInfo tInfo = myApp.mWebService.query(TerminalID);
		
		if(myApp != null && !tInfo.status.equals("0") && myApp.mainActivity != null && myApp.liveViewActivity != null) {
			myApp.mainActivity.getTabHost().setCurrentTab(1);
			myApp.liveViewActivity.OpenDevice(tInfo);
		}
	}
	
	private void getAllVehicleInfoData() {
		// This method runs on a worker thread, so the progress overlay is shown by posting. It is
		// brought to front and made clickable so it takes taps while loading.
		mDeviceListLayoutPb.post(new Runnable() {
			public void run() 
			{
				mDeviceListLayoutPb.setVisibility(View.VISIBLE);
				mDeviceListLayoutPb.bringToFront();
				mDeviceListLayoutPb.setFocusable(true);
				mDeviceListLayoutPb.setClickable(true);
			}
			
		});
	
		long start = System.currentTimeMillis();
		// The network fetch and the later database write are timed separately and logged as "net:"
		// and "db:".
		List<TerminalInfo> list = myApp.mWebService.getList();
		long finish = System.currentTimeMillis();
		long timeElapsed = finish - start;
		Log.d(TAG, "net:" + timeElapsed);
		//第一步：使用beginTransaction
		mDatabase.beginTransaction();
		 
		for (int i = 0; i < list.size(); i++)
		{
			TerminalInfo terminalInfo = list.get(i);
			 
			// Status "1" picks dvronline and "2" picks dvralarm. "0" or any other value leaves
			// dvroffline.
			int iDrawValue = R.drawable.dvroffline;
			if(terminalInfo.status.equals("1")) {
				iDrawValue = R.drawable.dvronline;
			} else if(terminalInfo.status.equals("0")) {
				iDrawValue = R.drawable.dvroffline;
			} else if(terminalInfo.status.equals("2")) {
				iDrawValue = R.drawable.dvralarm;
			}
			 
			//第二步：循环插入数据（可以循环的插入多条）
			mDatabase.add(terminalInfo.TerminalID, terminalInfo.CarLicense, terminalInfo.TransmitIP, String.valueOf(terminalInfo.TransmitPort), String.valueOf(iDrawValue));
		}
		//第三步：结束事务
		mDatabase.endTreansaction();
		//第四步：关闭数据库
		mDatabase.closeConnect();
		long dbFinish = System.currentTimeMillis();
        long dbElapsed = dbFinish - finish;	
        
		Log.d(TAG, "db:" + dbElapsed);

		// Hides the overlay once the database is filled, again posted to the UI thread.
		mDeviceListLayoutPb.post(new Runnable() {
			public void run() 
			{
				mDeviceListLayoutPb.setVisibility(View.GONE);
			}
			
		});
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		Log.v(TAG, "onKeyDown");
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
	}
	
    @Override
	protected void onStop() {
    	Log.v(TAG, "onStop");
    	super.onStop();
	}
    
    @Override
	protected void onRestart() {
    	Log.v(TAG, "onRestart");
    	super.onRestart();
	}

	@Override
	protected void onStart() {

		Log.v(TAG, "onStart");
		super.onStart();
		
		// A new one-shot Timer is made on each onStart, so the list reloads every time the
		// activity becomes visible. The task cancels its own timer at the end, which ends the
		// timer thread.
		final Timer timer = new Timer();		
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				synchronized (mDatabase) {
					mDatabase.deleteAllData();
					
					getAllVehicleInfoData();
				}

				// Same requery as the refresh button, chosen by the current search text.
				mBtnRefresh.post(new Runnable()  {

					@Override
					public void run() {
						String searchString = mSearchEtx.getText().toString();

						if(searchString.trim().length() == 0) {
							Cursor cursor = mDatabase.getAll();
							mCursorAdapter.changeCursor(cursor);
							mCursorAdapter.notifyDataSetChanged();
						} else {
							Cursor cursor = mDatabase.getVehicleMatches(searchString);
							mCursorAdapter.changeCursor(cursor);
							mCursorAdapter.notifyDataSetChanged();
						}
					}
				});

				timer.cancel();
			}
			
		}, 500);
	}
	
	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
	}

}
