package com.cms.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app in its host here (Robolectric stands in for the phone). It does the
 * host's part only: MyApp is created from the manifest, the launcher activity is launched, the
 * main looper runs, every activity the app starts is launched, and each screen is written as a
 * PNG under target/screens. With -Dserver=host:port -Duser=... -Dpassword=... it types the
 * sign-in into the login screen and taps Login. Run alone: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
	private final Application app = RuntimeEnvironment.getApplication();
	private int shots = 0;

	@Test
	public void start() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity login = launch(launcher);
		if (System.getProperty("server") == null) {
			return;
		}
		((TextView) login.findViewById(R.id.login_server_edit)).setText(System.getProperty("server"));
		((TextView) login.findViewById(R.id.login_username_edit)).setText(System.getProperty("user"));
		((TextView) login.findViewById(R.id.login_password_edit)).setText(System.getProperty("password"));
		tap(login, login.findViewById(R.id.login_control_login));
		// Runs the main looper for a while, as the phone would, launching what the app starts.
		Activity last = login;
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				last = launch(next);
			}
			Thread.sleep(100);
		}
		shot(last);
		if (last instanceof TabActivity) {
			TabWidget tabs = ((TabActivity) last).getTabWidget();
			for (int i = 1; i < tabs.getTabCount(); i++) {
				tap(last, tabs.getChildTabViewAt(i));
				shot(last);
			}
		}
	}

	private Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		shot(activity);
		return activity;
	}

	/** A finger's tap at the middle of the view, through the activity's window. */
	private void tap(Activity activity, View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void shot(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens", ++shots + "-" + activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file);
	}
}
