/*
 * Checks sending, correcting and cancelling of certificates end to end. Each test saves a
 * certificate, opens InputDataActivity on it, presses Send, confirms on ConfirmDataActivity, and
 * waits until a condition on the database or the dialogs holds. The stored row is then read back
 * through DatabaseHelper. setUp prepares the service, storage, paid mode and credentials with
 * region and ASL, then runs the login screen once.
 */
package com.jaldezo.medcert;

import static com.jaldezo.medcert.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldezo.medcert.db.CertificatoData;
import com.jaldezo.medcert.db.DatabaseHelper;
import com.jaldezo.medcert.utils.Configuration;
import com.jaldezo.medcert.utils.DateUtils;

import certservice.CertService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Sending, correcting and cancelling certificates through the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CertServiceTest {

	private DatabaseHelper db;

	@Before
	public void setUp() throws Exception {
		// Called first, before any activity is built, so the service is in place before the login
		// screen and the forms need it.
		CertService.shared();
		TestSupport.mountExternalStorage();
		// The paid mode is needed, otherwise Send would only show the buy message, as
		// CertificateFormTest shows.
		TestSupport.makePaid();
		// Credentials, and the region and ASL remembered at login.
		Configuration config = TestSupport.saveCredentials("1234567890", "RSWGHZ06Y29J294M", "segreta");
		config.setRegione("080 - Regione Emilia Romagna");
		config.setAsl("105 (BO) - BOLOGNA VIA CASTIGLIONE 29  BOLOGNA ");
		// The configuration is saved before the login screen is built, so that screen starts with
		// these credentials already stored.
		config.save();
		// The login screen copies the service's certificate to the app's files.
		Robolectric.buildActivity(MedCertActivity.class).setup();
		db = new DatabaseHelper(RuntimeEnvironment.getApplication());
	}

	private static String today() {
		// Today's date in the reversed form that the stored receipt, correction and cancellation
		// dates are compared against.
		return DateUtils.reverseDate(DateUtils.getDate());
	}

	/** Presses Send (or Rettifica / Annulla) and confirms on ConfirmDataActivity. */
	private static void sendAndConfirm(InputDataActivity form) {
		click(form, R.id.send);
		// Robolectric records the started confirmation screen but does not run it, so the test
		// builds it from the recorded intent.
		ShadowActivity.IntentForResult confirm = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(ConfirmDataActivity.class.getName(), confirm.intent.getComponent().getClassName());
		ConfirmDataActivity confirmation = Robolectric.buildActivity(ConfirmDataActivity.class, confirm.intent).setup().get();
		click(confirmation, R.id.inviaconconferma);
		// Passing the same intent lets receiveResult find the matching request code; RESULT_OK and
		// the confirmation's own result intent go back to the form.
		shadowOf(form).receiveResult(confirm.intent, Activity.RESULT_OK, shadowOf(confirmation).getResultIntent());
	}

	private static InputDataActivity open(Intent intent) {
		return Robolectric.buildActivity(InputDataActivity.class, intent).setup().get();
	}

	/** Sends a saved certificate and returns the protocol number the service gave it. */
	private String send(CertificatoData saved) throws InterruptedException {
		// The certNumber extra makes the form load the saved certificate instead of starting
		// blank.
		InputDataActivity form = open(TestSupport.formIntent(InputDataActivity.class).putExtra("certNumber", saved.codice));
		sendAndConfirm(form);
		// The form finishes only once sending is over, and then it starts the display screen.
		TestSupport.idleUntil(form::isFinishing);
		Intent display = shadowOf(form).getNextStartedActivity();
		assertEquals(DisplayDataProActivity.class.getName(), display.getComponent().getClassName());
		// The display screen is opened on the protocol number, so that extra is the code the
		// service assigned.
		return display.getStringExtra("certNumber");
	}

	/**
	 * After a successful send, the provisional code _0001 no longer exists, and the row is found
	 * under the protocol with today's receipt date.
	 */
	@Test
	public void sendingStoresTheProtocolAndOpensTheDisplayScreen() throws Exception {
		String protocol = send(TestSupport.saveCertificate("BNCLRA80A41F205X"));

		assertNull(db.getCertificate("_0001"));
		CertificatoData sent = db.getCertificate(protocol);
		assertEquals(today(), sent.dataRicezione);
		// The worker check gave the name the service holds.
		assertEquals("BIANCHI", sent.cognome);
		assertEquals("LAURA", sent.nome);

		CertificatiListActivity list = Robolectric.buildActivity(CertificatiListActivity.class,
				TestSupport.formIntent(CertificatiListActivity.class)).setup().get();
		android.widget.ListView rows = (android.widget.ListView) list.findViewById(R.id.certList);
		// The list's first row shows the protocol label followed by the new code.
		assertEquals(list.getString(R.string.protocollo) + " " + protocol,
				((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.code)).getText().toString());
	}

	@Test
	public void aRejectedCertificateKeepsItsCodeAndShowsTheErrors() throws Exception {
		CertificatoData saved = TestSupport.saveCertificate("BNCLRA80A41F205X");
		// A three-digit CAP, which the service rejects with error 107.
		saved.residenzaCap = "401";
		db.createOrUpdateCertificato(saved);
		InputDataActivity form = open(TestSupport.formIntent(InputDataActivity.class).putExtra("certNumber", saved.codice));
		// The patient section is opened before sending, to check its state after the worker check.
		click(form, R.id.pazienteMore);
		sendAndConfirm(form);
		// Waits until the rejection has been written to the row, which is still under its
		// provisional code.
		TestSupport.idleUntil(() -> !db.getCertificate("_0001").getErrori().isEmpty());
		// The worker check fills the open patient section and leaves it open.
		assertEquals(1, ((ViewGroup) form.findViewById(R.id.pazienteObjects)).getChildCount());
		assertEquals(R.drawable.square_less, form.findViewById(R.id.pazienteMore).getTag());

		String errors = db.getCertificate("_0001").getErrori();
		assertTrue(errors, errors.contains("107 - residenza - Valore non ammesso per cap: 401"));
		assertTrue(TestSupport.toastText().contains("107 - residenza"));
		// A rejected send leaves exactly one row, so nothing is duplicated.
		assertEquals(1, db.getCertificates().size());
	}

	@Test
	public void missingCredentialsOpenThePopupThatStoresThem() throws Exception {
		Configuration config = new Configuration(RuntimeEnvironment.getApplication());
		// An empty password is what makes sending ask for credentials.
		config.setTSPassword("");
		config.save();
		InputDataActivity form = open(TestSupport.formIntent(InputDataActivity.class)
				.putExtra("certNumber", TestSupport.saveCertificate("BNCLRA80A41F205X").codice));
		sendAndConfirm(form);
		// Waits for a dialog that has the password field, since other dialogs can be the latest
		// one while sending is under way.
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.credpassword) != null);

		AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) popup.findViewById(R.id.credpassword)).setText("nuova");
		popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals("nuova", new Configuration(RuntimeEnvironment.getApplication()).getTSPassword());
		// The certificate is still stored under its provisional code after the credentials popup.
		assertNotNull(db.getCertificate("_0001"));
	}

	private DisplayDataProActivity display(String protocol) {
		// Opens the pro display screen on a protocol number, as the form does after a successful
		// send.
		return Robolectric.buildActivity(DisplayDataProActivity.class,
				TestSupport.formIntent(DisplayDataProActivity.class).putExtra("certNumber", protocol)).setup().get();
	}

	/**
	 * Correcting changes the form's title and the Send button's label. The stored row gets today's
	 * correction date and the new end date, and keeps its contacts.
	 */
	@Test
	public void correctingTheEndDateIsRecordedOnTodaysDate() throws Exception {
		String protocol = send(TestSupport.saveCertificate("BNCLRA80A41F205X"));
		DisplayDataProActivity display = display(protocol);
		click(display, R.id.rettifica);

		InputDataActivity form = open(shadowOf(display).getNextStartedActivity());
		assertEquals(form.getString(R.string.rettificaCertificato) + " " + protocol, form.getTitle().toString());
		assertEquals(form.getString(R.string.rettifica), ((TextView) form.findViewById(R.id.send)).getText().toString());
		click(form, R.id.dataFinePicker);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The same picker is used again further down, since the form stays open after the
		// correction.
		TestSupport.pickDate(picker, 2026, 12, 16);
		sendAndConfirm(form);
		TestSupport.idleUntil(() -> db.getCertificate(protocol).dataRettifica != null);

		CertificatoData corrected = db.getCertificate(protocol);
		assertEquals(today(), corrected.dataRettifica);
		assertEquals("16-12-2026", corrected.dataFine);
		assertEquals("3331234567 laura@example.org", corrected.mobile + " " + corrected.email);
		assertEquals("", corrected.getErrori());

		// The service holds the new end date: it now refuses an earlier one than the start.
		TestSupport.pickDate(picker, 2026, 12, 1);
		sendAndConfirm(form);
		TestSupport.idleUntil(() -> !db.getCertificate(protocol).getErrori().isEmpty());
		// A second correction with an end date before the start comes back with error 103 on
		// dataFine.
		assertTrue(db.getCertificate(protocol).getErrori().contains("103 - dataFine"));
	}

	@Test
	public void cancellingIsRecordedWithItsIdAndDate() throws Exception {
		String protocol = send(TestSupport.saveCertificate("BNCLRA80A41F205X"));
		DisplayDataProActivity display = display(protocol);
		click(display, R.id.annulla);

		InputDataActivity form = open(shadowOf(display).getNextStartedActivity());
		assertEquals(form.getString(R.string.annullaCertificato) + " " + protocol, form.getTitle().toString());
		sendAndConfirm(form);
		// Once the progress dialog has gone, the latest dialog is the alert whose positive button
		// completes the cancellation.
		TestSupport.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> db.getCertificate(protocol).dataAnnullamento != null);

		CertificatoData cancelled = db.getCertificate(protocol);
		assertEquals(today(), cancelled.dataAnnullamento);
		assertEquals("", cancelled.getErrori());
		CertificatiListActivity list = Robolectric.buildActivity(CertificatiListActivity.class,
				TestSupport.formIntent(CertificatiListActivity.class)).setup().get();
		android.widget.ListView rows = (android.widget.ListView) list.findViewById(R.id.certList);
		// The list row shows the cancellation date and a dash for the cancellation id.
		assertEquals(list.getString(R.string.dataAnnullamento) + ": " + today() + "\n" + list.getString(R.string.idAnnullamento)
				+ ": -",
				((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.data)).getText().toString());
	}
}
