package com.cms.client;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The More tab: about the app, with its version. */
public class MoreActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.morepage);
		((TextView) findViewById(R.id.about_version_text))
				.setText(((MyApp) getApplication()).getAppInfo());
	}
}
