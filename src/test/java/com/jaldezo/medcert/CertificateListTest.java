/*
 * Tests the certificate list and the free display screen. The first test stores one saved
 * certificate that carries an error and one sent certificate. It then checks how each row is drawn
 * and which screen a click on it opens. The second test marks a certificate as sent with an
 * availability address and opens it by its protocol number. It checks that every action button
 * only links to the market page and that pressing back returns to the list.
 */
package com.jaldezo.medcert;

import static com.jaldezo.medcert.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldezo.medcert.db.CertificatoData;
import com.jaldezo.medcert.db.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CertificateListTest {

	/**
	 * Runs before each test. MedCertActivityTest expects the database file on external storage, so
	 * the helpers that save certificates need it mounted.
	 */
	@Before
	public void setUp() {
		TestSupport.mountExternalStorage();
	}

	/**
	 * Casts the found view to TextView, so the id must name a TextView inside the row; a missing
	 * id gives null and fails with a NullPointerException.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsSavedAndSentRowsAndOpensThem() {
		CertificatoData saved = TestSupport.saveCertificate("BNCLRA80A41F205X");
		// The error is added after the helper has saved the certificate, so the record is written
		// again below for the list to see it.
		saved.addErrore("Codice diagnosi non valido");
		new DatabaseHelper(RuntimeEnvironment.getApplication()).createOrUpdateCertificato(saved);
		TestSupport.sendCertificate("RSSMRA70A01H501S", "12345678");

		// setup() takes the activity through create, start and resume, so the list is already
		// filled when it is read.
		CertificatiListActivity list = Robolectric.buildActivity(CertificatiListActivity.class,
				TestSupport.formIntent(CertificatiListActivity.class)).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.certList);
		// One row for the saved certificate and one for the sent one; the saved one is expected at
		// position 0.
		assertEquals(2, rows.getCount());

		// Passing null as the convert view makes the adapter build a fresh row, which can be
		// inspected without laying out the ListView.
		View savedRow = rows.getAdapter().getView(0, null, rows);
		// A saved certificate shows its local number after the "numero" label, while a sent one
		// shows its protocol after the "protocollo" label.
		assertEquals(list.getString(R.string.numero) + " _0001", text(savedRow, R.id.code));
		assertEquals("Bianchi Laura", text(savedRow, R.id.nome));
		assertEquals(list.getString(R.string.dataRilascio) + ": 14-12-2026", text(savedRow, R.id.data));
		assertEquals(View.VISIBLE, savedRow.findViewById(R.id.errore).getVisibility());
		assertTrue(text(savedRow, R.id.errore).contains("Codice diagnosi non valido"));
		// getCreatedFromResId gives the resource the drawable was loaded from, so the icon is
		// compared by resource id rather than by image.
		assertEquals(R.drawable.save_error, shadowOf(((ImageView) savedRow.findViewById(R.id.flagSent)).getDrawable()).getCreatedFromResId());

		View sentRow = rows.getAdapter().getView(1, null, rows);
		assertEquals(list.getString(R.string.protocollo) + " 12345678", text(sentRow, R.id.code));
		// INVISIBLE, not GONE: the row without an error keeps the space of the error text.
		assertEquals(View.INVISIBLE, sentRow.findViewById(R.id.errore).getVisibility());
		assertEquals(R.drawable.send, shadowOf(((ImageView) sentRow.findViewById(R.id.flagSaved)).getDrawable()).getCreatedFromResId());

		// Arguments are the row view, its position and its id; the click listener decides from the
		// clicked item which screen to open.
		rows.performItemClick(savedRow, 0, 0);
		// getNextStartedActivity removes the intent it returns, so each call reads the next start
		// in order.
		Intent form = shadowOf(list).getNextStartedActivity();
		assertEquals(InputDataActivity.class.getName(), form.getComponent().getClassName());
		assertEquals("_0001", form.getStringExtra("certNumber"));
		rows.performItemClick(sentRow, 1, 1);
		Intent display = shadowOf(list).getNextStartedActivity();
		assertEquals(DisplayDataActivity.class.getName(), display.getComponent().getClassName());
		assertEquals("12345678", display.getStringExtra("certNumber"));
	}

	@Test
	public void displayScreenShowsTheSentCertificateAndOffersOnlyTheBuyMessage() {
		// The certificate is saved first and then marked as sent, so the display screen finds it
		// under the protocol number.
		CertificatoData sent = TestSupport.saveCertificate("BNCLRA80A41F205X");
		sent.reperibilitaCognome = "Neri";
		sent.reperibilitaProv = "MO - Modena";
		sent.reperibilitaComune = "Modena";
		sent.reperibilitaCap = "41121";
		sent.reperibilitaVia = "Via Emilia";
		sent.reperibilitaCivico = "10";
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		db.createOrUpdateCertificato(sent);
		// Passes the local code together with the new protocol number, which becomes the key used
		// to open it below.
		db.updateSentCertificato(sent.codice, "87654321", "DataRicezione", "14-12-2026", "Bianchi", "Laura");

		DisplayDataActivity display = Robolectric.buildActivity(DisplayDataActivity.class,
				TestSupport.formIntent(DisplayDataActivity.class).putExtra("certNumber", "87654321")).setup().get();
		// The title is expected to end with the protocol number after a colon.
		assertTrue(display.getTitle().toString().endsWith(": 87654321"));
		assertEquals("Bianchi Laura", ((TextView) display.findViewById(R.id.cognomeNome)).getText().toString());
		assertEquals("18-12-2026", ((TextView) display.findViewById(R.id.dataFine)).getText().toString());
		assertEquals("S - Medico SSN o convenzionato", ((TextView) display.findViewById(R.id.ruolo)).getText().toString());
		// Residence and availability are each drawn as a child view inside their container; the
		// first child holds the address fields.
		ViewGroup residence = (ViewGroup) ((ViewGroup) display.findViewById(R.id.residenza)).getChildAt(0);
		assertEquals("Via Zamboni", text(residence, R.id.via));
		// The residence block has no surname field, while the availability block below does.
		assertNull(residence.findViewById(R.id.cognome));
		ViewGroup availability = (ViewGroup) ((ViewGroup) display.findViewById(R.id.reperibilita)).getChildAt(0);
		assertEquals("Neri", text(availability, R.id.cognome));
		// The confirm-and-send button is absent from this screen.
		assertNull(display.findViewById(R.id.inviaconconferma));

		// Each of the six actions is expected to start an intent for the same market URI instead
		// of doing its work.
		for (int button : new int[] { R.id.rettifica, R.id.annulla, R.id.inviaSms, R.id.inviaEmail, R.id.print, R.id.delete }) {
			click(display, button);
			assertEquals("market://details?id=com.jaldezo.medcertpro", shadowOf(display).getNextStartedActivity().getDataString());
		}
		// Back starts the list again carrying the ASL code from the form intent, then finishes
		// this screen.
		display.onBackPressed();
		Intent back = shadowOf(display).getNextStartedActivity();
		assertEquals(CertificatiListActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("105", back.getStringExtra("aslCode"));
		assertTrue(display.isFinishing());
	}
}
