/*
 * Drives the patient list and patient card activities under Robolectric, against a database seeded
 * with one patient. setUp saves a test certificate, builds a patient from it and adds a landline,
 * so every test starts with exactly one patient whose fiscal code, name and residence come from
 * that certificate. The tests check which activity each list action starts and with which extras,
 * and that the card loads, edits, saves and deletes rows through DatabaseHelper. They also check
 * that a scan result fills a new card. The helpers type into fields and pick spinner items by
 * their text, idling the main looper so that posted work runs before any assertion.
 */
package com.jaldezo.medcert;

import static com.jaldezo.medcert.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.jaldezo.medcert.db.DatabaseHelper;
import com.jaldezo.medcert.db.PazientiData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PatientsTest {

	/**
	 * Built on the same application context as the activities, so the tests read back what the
	 * screens wrote.
	 */
	private DatabaseHelper db;

	@Before
	public void setUp() {
		TestSupport.mountExternalStorage();
		db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		TestSupport.saveCertificate("BNCLRA80A41F205X");
		// On a fresh database the first certificate saved gets the provisional code "_0001", so
		// this reads back the one just stored and builds the patient from its fields.
		PazientiData patient = new PazientiData(db.getCertificate("_0001"));
		patient.telefono = "051223344";
		// The card test later expects this landline, which the test certificate itself does not
		// set.
		db.createOrUpdatePaziente(patient);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Picks by displayed text; the loop does not stop at a match, so with duplicates the last one
	 * wins, and with no match the selection stays as it was.
	 */
	private static void select(Activity activity, int id, String item) {
		Spinner spinner = (Spinner) activity.findViewById(id);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(item)) {
				spinner.setSelection(i);
			}
		}
		// Idling runs the selection callbacks posted to the main looper, such as the province
		// change that refills the CAP field.
		TestSupport.idle();
	}

	@Test
	public void listOpensTheFormOrThePatientCard() {
		PazientiListActivity list = Robolectric.buildActivity(PazientiListActivity.class,
				TestSupport.formIntent(PazientiListActivity.class)).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.pazientiList);
		assertEquals(1, rows.getCount());

		// Without populating, the ListView has no child views and getChildAt(0) below would return
		// null.
		shadowOf(rows).populateItems();
		list.findViewById(R.id.modifyPaziente).performClick();
		// getNextStartedActivity takes the oldest unread start, so each check reads the intent of
		// the click just made.
		Intent card = shadowOf(list).getNextStartedActivity();
		assertEquals(ModifyPazienteActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("BNCLRA80A41F205X", card.getStringExtra("cf"));

		View row = rows.getChildAt(0);
		rows.performItemClick(row, 0, 0);
		Intent form = shadowOf(list).getNextStartedActivity();
		assertEquals(InputDataActivity.class.getName(), form.getComponent().getClassName());
		assertEquals("BNCLRA80A41F205X", form.getStringExtra("cf"));
		// The name comes from the stored patient, and "080" from the regionCode extra that
		// formIntent put on the list's own intent.
		assertEquals("Laura", form.getStringExtra("nome"));
		assertEquals("080", form.getStringExtra("regionCode"));
		assertTrue(list.isFinishing());
	}

	@Test
	public void cardEditsAndDeletesAPatient() {
		PazientiData stored = db.getPaziente("BNCLRA80A41F205X");
		// A CAP other than the certificate's 40121, so the check below can tell the stored value
		// from one filled in by the comune.
		stored.cap = "40141";
		db.createOrUpdatePaziente(stored);
		ModifyPazienteActivity card = Robolectric.buildActivity(ModifyPazienteActivity.class,
				new Intent().putExtra("cf", "BNCLRA80A41F205X")).setup().get();
		TestSupport.idle();
		// An existing patient's fiscal code is its key, so the field is locked and the layout has
		// no scan button.
		assertFalse(card.findViewById(R.id.codiceFiscale).isEnabled());
		assertNull(card.findViewById(R.id.qrcode));
		assertEquals("051223344", ((EditText) card.findViewById(R.id.telefono)).getText().toString());
		assertEquals("Bologna", ((Spinner) card.findViewById(R.id.comune)).getSelectedItem());
		// Opening the card keeps the stored CAP, not the comune's.
		assertEquals("40141", ((EditText) card.findViewById(R.id.cap)).getText().toString());

		type(card, R.id.mobile, "3200000000");
		// Changing the province replaces the CAP with the new comune's, here 90121, and the save
		// stores the comune Palermo as citta.
		select(card, R.id.provincia, "PA - Palermo");
		assertEquals("90121", ((EditText) card.findViewById(R.id.cap)).getText().toString());
		click(card, R.id.save);
		PazientiData saved = db.getPaziente("BNCLRA80A41F205X");
		assertEquals("3200000000", saved.mobile);
		assertEquals("PA - Palermo", saved.provincia);
		assertEquals("Palermo", saved.citta);
		assertTrue(card.isFinishing());

		ModifyPazienteActivity again = Robolectric.buildActivity(ModifyPazienteActivity.class,
				new Intent().putExtra("cf", "BNCLRA80A41F205X")).setup().get();
		// A fresh card on the same patient checks that delete removes the row and reports it with
		// the pazienteDeleted toast.
		click(again, R.id.delete);
		assertNull(db.getPaziente("BNCLRA80A41F205X"));
		assertEquals(again.getString(R.string.pazienteDeleted), TestSupport.toastText());
	}

	@Test
	public void newPatientCardScansTheFiscalCodeAndKeepsThePhone() {
		CertificateFormTest.installScanner();
		// Without a "cf" extra, the card opens for a new patient and shows the qrcode button.
		ModifyPazienteActivity card = Robolectric.buildActivity(ModifyPazienteActivity.class).setup().get();
		click(card, R.id.qrcode);
		Intent scan = shadowOf(card).getNextStartedActivityForResult().intent;
		// Feeding the scan result back through receiveResult reaches the card's onActivityResult,
		// which writes the code into the fiscal-code field.
		shadowOf(card).receiveResult(scan, Activity.RESULT_OK, CertificateFormTest.scanned("VRDGPP80A01A944K"));
		assertEquals("VRDGPP80A01A944K", ((EditText) card.findViewById(R.id.codiceFiscale)).getText().toString());

		type(card, R.id.cognome, "Verdi");
		type(card, R.id.telefono, "0612345678");
		type(card, R.id.via, "Via Appia");
		// Only surname, phone and street are typed, and the save still creates a row keyed by the
		// scanned code.
		click(card, R.id.save);
		PazientiData saved = db.getPaziente("VRDGPP80A01A944K");
		assertEquals("Verdi", saved.cognome);
		assertEquals("0612345678", saved.telefono);
	}

	@Test
	public void addingAPatientIsPaid() {
		PazientiListActivity list = Robolectric.buildActivity(PazientiListActivity.class,
				TestSupport.formIntent(PazientiListActivity.class)).setup().get();
		// setUp never calls makePaid, so in the free edition the add button opens a market: link
		// to the pro package instead of a form.
		click(list, R.id.addPaziente);
		assertEquals("market://details?id=com.jaldezo.medcertpro", shadowOf(list).getNextStartedActivity().getDataString());
	}
}
