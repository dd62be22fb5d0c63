/*
 * Tests the login screen with Robolectric. Each test first stores credentials through TestSupport
 * and then starts the activity through start(), which also idles the main looper. Login tests fill
 * the region and ASL spinners, type a pin and password and read the intent that is started next.
 * Other tests cover the remembered selection, the jump to configuration when credentials are
 * incomplete, and the help and tell-a-friend buttons. The rating prompt is driven by the launch
 * counter and first-launch time kept in the default SharedPreferences.
 */
package com.jaldezo.medcert;

import static com.jaldezo.medcert.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MedCertActivityTest {

	@Before
	public void setUp() {
		TestSupport.mountExternalStorage();
	}

	/**
	 * Builds and resumes the activity, then idles so that work posted during start-up has run
	 * before the test reads views or started intents.
	 */
	private MedCertActivity start() {
		ActivityController<MedCertActivity> controller = Robolectric.buildActivity(MedCertActivity.class).setup();
		TestSupport.idle();
		return controller.get();
	}

	/**
	 * Selects every item whose text starts with the prefix, so with several matches the last one
	 * wins and with none the selection is unchanged.
	 */
	private static void selectRegion(MedCertActivity activity, String prefix) {
		Spinner regions = (Spinner) activity.findViewById(R.id.codiceRegione);
		for (int i = 0; i < regions.getCount(); i++) {
			if (regions.getItemAtPosition(i).toString().startsWith(prefix)) {
				regions.setSelection(i);
			}
		}
		// Idles after the selection so that the ASL spinner reflects the chosen region before
		// callers read it.
		TestSupport.idle();
	}

	private static void login(MedCertActivity activity, String pin, String password) {
		((EditText) activity.findViewById(R.id.pinCode)).setText(pin);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		// The pin and password fields are set before the click, so the handler reads both values
		// when it runs.
		click(activity, R.id.enter);
	}

	@Test
	public void loginOpensTheFormWithTheChosenRegionAndAsl() {
		TestSupport.saveCredentials("1234567890", "RSWGHZ06Y29J294M", "segreta");
		MedCertActivity activity = start();

		Spinner regions = (Spinner) activity.findViewById(R.id.codiceRegione);
		// The region spinner is expected to hold 21 entries.
		assertEquals(21, regions.getCount());
		selectRegion(activity, "080");
		Spinner asl = (Spinner) activity.findViewById(R.id.codiceAsl);
		// For the chosen region, the fifth entry (index 4) is expected to be this ASL, and its
		// leading code is what the intent carries.
		assertEquals("105 (BO) - BOLOGNA VIA CASTIGLIONE 29  BOLOGNA ", asl.getItemAtPosition(4));
		asl.setSelection(4);

		// The doctor's fiscal code is accepted in place of the pin, ignoring case.
		login(activity, "rssmra70a01h501s", "segreta");

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(InputDataActivity.class.getName(), next.getComponent().getClassName());
		// The pin extra holds the text exactly as typed, lower case included.
		assertEquals("rssmra70a01h501s", next.getStringExtra("pinCode"));
		// The region and ASL extras are only the leading codes of the selected items, not their
		// full labels.
		assertEquals("080", next.getStringExtra("regionCode"));
		assertEquals("105", next.getStringExtra("aslCode"));
		// A successful login is expected to write a non-empty file in the app's files directory
		// and to create the database under external storage.
		assertTrue(new File(activity.getFilesDir(), "sanitelcf.cer").length() > 0);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "MedCert/db/medcert.db").exists());
	}

	@Test
	public void blankPinAndWrongPasswordAreRefused() {
		// An empty fiscal code is stored, so only the pin can log in here.
		TestSupport.saveCredentials("1234567890", "", "segreta");
		MedCertActivity activity = start();

		// An empty pin is refused before the password is checked.
		login(activity, "", "segreta");
		assertEquals(activity.getString(R.string.enterPinCodeAndPassword), ShadowToast.getTextOfLatestToast());
		login(activity, "1234567890", "sbagliata");
		assertEquals(activity.getString(R.string.invalidPinCodeOrPassword), ShadowToast.getTextOfLatestToast());
		// Neither refused attempt starts another screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void rememberedSelectionIsRestoredOnTheNextStart() {
		TestSupport.saveCredentials("1234567890", "", "segreta");
		MedCertActivity first = start();
		// Index 2 of the ASL list for this region is expected to be the entry starting with "103
		// (RM)", as checked after the restart.
		selectRegion(first, "120");
		((Spinner) first.findViewById(R.id.codiceAsl)).setSelection(2);
		((CheckBox) first.findViewById(R.id.chkSaveSelection)).setChecked(true);
		// Logging in with the box ticked stores the pin, region and ASL for the next start.
		login(first, "1234567890", "segreta");

		MedCertActivity second = start();
		assertTrue(((CheckBox) second.findViewById(R.id.chkSaveSelection)).isChecked());
		assertEquals("1234567890", ((EditText) second.findViewById(R.id.pinCode)).getText().toString());
		assertTrue(((Spinner) second.findViewById(R.id.codiceRegione)).getSelectedItem().toString().startsWith("120 - "));
		assertTrue(((Spinner) second.findViewById(R.id.codiceAsl)).getSelectedItem().toString().startsWith("103 (RM)"));

		// Unticking forgets the selection again.
		((CheckBox) second.findViewById(R.id.chkSaveSelection)).setChecked(false);
		login(second, "1234567890", "segreta");
		// A third start shows the box unticked, so the cleared choice was stored.
		assertFalse(((CheckBox) start().findViewById(R.id.chkSaveSelection)).isChecked());
	}

	@Test
	public void incompleteCredentialsOpenTheConfigurationOnTop() {
		// The password is empty, so the screen opens the configuration during start-up without any
		// click.
		TestSupport.saveCredentials("1234567890", "", "");
		MedCertActivity activity = start();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConfigureActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(activity.getString(R.string.configNotice), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpButtonOpensTheHelpScreen() {
		TestSupport.saveCredentials("1234567890", "", "segreta");
		MedCertActivity activity = start();
		click(activity, R.id.help);

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
		// The help screen is built from the intent that was actually started, so it gets the same
		// extras.
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, next).setup().get();
		assertNotNull(help.findViewById(R.id.credits));
	}

	@Test
	public void tellFriendSendsTheMailIntent() {
		TestSupport.saveCredentials("1234567890", "", "segreta");
		MedCertActivity activity = start();
		click(activity, R.id.tellFriend);

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, next.getAction());
		assertEquals("text/html", next.getType());
		assertEquals(activity.getString(R.string.tryApp), next.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body is read as a CharSequence, which allows formatted text, and must mention the
		// store name.
		assertTrue(next.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Play Store"));
	}

	/** Makes the next start the second launch, three days after the first. */
	private static SharedPreferences dueForRating() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().clear().putLong("app_launch_count", 1)
				.putLong("app_first_launch", System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000).commit();
		return prefs;
	}

	/**
	 * The one-element array returns the started activity to the caller next to the dialog, so the
	 * test can read the intents that activity starts.
	 */
	private static Dialog ratingDialogAfterStart(MedCertActivity[] started) {
		started[0] = Robolectric.buildActivity(MedCertActivity.class).setup().get();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void ratingPromptStoresEachChoice() {
		TestSupport.saveCredentials("1234567890", "", "segreta");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		start();
		// On the first launch no dialog is shown and the counter is set to 1.
		assertNull("first launch: no prompt", ShadowDialog.getLatestDialog());
		assertEquals(1, prefs.getLong("app_launch_count", 0));

		MedCertActivity[] started = new MedCertActivity[1];
		dueForRating();
		Dialog dialog = ratingDialogAfterStart(started);
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.rating_ratebtn).performClick();
		assertTrue(prefs.getBoolean("rate_clickedrated", false));
		// Choosing to rate sets its flag and opens the market URI from the activity that showed
		// the dialog.
		assertEquals("market://details?id=com.jaldezo.medcert",
				shadowOf(started[0]).getNextStartedActivity().getDataString());

		dueForRating();
		ratingDialogAfterStart(started).findViewById(R.id.rating_remindbtn).performClick();
		assertTrue(prefs.getBoolean("rate_remindlater", false));
		// Remind later sets its flag and removes the launch counter, so counting starts again.
		assertFalse(prefs.contains("app_launch_count"));

		dueForRating();
		ratingDialogAfterStart(started).findViewById(R.id.rating_nothanksbtn).performClick();
		assertTrue(prefs.getBoolean("rate_dontshowagain", false));
		// No thanks sets the flag that stops the prompt and closes the dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
