/*
 * Exercises InputDataActivity on its own: filling from a stored patient, the order of the
 * mandatory-field checks, reopening, saving again and deleting a saved certificate, the barcode
 * scanner hand-off, and the buy message for paid actions. The helpers reach fields inside the
 * expandable sections through the section's container id, because ids such as via, civico and
 * cognome recur in several sections.
 */
package com.jaldezo.medcert;

import static com.jaldezo.medcert.TestSupport.click;
import static com.jaldezo.medcert.TestSupport.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaldezo.medcert.db.CertificatoData;
import com.jaldezo.medcert.db.DatabaseHelper;
import com.jaldezo.medcert.db.PazientiData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CertificateFormTest {

	private DatabaseHelper db;

	@Before
	public void setUp() {
		// makePaid is not called in this class, so the form runs unpaid; the last test relies on
		// that.
		TestSupport.mountExternalStorage();
		db = new DatabaseHelper(RuntimeEnvironment.getApplication());
	}

	private static InputDataActivity startForm(Intent intent) {
		// TestSupport.idle() after setup lets work posted during startup finish before the test
		// reads the form.
		InputDataActivity form = Robolectric.buildActivity(InputDataActivity.class, intent).setup().get();
		TestSupport.idle();
		return form;
	}

	private static void type(Activity activity, int groupId, int id, String text) {
		((EditText) activity.findViewById(groupId).findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int groupId, int id) {
		return ((TextView) activity.findViewById(groupId).findViewById(id)).getText().toString();
	}

	private static void select(Activity activity, int groupId, int id, String item) {
		Spinner spinner = (Spinner) activity.findViewById(groupId).findViewById(id);
		// Every matching item is selected; if none matches, the selection stays as it was.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(item)) {
				spinner.setSelection(i);
			}
		}
		// The idle lets the spinner's listener run, which is how a province loads its comuni and a
		// comune sets the CAP.
		TestSupport.idle();
	}

	private static void leaveFiscalCode(InputDataActivity form, String cf) {
		EditText field = (EditText) form.findViewById(R.id.codiceFiscale);
		field.setText(cf);
		// The focus listener is called directly with false, because leaving the field is what
		// makes the form look up the patient.
		field.getOnFocusChangeListener().onFocusChange(field, false);
		TestSupport.idle();
	}

	private static PazientiData patient(String cf) {
		PazientiData patient = new PazientiData();
		patient.codiceFiscale = cf;
		patient.cognome = "Verdi";
		patient.nome = "Giuseppe";
		patient.mobile = "3471112223";
		patient.email = "giuseppe@example.org";
		patient.provincia = "BO - Bologna";
		patient.citta = "Bologna";
		patient.cap = "40121";
		patient.via = "Via Rizzoli";
		patient.civico = "1";
		return patient;
	}

	@Test
	public void newCertificateIsFilledFromThePatientAndSavedWithAProvisionalCode() {
		db.createOrUpdatePaziente(patient("VRDGPP80A01A944K"));
		InputDataActivity form = startForm(TestSupport.formIntent(InputDataActivity.class));

		// A section opens and, while its surname is empty, closes again.
		click(form, R.id.pazienteMore);
		// An open section holds one inflated layout and a closed one holds none.
		assertEquals(1, ((ViewGroup) form.findViewById(R.id.pazienteObjects)).getChildCount());
		click(form, R.id.pazienteMore);
		assertEquals(0, ((ViewGroup) form.findViewById(R.id.pazienteObjects)).getChildCount());

		// Leaving the fiscal code field fills the patient and residence sections from the stored
		// patient.
		leaveFiscalCode(form, "VRDGPP80A01A944K");
		assertEquals("Verdi", text(form, R.id.pazienteObjects, R.id.cognomepaziente));
		assertEquals("3471112223", text(form, R.id.pazienteObjects, R.id.mobile));
		assertEquals("Via Rizzoli", text(form, R.id.indirizzoResidenzaObjects, R.id.via));
		// Leaving the field again keeps one layout in each open section, and its icon.
		leaveFiscalCode(form, "VRDGPP80A01A944K");
		assertEquals(1, ((ViewGroup) form.findViewById(R.id.pazienteObjects)).getChildCount());
		assertEquals(1, ((ViewGroup) form.findViewById(R.id.indirizzoResidenzaObjects)).getChildCount());
		assertEquals(R.drawable.square_less, form.findViewById(R.id.pazienteMore).getTag());
		assertEquals(R.drawable.square_less, form.findViewById(R.id.residenzaAbitualeMore).getTag());

		// Province -> comuni -> CAP.
		select(form, R.id.indirizzoResidenzaObjects, R.id.comune, "Imola");
		assertEquals("40026", text(form, R.id.indirizzoResidenzaObjects, R.id.cap));
		select(form, R.id.indirizzoResidenzaObjects, R.id.provincia, "RM - Roma");
		select(form, R.id.indirizzoResidenzaObjects, R.id.comune, "Roma");
		assertEquals("00118", text(form, R.id.indirizzoResidenzaObjects, R.id.cap));

		// The certificate section is opened first, so that the fields the test fills afterwards
		// exist.
		click(form, R.id.certificatoMore);
		click(form, R.id.dataFinePicker);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		TestSupport.pickDate(picker, 2026, 12, 24);
		assertEquals("24-12-2026", ((TextView) form.findViewById(R.id.dataFine)).getText().toString());
		type(form, R.id.certificatoObjects, R.id.codiceDiagnosi, "487.1");
		// Saving stores the certificate under the provisional code _0001 and writes the changed
		// residence back to the patient.
		click(form, R.id.save);

		CertificatoData saved = db.getCertificate("_0001");
		assertEquals("VRDGPP80A01A944K", saved.codiceFiscale);
		assertEquals("24-12-2026", saved.dataFine);
		assertEquals("RM - Roma", saved.residenzaProv);
		assertEquals("Roma", saved.residenzaComune);
		assertEquals("00118", saved.residenzaCap);
		// The test never sets a doctor's role, so this value is the form's default.
		assertEquals("S - Medico SSN o convenzionato", saved.ruoloMedico);
		assertEquals("487.1", saved.codiceDiagnosi);
		assertEquals("Roma", db.getPaziente("VRDGPP80A01A944K").citta);
	}

	@Test
	public void mandatoryFieldsAreCheckedInTheCodeOrder() {
		InputDataActivity form = startForm(TestSupport.formIntent(InputDataActivity.class));
		// Each save shows the message for the first missing field in this order and stores
		// nothing. fixes[i] cures exactly the gap that expected[i] reports.
		int[] expected = { R.string.codiceFiscaleMandatory, R.string.dataInizioMandatory, R.string.diagnosiMandatory,
				R.string.resViaMandatory, R.string.resCivicoMandatory, R.string.repViaMandatory };
		// Opening the certificate section alone clears the start-date message; a reperibilità
		// surname makes that section's street and number mandatory.
		Runnable[] fixes = {
				() -> ((EditText) form.findViewById(R.id.codiceFiscale)).setText("VRDGPP80A01A944K"),
				() -> click(form, R.id.certificatoMore),
				() -> type(form, R.id.certificatoObjects, R.id.noteDiagnosi, "Lombalgia"),
				() -> { click(form, R.id.residenzaAbitualeMore); type(form, R.id.indirizzoResidenzaObjects, R.id.via, "Via Roma"); },
				() -> { type(form, R.id.indirizzoResidenzaObjects, R.id.civico, "2");
					click(form, R.id.indirizzoReperibilitaMore);
					type(form, R.id.indirizzoReperibilitaObjects, R.id.cognome, "Rossi"); },
				() -> { type(form, R.id.indirizzoReperibilitaObjects, R.id.via, "Via Po");
					type(form, R.id.indirizzoReperibilitaObjects, R.id.civico, "5"); } };
		for (int i = 0; i < expected.length; i++) {
			click(form, R.id.save);
			assertEquals(form.getString(expected[i]), toastText());
			assertNull(db.getCertificate("_0001"));
			fixes[i].run();
		}
		// With every gap fixed, the next save stores the row, including the reperibilità surname.
		click(form, R.id.save);
		assertEquals("Rossi", db.getCertificate("_0001").reperibilitaCognome);
	}

	@Test
	public void savedCertificateReopensAsSavedAndCanBeDeleted() {
		CertificatoData stored = TestSupport.saveCertificate("BNCLRA80A41F205X");
		InputDataActivity form = startForm(TestSupport.formIntent(InputDataActivity.class).putExtra("certNumber", stored.codice));
		// A stored certificate reopens with the standard title followed by its provisional code.
		assertEquals(form.getString(R.string.datiCertificato) + " _0001", form.getTitle().toString());

		// Both sections are opened so that their fields exist and show the stored values.
		click(form, R.id.residenzaAbitualeMore);
		click(form, R.id.certificatoMore);
		assertEquals("Bologna", ((Spinner) form.findViewById(R.id.indirizzoResidenzaObjects).findViewById(R.id.comune)).getSelectedItem());
		assertEquals("Via Zamboni", text(form, R.id.indirizzoResidenzaObjects, R.id.via));
		assertEquals("14-12-2026", ((TextView) form.findViewById(R.id.dataInizio)).getText().toString());
		assertEquals("18-12-2026", ((TextView) form.findViewById(R.id.dataFine)).getText().toString());
		assertEquals("A - Ambulatoriale", ((Spinner) form.findViewById(R.id.visita)).getSelectedItem());
		assertEquals("Influenza", text(form, R.id.certificatoObjects, R.id.noteDiagnosi));
		assertTrue(((CheckBox) form.findViewById(R.id.trauma)).isChecked());
		assertFalse(((CheckBox) form.findViewById(R.id.giornataLavorata)).isChecked());

		// Saved again under the same code.
		((CheckBox) form.findViewById(R.id.giornataLavorata)).setChecked(true);
		// The save goes to the same code _0001, which the single-row count below confirms.
		click(form, R.id.save);
		CertificatoData resaved = db.getCertificate("_0001");
		assertEquals("true", resaved.giornataLavorata);
		// The patient section was closed, so the stored e-mail and mobile are kept.
		assertEquals("3331234567 laura@example.org", resaved.mobile + " " + resaved.email);
		click(form, R.id.pazienteMore);
		assertEquals("Bianchi", text(form, R.id.pazienteObjects, R.id.cognomepaziente));
		assertEquals(1, db.getCertificates().size());

		click(form, R.id.delete);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// No leaves the certificate in place; Yes deletes it, starts the list screen and finishes
		// the form.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		assertEquals(1, db.getCertificates().size());
		click(form, R.id.delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertTrue(db.getCertificates().isEmpty());
		assertEquals(CertificatiListActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		assertTrue(form.isFinishing());
	}

	/** Makes the zxing barcode scanner app available, as when it is installed on the phone. */
	static void installScanner() {
		// Registers an activity for the scanner's SCAN action with the default category, so the
		// form finds a scanner to start.
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
	}

	static Intent scanned(String contents) {
		// The extras that the form reads from a scan result: the scanned text and its barcode
		// format.
		return new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "CODE_39");
	}

	@Test
	public void scannedFiscalCodeLoadsThePatient() {
		db.createOrUpdatePaziente(patient("VRDGPP80A01A944K"));
		installScanner();
		InputDataActivity form = startForm(TestSupport.formIntent(InputDataActivity.class));
		// The qrcode button starts the scan for a result; the test answers it with receiveResult.
		click(form, R.id.qrcode);

		Intent scan = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// A successful scan fills the fiscal code field and loads the stored patient into the
		// patient section.
		shadowOf(form).receiveResult(scan, Activity.RESULT_OK, scanned("VRDGPP80A01A944K"));
		assertEquals("VRDGPP80A01A944K", ((EditText) form.findViewById(R.id.codiceFiscale)).getText().toString());
		assertEquals("Giuseppe", text(form, R.id.pazienteObjects, R.id.nomepaziente));
	}

	@Test
	public void paidActionsShowTheBuyMessageWhileUnpaid() {
		InputDataActivity form = startForm(TestSupport.formIntent(InputDataActivity.class));
		// The toast text expected from every paid action: the not-available message followed by
		// the buy message.
		String buy = form.getString(R.string.functionNotAvailable) + " " + form.getString(R.string.buy);

		click(form, R.id.send);
		assertEquals(buy, toastText());
		// Besides the toast, Send opens the app's store page.
		assertEquals("market://details?id=com.jaldezo.medcertpro", shadowOf(form).getNextStartedActivity().getDataString());
		for (int item : new int[] { R.id.menuConfigureMail, R.id.backup, R.id.restore }) {
			// Configuring mail, backing up and restoring each open the same store page.
			form.onOptionsItemSelected(new RoboMenuItem(item));
			assertEquals("market://details?id=com.jaldezo.medcertpro", shadowOf(form).getNextStartedActivity().getDataString());
		}
		// Nothing further is queued, so each action started exactly one activity.
		assertNull(shadowOf(form).getNextStartedActivity());
	}
}
