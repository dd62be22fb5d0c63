/*
 * Exercises DatabaseHelper directly on a fresh database in each test. It covers how certificates
 * get and keep their provisional codes, and how dates and zero-led text come back. It also covers
 * the province, comune and CAP tables, and the patient upsert and line format. Certificates are
 * built with only a fiscal code and one date repeated in all three date fields, which is enough
 * for the helper to insert a row.
 */
package com.jaldezo.medcert.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jaldezo.medcert.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	private DatabaseHelper db;

	@Before
	public void setUp() {
		TestSupport.mountExternalStorage();
		db = new DatabaseHelper(RuntimeEnvironment.getApplication());
	}

	/**
	 * Sets only the fiscal code, and gives release, start and end the same day string, passed
	 * without zero padding.
	 */
	private static CertificatoData certificate(String cf, String start) {
		CertificatoData data = new CertificatoData();
		data.codiceFiscale = cf;
		data.dataRilascio = start;
		data.dataInizio = start;
		data.dataFine = start;
		return data;
	}

	@Test
	public void provisionalCodesFollowTheRowAndUpdatesKeepThem() {
		CertificatoData first = certificate("AAAAAA80A01A944A", "1-2-2026");
		CertificatoData second = certificate("BBBBBB80A01A944B", "15-12-2026");
		assertTrue(db.createOrUpdateCertificato(first));
		assertTrue(db.createOrUpdateCertificato(second));
		// The insert writes the new code back into the object it was given, in insertion order:
		// the first row gets "_0001" and the second "_0002".
		assertEquals("_0001", first.codice);
		assertEquals("_0002", second.codice);

		second.noteDiagnosi = "Febbre";
		// A code already on a row makes the call an update, so the code stays the same and the row
		// count stays at two.
		assertTrue(db.createOrUpdateCertificato(second));
		assertEquals("_0002", second.codice);
		assertEquals("Febbre", db.getCertificate("_0002").noteDiagnosi);
		assertEquals(2, db.getCertificates().size());

		// A code that no row has is not written.
		CertificatoData unknown = certificate("CCCCCC80A01A944C", "1-1-2026");
		unknown.codice = "_0099";
		assertFalse(db.createOrUpdateCertificato(unknown));
		assertNull(db.getCertificate("_0099"));
	}

	@Test
	public void datesGoBackAsDayMonthYear() {
		CertificatoData data = certificate("AAAAAA80A01A944A", "7-1-2026");
		data.dataFine = "31-12-2026";
		// The first save assigns data.codice, so the second save below updates that same row.
		db.createOrUpdateCertificato(data);

		data.reperibilitaCap = "05100";
		data.codiceDiagnosi = "0088";
		db.createOrUpdateCertificato(data);

		CertificatoData read = db.getCertificate(data.codice);
		// Text columns keep leading zeros.
		assertEquals("05100", read.reperibilitaCap);
		assertEquals("0088", read.codiceDiagnosi);
		// The start day "7-1-2026" comes back zero-padded as "07-01-2026".
		assertEquals("07-01-2026", read.dataInizio);
		assertEquals("31-12-2026", read.dataFine);
		// Stays null until the certificate is marked as sent.
		assertNull(read.dataRicezione);

		// Marking a certificate as sent replaces its provisional code with the protocol, so the
		// row is then found under "99887766" and carries the receipt date.
		assertTrue(db.updateSentCertificato(data.codice, "99887766", "DataRicezione", "17-12-2026", "Rossi", "Mario"));
		assertEquals("17-12-2026", db.getCertificate("99887766").dataRicezione);
		// "_0042" matches no row, so nothing is updated and the call returns false.
		assertFalse(db.updateSentCertificato("_0042", "1", "DataRicezione", "17-12-2026", "Rossi", "Mario"));
	}

	@Test
	public void everyProvinceHasItsComuniAndEachComuneItsCap() {
		// The table holds 107 provinces. Each item's text, such as "BO - Bologna", yields its code
		// through getCodeFromItem, and that code must give a non-null comuni list.
		assertEquals(107, db.getProvince().size());
		for (ProvinciaData province : db.getProvince()) {
			assertNotNull(province.toString(), db.getComuni(ProvinciaData.getCodeFromItem(province.toString())));
		}
		assertTrue(db.getComuni("BO").containsAll(Arrays.asList("Bologna", "Imola", "Valsamoggia")));
		assertEquals("40026", db.getCap("Imola"));
		// The CAP is read as text, so the leading zero of 00118 survives.
		assertEquals("00118", db.getCap("Roma"));
	}

	@Test
	public void patientUpsertKeepsStoredValuesForEmptyFields() {
		PazientiData patient = new PazientiData();
		patient.codiceFiscale = "VRDGPP80A01A944K";
		patient.cognome = "Verdi";
		patient.nome = "Giuseppe";
		patient.email = "giuseppe@example.org";
		patient.telefono = "051998877";
		patient.mobile = "3471112223";
		patient.via = "Via Rizzoli";
		assertTrue(db.createOrUpdatePaziente(patient));
		assertEquals("051998877", db.getPaziente("VRDGPP80A01A944K").telefono);

		PazientiData update = new PazientiData();
		update.codiceFiscale = "VRDGPP80A01A944K";
		update.mobile = "3209998887";
		update.via = "Via Indipendenza";
		// The update carries only the fiscal code, mobile and street; its null fields leave the
		// stored values alone, and its set fields overwrite them.
		assertTrue(db.createOrUpdatePaziente(update));

		PazientiData stored = db.getPaziente("VRDGPP80A01A944K");
		assertEquals("Verdi", stored.cognome);
		assertEquals("Giuseppe", stored.nome);
		assertEquals("giuseppe@example.org", stored.email);
		assertEquals("051998877", stored.telefono);
		assertEquals("3209998887", stored.mobile);
		assertEquals("Via Indipendenza", stored.via);
		// The fiscal code is the same, so the update changed the existing row instead of adding a
		// second one.
		assertEquals(1, db.getPazienti().size());
	}

	@Test
	public void patientLinesRoundTripThroughTheBackupFormat() {
		PazientiData patient = new PazientiData();
		patient.codiceFiscale = "VRDGPP80A01A944K";
		patient.cognome = "Verdi";
		patient.via = "Via Rizzoli";
		patient.telefono = "051998877";
		// toString gives the line format that the constructor parses back, and a second toString
		// reproduces the first.
		PazientiData read = new PazientiData(patient.toString());
		assertEquals(patient.toString(), read.toString());
		assertEquals("051998877", read.telefono);
		assertNull(read.nome);
		// Unset fields come back null, not as empty strings.
		assertNull(read.mobile);
		// A line with only two fields is not parsed at all, so even the fiscal code stays null.
		assertNull(new PazientiData("VRDGPP80A01A944K;Verdi").codiceFiscale);
	}
}
