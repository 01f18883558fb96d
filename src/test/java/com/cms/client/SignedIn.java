package com.cms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import cmsservice.CmsService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * What the tests share: the platform service stand-in on a free port of this machine, serving a
 * copy of its data file, and signing in through the login screen as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SignedIn {
	protected MyApp app;
	protected File data;
	protected CmsService service;
	protected ActivityController<MainActivity> main;

	@Before
	public void startService() throws Exception {
		app = (MyApp) RuntimeEnvironment.getApplication();
		data = File.createTempFile("cms_data", ".txt");
		Files.copy(new File("stubs/service/cms_data.txt").toPath(), data.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		service = CmsService.start(data, 0);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void stopAll() {
		if (main != null) {
			main.pause().stop().destroy();
		}
		service.stop();
		data.delete();
	}

	protected String server() {
		return "127.0.0.1:" + service.getPort();
	}

	/** Launches the launcher activity from the manifest, as the phone would. */
	protected LoginActivity launch() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return (LoginActivity) Robolectric.buildActivity(Class.forName(launcher.getComponent()
				.getClassName()).asSubclass(Activity.class), launcher).setup().get();
	}

	/** Launches the login screen, types the sign-in and taps Login. */
	protected LoginActivity login(String server, String user, String password) throws Exception {
		LoginActivity login = launch();
		type(login, server, user, password);
		login.findViewById(R.id.login_control_login).performClick();
		return login;
	}

	protected static void type(LoginActivity login, String server, String user, String password) {
		((TextView) login.findViewById(R.id.login_server_edit)).setText(server);
		((TextView) login.findViewById(R.id.login_username_edit)).setText(user);
		((TextView) login.findViewById(R.id.login_password_edit)).setText(password);
	}

	/** Signs in and launches the main screen the login screen starts. */
	protected MainActivity signIn(String user) throws Exception {
		login(server(), user, user);
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
		return main.get();
	}

	/** Signs in and waits until the vehicle list has loaded the service's three terminals. */
	protected MainActivity signInAndLoad(String user) throws Exception {
		MainActivity activity = signIn(user);
		waitFor(() -> app.deviceActivity.mListView.getAdapter().getCount() == 3);
		return activity;
	}

	/** Taps the select button, types the licence into the popup's search box and taps its row. */
	protected static void choose(View select, Supplier<PopupWindow> pop, String licence) {
		select.performClick();
		idle();
		View content = pop.get().getContentView();
		((TextView) content.findViewById(R.id.liveSearch_etx)).setText(licence);
		idle();
		DeviceSelect list = (DeviceSelect) content.findViewById(R.id.device_select_device_view);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
	}

	/** Signs in, chooses the vehicle on the preview tab and waits until its pictures show. */
	protected LiveViewActivity play(String licence, int channels) throws Exception {
		signInAndLoad("admin");
		LiveViewActivity live = app.liveViewActivity;
		choose(live.mBtnSelect, () -> live.pop, licence);
		waitFor(() -> live.mbPreview && showing(live, channels));
		return live;
	}

	/** Whether the grid shows the last of that many channels. */
	protected static boolean showing(LiveViewActivity live, int channels) {
		VideoView last = live.mVideoGroup.GetVideView(channels - 1);
		return last != null && last.getBitmap() != null;
	}

	/** Shows that tab and gives its activity. */
	protected Activity tab(int index) {
		main.get().getTabHost().setCurrentTab(index);
		idle();
		return main.get().getCurrentActivity();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for 15 s at most. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		idle();
	}

	/** Changes one line of the service's data file, as its operator would. */
	protected void editData(String line, String replacement) throws Exception {
		String text = new String(Files.readAllBytes(data.toPath()), "UTF-8");
		assertTrue(text.contains(line));
		Files.write(data.toPath(), text.replace(line, replacement).getBytes("UTF-8"));
	}

	/** What the device stand-in has logged (RMNETSDK_LOG). */
	protected static String deviceLog() {
		File log = new File("target/device.log");
		try {
			return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	protected static void empty(String dir) {
		for (File f : new File(dir).listFiles()) {
			f.delete();
		}
	}
}
