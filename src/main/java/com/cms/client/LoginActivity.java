/*
 * Login screen that checks the typed server address, username and password, then tries to sign in
 * on a background thread. onCreate inflates the layout and calls findViews, which fills the fields
 * from MyApp's saved user when readuser returns true and wires the login button. The button
 * handler validates input in order (server, host:port format, port range, username, password),
 * shows a progress dialog and hands a webService to a worker thread. On success the service is
 * stored in MyApp, credentials are saved or cleared, and MainActivity replaces this screen; on
 * failure a toast is posted back to the UI thread.
 */
package com.cms.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

//登录Activity
public class LoginActivity extends Activity {
	public ToggleButton mtbRemmber;
	public TextView mtvServer;
	public TextView mtvUsername;
	public TextView mtvPassword;
	public Button mLoginButton;
	public MyApp mApp;
	public TextView mtvVersion;
	public TextView mtvReleaseDate;

	/**
	 * Shown while the login thread runs; dismissed on success, on failure and in onPause.
	 */
	private ProgressDialog mProgressDialog;

	public static final String TAG = "LoginActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// mApp must be set before findViews, which reads saved user data and app info from it.
		this.mApp = (MyApp) getApplication();
		findViews();
	}

	public void findViews() {
		this.mtvServer = (TextView) findViewById(R.id.login_server_edit);
		this.mtvUsername = (TextView) findViewById(R.id.login_username_edit);
		this.mtvPassword = (TextView) findViewById(R.id.login_password_edit);
		this.mtbRemmber = (ToggleButton) findViewById(R.id.login_remember_toggleButton);
		this.mtvVersion = (TextView) findViewById(R.id.appversiontext);
		this.mtvReleaseDate = (TextView) findViewById(R.id.appreleasedatetext);

		String[] spstr = { "login-host.example",
				getResources().getString(R.string.normal) };

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, spstr);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		this.mtvVersion.setText(this.mApp.getAppInfo());

		findViewById(R.id.login_username).setVisibility(View.VISIBLE);
		findViewById(R.id.login_password).setVisibility(View.VISIBLE);

		findViewById(R.id.sign_1).setVisibility(View.VISIBLE);
		findViewById(R.id.sign_2).setVisibility(View.VISIBLE);
		findViewById(R.id.sign_3).setVisibility(View.VISIBLE);

		// Saved values are copied into the fields only when readuser reports success; otherwise
		// the layout defaults stay.
		if (this.mApp.readuser()) {
			this.mtvServer.setText(this.mApp.mServer);
			this.mtvUsername.setText(this.mApp.mUsername);
			this.mtvPassword.setText(this.mApp.mPassword);
			this.mtbRemmber.setChecked(this.mApp.mbRemember);
		}

		this.mLoginButton = (Button) findViewById(R.id.login_control_login);

		this.mLoginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String server = "";

				CharSequence cstr = mtvServer.getText();
				if (cstr == null || cstr.length() == 0) {
					Toast.makeText(getBaseContext(),
							R.string.tip_login_input_server_address,
							Toast.LENGTH_SHORT).show();
					return;
				}

				String strip = cstr.toString();
				if (strip.indexOf(":") == -1) {
					Toast.makeText(getBaseContext(),
							R.string.tip_login_server_address_format_error,
							Toast.LENGTH_SHORT).show();
					return;
				}
				String s[];

				// split drops trailing empty strings, so "host:" yields one element and s[1] below
				// throws, which is reported as tip_login_port_null; "host:8080" yields ["host",
				// "8080"].
				s = strip.split(":");

				String Ip = s[0].trim();
				String Port;
				try {
					Port = s[1].trim();
					try {
						// Port text that is not an integer, such as "host:abc", falls to
						// tip_login_port_error; values outside 0..65535, such as 70000 or -1, get
						// tip_login_port_over.
						int port = Integer.parseInt(Port);
						if (port > 65535 || port < 0) {
							Toast.makeText(getBaseContext(),
									R.string.tip_login_port_over,
									Toast.LENGTH_SHORT).show();
							return;
						}
					} catch (NumberFormatException e) {
						Toast.makeText(getBaseContext(),
								R.string.tip_login_port_error,
								Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					Toast.makeText(getBaseContext(),
							R.string.tip_login_port_null, Toast.LENGTH_SHORT)
							.show();
					return;
				}

				server = "http://";
				server += cstr.toString();

				cstr = mtvUsername.getText();
				if ((cstr == null) || (cstr.length() == 0)) {
					Toast.makeText(getBaseContext(),
							R.string.tip_login_input_username,
							Toast.LENGTH_SHORT).show();
					return;
				}
				final String username = cstr.toString();

				cstr = mtvPassword.getText();
				if ((cstr == null) || (cstr.length() == 0)) {
					Toast.makeText(getBaseContext(),
							R.string.tip_login_input_password,
							Toast.LENGTH_SHORT).show();
					return;
				}
				final String password = mtvPassword.getText().toString();

				mProgressDialog = ProgressDialog.show(LoginActivity.this, "",
						getResources().getText(R.string.login_loading));

				// Cancelling only closes the dialog; the worker thread keeps running and can still
				// open MainActivity.
				mProgressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
							}
						});
				mProgressDialog.setCancelable(true);

				// Copies into final locals so the anonymous Runnable can capture them.
				final String server2 = server;
				final String ip2 = Ip;
				final String port2 = Port;

				Thread thread = new Thread(new Runnable() {
					public void run() {
						webService ws = new webService(server2, username,
								password, ip2, port2);
						// CheckIn runs off the UI thread, and its boolean result picks the success
						// or failure branch.
						boolean isCheck = ws.CheckIn();
						if (isCheck == true) {
							mApp.mWebService = ws;
							// 保存用户名密码
							if (mtbRemmber.isChecked()) {
								mApp.writeuser(true, mtvServer.getText()
										.toString(), username, password);
							} else {
								mApp.writeuser(false, mtvServer.getText()
										.toString(), "", "");
							}
							mApp.mWebService.getUserPower();

							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}

							Intent intent = new Intent(LoginActivity.this,
									MainActivity.class);
							LoginActivity.this.startActivity(intent);
							LoginActivity.this.finish();
						} else {
							// The failure handling is posted through the button's view so that the
							// dialog and toast are handled on the UI thread.
							mLoginButton.post(new Runnable() {
								public void run() {
									if (mProgressDialog != null) {
										mProgressDialog.dismiss();
									}
									Toast.makeText(LoginActivity.this,
											getString(R.string.loginfailed),
											Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				});
				thread.start();
			}
		});
	}

	/**
	 * Dismisses the progress dialog whenever the activity leaves the foreground, including after
	 * startActivity on a successful login.
	 */
	protected void onPause() {
		super.onPause();
		if (mProgressDialog != null) {
			this.mProgressDialog.dismiss();
		}
	}

}
