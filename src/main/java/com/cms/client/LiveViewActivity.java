/*
 * Runs a live video preview screen for a vehicle video terminal: the user picks a vehicle from a
 * searchable list and its channels stream into a grid of video views, with controls for PTZ,
 * recording, snapshot capture, sound and start/stop. A selection stores the chosen TerminalInfo
 * and queues this activity as a Runnable on a thread pool, whose run() calls StopPlay and then
 * StartPlay. StartPlay opens a DvrNet device handle and wires one AVStream per channel to it, to
 * the shared AuTrack for audio, and to this activity as the video frame callback. Frames then
 * arrive in fuc and are drawn into the matching VideoView. StartPlay and StopPlay are synchronized
 * and run off the UI thread, so every widget change they make is posted back to a view or the
 * Handler.
 */
package com.cms.client;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cms.db.VehicleDatabase;
import com.cms.util.Constants;
import com.symetia.avstream.AVStream;
import com.symetia.avstream.VideoCallbackInterface;
import com.symetia.net.DvrNet;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Implements Runnable so the thread pool can run a full restart on device change, and
 * VideoCallbackInterface so every AVStream can hand decoded frames back here.
 */
public class LiveViewActivity extends Activity implements Runnable,
        VideoCallbackInterface {
    public static final String TAG = "LiveViewActivity";
    /**
     * Fixes the size of the stream array. Per-channel loops index into it, so a terminal reporting
     * more than 16 channels would go past its end.
     */
    public static final int CHANNEL_NUMBER = 16;

    public ImageView mImagePtz;
    public ImageView mImageRecord;
    public ImageView mImageCapture;
    public ImageView mImagePlay;
    public ImageView mImageSound;

    public View mLiveView;
    public RelativeLayout mRelativeLayout;
    public FrameLayout mVideoInfo;
    public FrameLayout mTitlebar;
    public VideoGroup mVideoGroup;
    public LinearLayout mToolbar;
    public TextView mTitle;
    public TextView mtvVideoInformation;
    public Button mBtnSelect;
    public ProgressBar mBusyProgressBar;

    public PopupWindow pop;
    public LayoutInflater mInflater;

    public View mpopViewer;
    public PopupWindow mPopupCapture;

    public Context mContext;
    /**
     * mbRecord and mbPreview are read by the toolbar handler: record and capture do nothing unless
     * mbPreview is true, which only StartPlay sets and StopPlay clears.
     */
    public boolean mbRecord = false;
    public boolean mbPreview = false;
    public boolean mbPtz = false;
    public boolean mbMute = false;
    public boolean mbsingel = false;

    public MediaPlayer mp;

    public MyApp mApp;
    /**
     * Replaced by a fresh instance on every StartPlay and set to null by StopPlay, so code holding
     * the old reference talks to a closed handle.
     */
    public DvrNet mDvrNet = new DvrNet();
    /**
     * All sixteen AVStream objects are created once in onCreate and reused for every device;
     * StopPlay closes their handles, and StartPlay reopens the ones it needs through GetHandle.
     */
    public AVStream[] mH264AVStream = new AVStream[CHANNEL_NUMBER];
    public AuTrack mAudioTrack = new AuTrack();
    /**
     * Written on the UI thread by OpenDevice and read by StartPlay on a worker thread. StartPlay
     * compares it against its own snapshot to notice that another vehicle was chosen mid-start.
     */
    private TerminalInfo mTerminalInfo;

    /**
     * Created while the activity is constructed on the main thread, so the Runnables posted here,
     * such as the no-permission toasts, run on the UI thread even when posted from a worker.
     */
    private final Handler handle = new Handler();
    /**
     * Cached pool: each StartPlay/StopPlay request gets a thread, and the synchronized methods
     * make overlapping requests run one after another.
     */
    private Executor exe = Executors.newCachedThreadPool();

    private VehicleDatabase mDatabase;
    private SimpleCursorAdapter mCursorAdapter;
    /**
     * Keeps the list from the last capture so the viewer's cancel button can delete exactly those
     * files.
     */
    List<Map<String, Object>> mbmpList;

    /**
     * Number of channels that StartPlay actually opened. It bounds the loops in StopPlay,
     * StopRecord, StartRecord and openSound, and is 0 when nothing is playing.
     */
    private int mnChannelCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(TAG, "onCreate__start");
        mContext = this;
        mApp = (MyApp) getApplication();
        mApp.liveViewActivity = this;

        mInflater = LayoutInflater.from(this);
        // The inflated root is kept because later lookups go through it and the capture popup
        // anchors to it.
        mLiveView = mInflater.inflate(R.layout.previewpage, null);
        setContentView(mLiveView);
        mDatabase = VehicleDatabase.newInstance(this.getBaseContext());

        // Must come before the rest of setup, since setVideoGroupMax below touches the title bar,
        // info bar and toolbar that FindViews looks up.
        FindViews();

        for (int i = 0; i < CHANNEL_NUMBER; i++) {
            mH264AVStream[i] = new AVStream();
        }

        // Applies the layout for the starting orientation; onConfigurationChanged repeats the same
        // choice on rotation. Orientations other than landscape and portrait leave the bars as
        // inflated.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            setVideoGroupMax(true);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            setVideoGroupMax(false);
        }

    }

    public void FindViews() {
        mVideoGroup = (VideoGroup) mLiveView
                .findViewById(R.id.preview_videogroup);
        // The busy indicator lives inside the video group. Its visibility doubles as an
        // in-progress flag for the start/stop button.
        mBusyProgressBar = (ProgressBar) mVideoGroup
                .findViewById(R.id.preview_busyprogress);
        if (mVideoGroup != null) {
            mVideoGroup.SetActivity(this);
            mVideoGroup.LoadViews();
            // Starts with a four-cell layout until a device with a different channel count is
            // opened.
            mVideoGroup.SetInitMode(4);
        }

        mBtnSelect = (Button) mLiveView
                .findViewById(R.id.preview_title_button_select);

        mTitlebar = (FrameLayout) mLiveView.findViewById(R.id.title_preview);
        mVideoInfo = (FrameLayout) mLiveView.findViewById(R.id.preview_videoinformation);
        mToolbar = (LinearLayout) mLiveView.findViewById(R.id.videocontrol);

        mTitle = (TextView) mLiveView.findViewById(R.id.preview_title_text);
        mtvVideoInformation = (TextView) mLiveView
                .findViewById(R.id.preview_videoinformation_text);

        mBtnSelect.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new popup layout is inflated on every click, so the search box and list always
                // start empty and unfiltered.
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
                        String selStr = s.toString();
                        // Each edit swaps in a new cursor from the vehicle database. A blank or
                        // whitespace-only filter falls back to the full list.
                        if (selStr.trim().length() == 0) {
                            // Empty filter: list all vehicles
                            Cursor c = mDatabase.getAll();
                            mCursorAdapter.changeCursor(c);
                            mCursorAdapter.notifyDataSetChanged();
                        } else {
                            Cursor c = mDatabase.getVehicleMatches(selStr);
                            mCursorAdapter.changeCursor(c);
                            mCursorAdapter.notifyDataSetChanged();
                        }
                    }
                });

                DeviceSelect SelDeviceView = (DeviceSelect) popView
                        .findViewById(R.id.device_select_device_view);
                Cursor c = mDatabase.getAll();

                // Binds the cursor's "status" column to the online-state view and "car_license" to
                // the title view of each row; flag 0 means the adapter does not observe the cursor
                // itself, so each new cursor is pushed by changeCursor.
                mCursorAdapter = new SimpleCursorAdapter(getBaseContext(),
                        R.layout.carselectitem,
                        c,
                        new String[] {
                                "status",
                                "car_license", },
                        new int[] {
                                R.id.carselectonlinestate,
                                R.id.carselecttitle, }, 0);

                SelDeviceView.setAdapter(mCursorAdapter);

                SelDeviceView
                        .setOnItemClickListener(new OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                                // Hides the soft keyboard opened by the search box before the
                                // popup goes away.
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(
                                        liveSearch_etx.getWindowToken(), 0);
                                TextView tx = (TextView) view
                                        .findViewById(R.id.carselecttitle);
                                if (tx != null) {
                                    // The license text shown in the tapped row is the key used to
                                    // look the vehicle up again in the database.
                                    String carLicense = tx.getText().toString();

                                    Cursor c = mDatabase
                                            .getVehicleByCarLicense(carLicense);
                                    // Column 1 of the matched row is used as the terminal id,
                                    // which the web service turns into a TerminalInfo; a null
                                    // result is ignored by OpenDevice.
                                    String terminalId = c.getString(1);
                                    c.close();

                                    TerminalInfo info = mApp.mWebService
                                            .query(terminalId);
                                    OpenDevice(info);
                                }
                                // Clearing pop makes the next tap on the select button build a
                                // fresh popup instead of toggling the old one.
                                pop.dismiss();
                                pop = null;
                            }
                        });
                popMenu(popView, mBtnSelect);
            }
        });

        mOnClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.preview_toolbar_ptz: {

                    ImageView img = (ImageView) mToolbar
                            .findViewById(R.id.preview_toolbar_ptz);

                    // The flag and the status text change only when SetPtzMode reports success, so
                    // a failed switch leaves the PTZ state unchanged. Opening passes 255 and
                    // closing passes 0.
                    if (mbPtz) {
                        if (mVideoGroup.SetPtzMode(false, 0, mDvrNet)) {
                            mbPtz = false;
                            mtvVideoInformation.setText(R.string.closeptzinfo);
                        }
                    } else {
                        if (mVideoGroup.SetPtzMode(true, 255, mDvrNet)) {
                            mbPtz = true;
                            mtvVideoInformation.setText(R.string.openptzinfo);
                        }
                    }
                }
                    break;
                case R.id.preview_toolbar_record: {
                    String info;
                    // mbRecord is flipped before acting, so the first tap while previewing starts
                    // recording on every open channel and the second stops it.
                    if (mbPreview) {
                        mbRecord = !mbRecord;
                        if (mbRecord) {
                            info = mContext
                                    .getString(R.string.startrecording);
                            mImageRecord
                                    .setImageResource(R.drawable.record_normal);
                            StartRecord();
                        } else {
                            info = mContext
                                    .getString(R.string.stoprecording);
                            mImageRecord
                                    .setImageResource(R.drawable.record_unuse);
                            StopRecord();
                        }
                        mtvVideoInformation.setText(info);
                    }
                }
                    break;
                case R.id.preview_toolbar_capture: {

                    // Capture requires a non-empty permission array whose first entry is not "0";
                    // otherwise only a no-permission toast is shown.
                    if (mApp.mWebService.powerArray != null
                            && mApp.mWebService.powerArray.length != 0
                            && !mApp.mWebService.powerArray[0].equals("0")) {
                        if (mbPreview) {
                            // The shutter sound player is created on first capture, reused
                            // afterwards, and released in onDestroy.
                            if (mp == null) {
                                mp = MediaPlayer.create(mContext,
                                        R.raw.capture);
                            }
                            mp.start();
                            String info = mContext.getString(
                                    R.string.capture_successful);
                            mtvVideoInformation.setText(info);
                            // Snapshots every channel in the grid, then shows them. An empty list,
                            // for example when no stream captured successfully, opens no viewer.
                            List<Map<String, Object>> bmpList = CaptureImage();
                            popImageViewer(bmpList);

                        }
                    } else {
                        handle.post(new Runnable() {

                            @Override
                            public void run() {

                                Toast.makeText(LiveViewActivity.this,
                                        getString(R.string.noPower),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                }
                    break;
                case R.id.preview_toolbar_stop: {
                    // Ignored while the busy indicator is visible, so a second tap cannot queue
                    // another start or stop during one in progress. The work goes to the pool
                    // because starting and stopping streams blocks.
                    if (mBusyProgressBar.getVisibility() != View.VISIBLE) {
                        if (mbPreview) {
                            exe.execute(new Runnable() {

                                @Override
                                public void run() {
                                    StopPlay();
                                }
                            });
                        } else {
                            exe.execute(new Runnable() {
                                @Override
                                public void run() {
                                    StartPlay();
                                }
                            });
                        }

                    }
                }
                    break;
                case R.id.preview_toolbar_sound: {
                    String info;
                    ImageView image = (ImageView) mToolbar
                            .findViewById(R.id.preview_toolbar_sound);
                    // The mute flag is also reapplied by onResume after onPause silenced audio, so
                    // it survives the activity going to the background.
                    if (mbMute) {
                        mbMute = false;
                        image.setImageResource(R.drawable.soundopen);
                        info = mContext
                                .getString(R.string.opensound);
                    } else {
                        mbMute = true;
                        image.setImageResource(R.drawable.soundclose);
                        info = mContext
                                .getString(R.string.closesound);
                    }
                    mAudioTrack.SetMute(mbMute);
                    mtvVideoInformation.setText(info);
                }
                    break;
                default:
                    break;
                }
            }
        };

        mImagePtz = (ImageView) mToolbar.findViewById(R.id.preview_toolbar_ptz);
        mImagePtz.setOnClickListener(mOnClickListener);
        mImageRecord = (ImageView) mToolbar
                .findViewById(R.id.preview_toolbar_record);
        mImageRecord.setOnClickListener(mOnClickListener);
        mImageCapture = (ImageView) mToolbar
                .findViewById(R.id.preview_toolbar_capture);
        mImageCapture.setOnClickListener(mOnClickListener);
        mImagePlay = (ImageView) mToolbar.findViewById(R.id.preview_toolbar_stop);
        mImagePlay.setOnClickListener(mOnClickListener);
        mImageSound = (ImageView) mToolbar.findViewById(R.id.preview_toolbar_sound);
        mImageSound.setOnClickListener(mOnClickListener);

    }

    /**
     * Routes audio to one channel: the chosen stream is unmuted, its DvrNet sound is enabled and
     * AuTrack switches to it, while every other opened channel is muted on both sides. Only
     * indexes below mnChannelCount are touched, so nothing happens when no device is playing.
     */
    public void openSound(int nChannel) {
        if (mDvrNet != null) {
            for (int i = 0; i < mnChannelCount; i++) {
                if (mH264AVStream[i] != null) {
                    if (i == nChannel) {
                        mDvrNet.SetStreamSound(nChannel, mApp.mStreamType,
                                true);
                        mH264AVStream[i].SetMute(false);
                        mAudioTrack.SwitchChannels(i);
                    } else {
                        mH264AVStream[i].SetMute(true);
                        mDvrNet.SetStreamSound(i, mApp.mStreamType,
                                false);
                    }
                }
            }
        }
    }

    /**
     * Sizes the popup to half the screen in each direction and acts as a toggle. With no popup it
     * creates and shows one that closes on outside touches. With a showing popup it dismisses and
     * forgets it. With a hidden one it builds a replacement without the outside-touch interceptor.
     */
    public void popMenu(View menuview, View view) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        if (pop == null) {
            pop = new PopupWindow(menuview, screenWidth / 2,
                    screenHeight / 2, true);
            pop.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.select_device_bg));
            // Returning false lets the touch continue through normal popup handling after the
            // dismiss.
            pop.setTouchInterceptor(new OnTouchListener() {
                @Override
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
            if (pop.isShowing()) {
                pop.dismiss();
                pop = null;
            } else {
                pop = null;
                pop = new PopupWindow(menuview, screenWidth / 2,
                        screenHeight / 2, true);
                pop.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.select_device_bg));
                pop.setOutsideTouchable(false);
                pop.showAsDropDown(view, 1, 0);
                pop.update();
            }
        }
    }

    /**
     * Only records the target and schedules run(); the actual stop and start happen on a pool
     * thread. A null TerminalInfo is ignored.
     */
    public void OpenDevice(TerminalInfo info) {
        if (info != null) {
            mTerminalInfo = info;
            exe.execute(this);
        }
    }

    /**
     * true hides the title bar, info bar and toolbar so the video group fills the screen
     * (landscape); false shows them again.
     */
    public void setVideoGroupMax(boolean state) {
        if (state) {
            mTitlebar.setVisibility(View.GONE);
            mVideoInfo.setVisibility(View.GONE);
            mToolbar.setVisibility(View.GONE);
        } else {
            mTitlebar.setVisibility(View.VISIBLE);
            mVideoInfo.setVisibility(View.VISIBLE);
            mToolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the selected terminal only when the permission array has a second entry that is not
     * "0". It replaces the DvrNet handle, starts audio, picks the grid mode from the
     * channel count, then for each channel opens its stream and asks the device for live audio and
     * video. UI updates are posted because this runs on a pool thread.
     */
    public synchronized void StartPlay() {
        if (mApp.mWebService.powerArray != null
                && mApp.mWebService.powerArray.length > 1
                && !mApp.mWebService.powerArray[1].equals("0")) {
            if (mTerminalInfo != null) {
                mBusyProgressBar.post(new Runnable() {
                    public void run() {
                        mBusyProgressBar.setVisibility(View.VISIBLE);
                        mBusyProgressBar.bringToFront();
                    }
                });
                // Any previous device handle is closed before a new DvrNet is made, so only one
                // connection is held at a time.
                if (mDvrNet != null) {
                    mDvrNet.CloseDeviceHandle();
                    mDvrNet = null;
                }
                mDvrNet = new DvrNet();
                Log.v(TAG, "StartPlay__1");

                mAudioTrack.mPlayer.play();

                mAudioTrack.SetMute(mbMute);

                // Grid mode follows the channel count: 4 channels give mode 4, 8 channels give
                // mode 9 and 16 give mode 16. Any other count keeps the current mode.
                if (mTerminalInfo.ChannelCount == 4) {
                    mVideoGroup.post(new Runnable() {

                        @Override
                        public void run() {
                            mVideoGroup.SetInitMode(4);
                        }
                    });
                } else if (mTerminalInfo.ChannelCount == 8) {
                    mVideoGroup.post(new Runnable() {

                        @Override
                        public void run() {
                            mVideoGroup.SetInitMode(9);
                        }
                    });
                } else if (mTerminalInfo.ChannelCount == 16) {
                    mVideoGroup.post(new Runnable() {

                        @Override
                        public void run() {
                            mVideoGroup.SetInitMode(16);
                        }
                    });
                }

                // Snapshot of the target at entry. The loop compares the shared field against it
                // to detect a newer selection from OpenDevice.
                TerminalInfo info = mTerminalInfo;
                mDvrNet.GetDeviceHandle(
                        121, info.TerminalID,
                        0, "", "",

                        info.TransmitIP, info.TransmitPort);
                // Channels stop at info.ChannelCount, which has to stay within CHANNEL_NUMBER for
                // the array index to hold.
                for (int i = 0; i < info.ChannelCount; i++) {
                    // Abort if another terminal was selected meanwhile
                    if (!mTerminalInfo.TerminalID.equals(info.TerminalID)) {
                        Log.v(TAG, "\u76ee\u6807\u6539\u53d8");
                        // Counts the channels opened so far, so the newer run() queued by
                        // OpenDevice closes them in its StopPlay before its own start.
                        mnChannelCount = i;
                        return;
                    }
                    if (mH264AVStream[i] != null) {
                        Log.v(TAG, "[StartPlay] channel:" + i
                                + "avstream start");
                        mH264AVStream[i].GetHandle(i);
                        // Only channel 0 starts with sound; openSound moves audio to another
                        // channel later.
                        if (i == 0) {
                            Log.v(TAG, "open device channel = " + i);
                            mH264AVStream[i].SetMute(false);
                            mAudioTrack.SwitchChannels(i);
                        } else {
                            mH264AVStream[i].SetMute(true);
                        }

                        // Each stream gets its handle and starts playing before its callbacks are
                        // set and it is registered with DvrNet. Only then is live data requested,
                        // so frames have a destination when they arrive.
                        mH264AVStream[i].StartPlay();
                        mH264AVStream[i].SetVideoInterface(this);
                        mH264AVStream[i].SetAudioInterface(mAudioTrack);
                        Log.v(TAG, "[StartPlay] channel:" + i
                                + "avstream end");

                        mDvrNet.SetAVStream(i, mH264AVStream[i]);
                        if (mTerminalInfo.TerminalID.equals(info.TerminalID)) {
                            mDvrNet.StartRealAv(i, 0);
                        }

                    }
                }
                // Set only after every channel was started; StopPlay and the record loops rely on
                // it to know how many streams are live.
                mnChannelCount = info.ChannelCount;
                mbPreview = true;
                Log.v(TAG, "StartPlay_end ");
                mTitle.post(new Runnable() {

                    @Override
                    public void run() {

                        // Reads mTerminalInfo when the post runs on the UI thread, not from the
                        // snapshot.
                        mTitle.setText(mTerminalInfo.CarLicense);
                        mImagePlay.setImageResource(R.drawable.stop);
                        String info = mContext
                                .getString(R.string.openvideo);
                        mtvVideoInformation.setText(info);

                    }
                });
                mBusyProgressBar.post(new Runnable() {
                    public void run() {
                        mBusyProgressBar.setVisibility(View.GONE);
                    }
                });

            }
        } else {
            handle.post(new Runnable() {

                @Override
                public void run() {

                    Toast.makeText(LiveViewActivity.this,
                            getString(R.string.noPower),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Tears down whatever StartPlay opened, under the same permission check on the second array
     * entry. Recording stops first, then each opened channel is detached and closed, then the
     * device handle and audio player are released, and PTZ mode is reset if it was on.
     */
    public synchronized void StopPlay() {
        if (mApp.mWebService.powerArray != null
                && mApp.mWebService.powerArray.length > 1
                && !mApp.mWebService.powerArray[1].equals("0")) {
            Log.v(TAG, "StopPlay()__1");

            mBusyProgressBar.post(new Runnable() {
                public void run() {
                    mBusyProgressBar.setVisibility(View.VISIBLE);
                    mBusyProgressBar.bringToFront();
                    mImagePlay.setImageResource(R.drawable.play);
                }
            });

            // Recording is stopped while the stream handles are still open.
            StopRecord();

            // Per channel, playback stops and the stream is unhooked from DvrNet and from both
            // callbacks before its handle closes and live data is stopped.
            for (int i = 0; i < mnChannelCount; i++) {
                if (mH264AVStream[i] != null) {
                    mH264AVStream[i].StopPlay();
                    mDvrNet.SetAVStream(i, null);
                    mH264AVStream[i].SetVideoInterface(null);
                    mH264AVStream[i].SetAudioInterface(null);
                    mH264AVStream[i].CloseHandle();
                    mDvrNet.StopRealAv(i);
                }
            }

            // Leaves mDvrNet null until the next StartPlay creates a new instance.
            if (mDvrNet != null) {
                mDvrNet.CloseDeviceHandle();
                mDvrNet = null;
            }
            mAudioTrack.mPlayer.Stop();
            // Posts the hidden PTZ state to the video group and clears the flag, so the next session
            // starts with PTZ off.
            if (mbPtz) {
                mVideoGroup.post(new Runnable() {

                    @Override
                    public void run() {
                        mVideoGroup.SetPtzControlState(View.GONE);
                    }
                });

                mbPtz = false;
            }

            mVideoGroup.ClearViews();
            mbPreview = false;
            mBusyProgressBar.post(new Runnable() {
                public void run() {
                    mBusyProgressBar.setVisibility(View.GONE);
                }
            });
            mImagePlay.post(new Runnable() {

                @Override
                public void run() {
                    mImagePlay.setImageResource(R.drawable.play);
                }
            });

            mtvVideoInformation.post(new Runnable() {

                @Override
                public void run() {
                    String info = mContext
                            .getString(R.string.closevideo);
                    mtvVideoInformation.setText(info);
                }
            });

            // Reset last so record and sound loops see no open channels once teardown is done.
            mnChannelCount = 0;

            Log.v(TAG, "StopPlay()__8");

        } else {
            handle.post(new Runnable() {

                @Override
                public void run() {

                    Toast.makeText(LiveViewActivity.this,
                            getString(R.string.noPower),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Starts recording every opened channel to its own file named from a 14-digit local timestamp
     * (year, month, day, hour, minute, second) plus the channel number. Calendar months are
     * zero-based, hence the +1.
     */
    public void StartRecord() {
        Calendar calendar = Calendar.getInstance();
        String TimeTag = String.format("%04d%02d%02d%02d%02d%02d",
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

        for (int i = 0; i < mnChannelCount; i++) {
            if (mH264AVStream[i] != null) {
                // Channel index 0 becomes "01.264", so the path is RECORD_FILE_DIR + timestamp +
                // "01.264".
                String bmpName = String.format("%02d.264", i + 1);
                String path = Constants.RECORD_FILE_DIR + TimeTag + bmpName;
                mH264AVStream[i].StartRecord(path);
            }
        }
        mImageRecord.setImageResource(R.drawable.record_normal);
    }

    /**
     * Stops recording on every opened channel, posts the idle record icon to the UI thread (this
     * is also called from the StopPlay worker), and clears mbRecord so the next toolbar tap starts
     * recording again.
     */
    public void StopRecord() {
        for (int i = 0; i < mnChannelCount; i++) {
            if (mH264AVStream[i] != null) {
                mH264AVStream[i].StopRecord();
            }
        }
        mImageRecord.post(new Runnable() {

            @Override
            public void run() {
                mImageRecord.setImageResource(R.drawable.record_unuse);
            }
        });
        mbRecord = false;
    }

    // Returns the Wi-Fi MAC address with '-' separators
    public String getLocalMacAddress() {
        // Starts from an all-dash default that is returned when there is no Wi-Fi manager or the
        // reported address is null or empty; null is returned only when connection info is
        // missing.
        String mac = "00-00-00-00-00-00";
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            WifiInfo info = wifi.getConnectionInfo();
            if (info == null)
                return null;
            String wifiMac = info.getMacAddress();
            if (wifiMac != null) {
                wifiMac = wifiMac.replace(":", "-");
                if (wifiMac.length() > 0)
                    mac = wifiMac;
            }
        }

        return mac;
    }

    @Override
    public void run() {
        // Stopping first guarantees the previous device's streams and handle are released before
        // the new terminal is opened.
        Log.v(TAG, "thread start...");
        StopPlay();
        StartPlay();
    }

    /**
     * Called by each AVStream with a decoded frame. The channel number selects the VideoView, and
     * frames for channels without a view are dropped.
     */
    @Override
    public void fuc(int nChannel, byte[] data, int width, int height) {
        VideoView v = mVideoGroup.GetVideView(nChannel);
        if (v != null) {
            v.WriteIn(data, width, height);
        }
    }

    /**
     * Captures a bitmap from each channel in the video group's channel list into files named by
     * the same timestamp scheme as recording, with a ".bmp" suffix. A channel is kept in the
     * returned list only when Capture returns 0, and each entry holds "channel" and "path". The
     * list is empty when no terminal is selected.
     */
    public List<Map<String, Object>> CaptureImage() {
        Calendar calendar = Calendar.getInstance();
        String TimeTag = String.format("%04d%02d%02d%02d%02d%02d",
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        List<Map<String, Object>> bmpList = new ArrayList<Map<String, Object>>();

        if (mTerminalInfo != null) {
            List<Integer> ChannelList = mVideoGroup.GetChannelList();

            for (int i = 0; i < ChannelList.size(); i++) {
                // Skips channel numbers beyond the stream array and channels whose stream was
                // released.
                if (ChannelList.get(i) < mH264AVStream.length
                        && mH264AVStream[ChannelList.get(i)] != null) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    String bmpName = String.format("%02d.bmp",
                            ChannelList.get(i) + 1);
                    String path = Constants.CAPTURE_IMAGE_DIR + TimeTag
                            + bmpName;
                    map.put("channel", ChannelList.get(i));
                    map.put("path", path);
                    if (mH264AVStream[ChannelList.get(i)].Capture(path) == 0)
                        bmpList.add(map);
                }
            }
        }
        return bmpList;
    }

    /**
     * Shows the captures in a full-screen popup grid. Save only closes it, keeping the files on
     * disk, while cancel deletes every file in the list first.
     */
    public void popImageViewer(List<Map<String, Object>> bmpList) {
        if (bmpList.size() == 0)
            return;
        mbmpList = bmpList;
        int nSize = bmpList.size();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inTempStorage = new byte[829440];
        mpopViewer = mInflater.inflate(R.layout.captureimageviewer, null);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.argb(200, 40, 40, 40));
        layout.setPadding(0, 0, 0, 0);

        TableLayout.LayoutParams params = new TableLayout.LayoutParams();
        params.weight = 1;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;

        // Square grid of captured images; empty cells are filled with blank views
        int nCell = (int) Math.ceil(Math.sqrt(nSize));
        // Grid side is the square root of the count, rounded up. For example 3 captures give a 2x2
        // grid with one blank cell, and 5 captures give a 3x3 grid with four blanks.
        for (int i = 0; i < nCell; i++) {
            LinearLayout subLayout = new LinearLayout(mContext);
            subLayout.setOrientation(LinearLayout.HORIZONTAL);
            subLayout.setPadding(0, 0, 0, 0);
            for (int j = 0; j < nCell; j++) {
                ImageView image = new ImageView(mContext);
                // Cells fill row by row, so cell (i, j) shows capture i * nCell + j when that
                // index exists.
                if (i * nCell + j < nSize) {
                    String path = bmpList.get(i * nCell + j).get("path")
                            .toString();
                    image.setScaleType(ScaleType.FIT_XY);
                    image.setImageBitmap(BitmapFactory.decodeFile(path));
                    subLayout.addView(image, params);
                } else {
                    image.setScaleType(ScaleType.FIT_XY);
                    subLayout.addView(image, params);
                }

            }
            layout.addView(subLayout, params);
        }

        LinearLayout ImageViewGroup = (LinearLayout) mpopViewer
                .findViewById(R.id.preview_capture_imagegroup);
        ImageViewGroup.addView(layout);
        // A new popup is built on every capture; the field always points at the latest, which both
        // buttons dismiss.
        mPopupCapture = null;
        mPopupCapture = new PopupWindow(mpopViewer,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupCapture.setOutsideTouchable(false);

        mPopupCapture.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.select_device_bg));
        mPopupCapture.showAtLocation(mLiveView, Gravity.CENTER, 0, 0);
        mPopupCapture.update();
        mpopViewer.findViewById(R.id.preview_capture_save).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mPopupCapture.dismiss();
                    }
                });
        mpopViewer.findViewById(R.id.preview_capture_cancel)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Walks mbmpList, the list from the most recent capture, and deletes each
                        // file by its stored path.
                        for (int index = 0; index < mbmpList.size(); index++) {
                            String path = mbmpList.get(index).get("path")
                                    .toString();
                            if (path != null) {
                                File file = new File(path);
                                file.delete();
                            }
                        }
                        mPopupCapture.dismiss();
                    }
                });
    }

    /**
     * Switches the PTZ toolbar icon between active and normal artwork; it does not change mbPtz.
     */
    public void SetPtzState(boolean bState) {
        ImageView image = (ImageView) findViewById(R.id.preview_toolbar_ptz);
        if (bState) {
            image.setImageResource(R.drawable.ptz_active);
        } else {
            image.setImageResource(R.drawable.ptz_normal);
        }
    }

    /**
     * Reapplies the full-screen or bar layout when the orientation changes while the activity
     * stays alive.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            setVideoGroupMax(true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            setVideoGroupMax(false);
        }
    }
    @Override
    protected void onPause() {
        Log.v(TAG,"onPause()");
        mAudioTrack.SetMute(true);
        super.onPause();
    }
    @Override
    protected void onResume() {
        Log.v(TAG,"onResume()");
        mAudioTrack.SetMute(mbMute);
        super.onResume();
    }
    @Override
    protected void onStop() {
        Log.v(TAG,"onStop()");

        super.onStop();
    }
    @Override
    protected void onRestart() {
        Log.v(TAG,"onRestart()");
        super.onRestart();
    }
    @Override
    protected void onStart() {
        Log.v(TAG,"onStart()");
        super.onStart();
    }
    @Override
    protected void onDestroy() {
        Log.v(TAG,"onDestroy()");
        StopPlay();
        if (mH264AVStream != null) {
            for (int i = 0; i < mH264AVStream.length; i++) {
                mH264AVStream[i].CloseHandle();
                mH264AVStream[i] = null;
            }
        }
        if (mDvrNet != null) {
            for (int i = 0; i < mnChannelCount; i++) {
                mDvrNet.StopRealAv(i);
            }
            mDvrNet.CloseDeviceHandle();
            mDvrNet = null;
        }
        if (mp != null) {
            mp.release();
        }
        super.onDestroy();
    }

    /**
     * One listener shared by all five toolbar buttons; it dispatches on the clicked view's id and
     * is assigned in FindViews.
     */
    public OnClickListener mOnClickListener;
}
