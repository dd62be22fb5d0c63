package com.jaldezo.medcert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.jaldezo.medcert.utils.Configuration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** What the tests share: a phone with its external storage mounted, and stored TS credentials. */
final class TestSupport {

	private TestSupport() {
	}

	static void mountExternalStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
	}

	static Configuration saveCredentials(String pin, String doctorCF, String password) {
		Context context = RuntimeEnvironment.getApplication();
		Configuration config = new Configuration(context);
		config.setPin(pin);
		config.setDoctorCF(doctorCF);
		config.setTSPassword(password);
		config.save();
		return config;
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static View view(Activity activity, int id) {
		return activity.findViewById(id);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
