package com.jaldezo.medcert;

import android.app.Activity;
import android.os.Bundle;

/**
 * Help screen: the help text, the credits, the web link and the support address.
 */
public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
