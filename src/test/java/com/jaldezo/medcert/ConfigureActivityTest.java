/*
 * Tests the credentials screen. The first test types a pin, fiscal code, nickname and password,
 * chooses the second web-service type and saves. It then checks the toast, that the screen closes
 * and what Configuration reads back, and it opens the screen again to see every field restored.
 * The second test submits a password of only a space and expects a refusal, with the screen left
 * open and no valid configuration stored.
 */
package com.jaldezo.medcert;

import static com.jaldezo.medcert.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import com.jaldezo.medcert.utils.Configuration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigureActivityTest {

	@Before
	public void setUp() {
		TestSupport.mountExternalStorage();
	}

	/**
	 * Sets text directly on the EditText; the id must name an EditText in the activity.
	 */
	private static void type(ConfigureActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(ConfigureActivity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void savesAndReloadsTheCredentials() {
		ConfigureActivity activity = Robolectric.buildActivity(ConfigureActivity.class).setup().get();
		type(activity, R.id.pin, "1234567890");
		type(activity, R.id.cf, "RSSMRA70A01H501S");
		type(activity, R.id.nickname, "drossi");
		type(activity, R.id.password, "segreta");
		((Spinner) activity.findViewById(R.id.webservicetype)).setSelection(1);
		click(activity, R.id.saveConfig);

		assertEquals(activity.getString(R.string.dataSaved), ShadowToast.getTextOfLatestToast());
		// A successful save closes the screen.
		assertTrue(activity.isFinishing());
		// A new Configuration reads the stored values, so this checks what was persisted, not the
		// live fields.
		Configuration config = new Configuration(activity);
		assertTrue(config.isValidConfigForTS());
		assertEquals(Configuration.WSTYPE_TEST, config.getWsType());

		// A second instance must fill its fields from the stored configuration.
		ConfigureActivity again = Robolectric.buildActivity(ConfigureActivity.class).setup().get();
		assertEquals("1234567890", text(again, R.id.pin));
		assertEquals("RSSMRA70A01H501S", text(again, R.id.cf));
		assertEquals("drossi", text(again, R.id.nickname));
		assertEquals("segreta", text(again, R.id.password));
		assertEquals(1, ((Spinner) again.findViewById(R.id.webservicetype)).getSelectedItemPosition());
	}

	@Test
	public void aBlankFieldIsRefused() {
		ConfigureActivity activity = Robolectric.buildActivity(ConfigureActivity.class).setup().get();
		type(activity, R.id.pin, "1234567890");
		type(activity, R.id.cf, "RSSMRA70A01H501S");
		// A password of only a space must count as blank; the nickname is left empty as well.
		type(activity, R.id.password, " ");
		click(activity, R.id.saveConfig);

		assertEquals(activity.getString(R.string.cfAndPassMandatory), ShadowToast.getTextOfLatestToast());
		// After a refused save the screen stays open and nothing valid is stored.
		assertFalse(activity.isFinishing());
		assertFalse(new Configuration(activity).isValidConfigForTS());
	}
}
