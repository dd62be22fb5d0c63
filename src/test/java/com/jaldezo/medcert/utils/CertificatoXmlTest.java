/*
 * Builds each kind of web-service request with CertificatoXml or InterrogazioneLavoratoreXml,
 * posts it through SendCertificate, and checks what the matching parser writes back into the data
 * objects. setUp saves a test-type configuration with PIN, doctor's fiscal code, password, region
 * and ASL, which the builders and posts read. sent() supplies a certificate the service has
 * already accepted, so the correction, listing and cancellation tests start from a real protocol.
 * The parsers return true or false, or an error string for the worker query, and they record the
 * service's errors on the certificate as "code - field - message" entries.
 */
package com.jaldezo.medcert.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jaldezo.medcert.R;
import com.jaldezo.medcert.SendCertificate;
import com.jaldezo.medcert.TestSupport;
import com.jaldezo.medcert.db.CertificatoData;

import certservice.CertService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The request builders and reply parsers, against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CertificatoXmlTest {

	/**
	 * A relative path to the certificate file the builders take, resolved against the working
	 * directory of the test run.
	 */
	private static final String CERT = "src/main/res/raw/sanitelcf.cer";
	private Context context;
	private Configuration config;

	@Before
	public void setUp() throws Exception {
		CertService.shared();
		TestSupport.mountExternalStorage();
		context = RuntimeEnvironment.getApplication();
		config = new Configuration(context);
		config.setPin("1234567890");
		config.setDoctorCF("RSSMRA70A01H501S");
		config.setTSPassword("segreta");
		// The test type here, unlike the production type that TestSupport.saveCredentials stores.
		config.setWsType(Configuration.WSTYPE_TEST);
		config.setRegione("080 - Regione Emilia Romagna");
		config.setAsl("105 (BO) - BOLOGNA VIA CASTIGLIONE 29  BOLOGNA ");
		config.save();
	}

	/**
	 * The shared certificate with the given PIN, a home visit, no diagnosis code, and a note whose
	 * ampersand the XML must escape.
	 */
	private static CertificatoData certificate(String pin) {
		CertificatoData data = TestSupport.certificate("BNCLRA80A41F205X");
		data.pinCode = pin;
		data.visita = "D - Domiciliare";
		data.codiceDiagnosi = null;
		data.noteDiagnosi = "Influenza & febbre";
		return data;
	}

	private String post(int type, String xml) throws Exception {
		// Each call makes a new SendCertificate of the given request type, submits it with the raw
		// certservicetest resource, and returns the reply text for the parsers.
		return new SendCertificate(type, xml, config).submit(context.getResources().openRawResource(R.raw.certservicetest));
	}

	private CertificatoData sent() throws Exception {
		CertificatoData data = certificate("1234567890");
		// Parsing the acceptance puts the returned protocol into codice.
		assertTrue(CertificatoXml.parseSendResponse(post(SendCertificate.TYPE_CERTIFICATO, CertificatoXml.send(data, CERT, config)), data));
		return data;
	}

	@Test
	public void sendBuilderFollowsThePinLengthRuleAndIsAccepted() throws Exception {
		CertificatoData data = certificate("1234567890");
		String xml = CertificatoXml.send(data, CERT, config);
		assertTrue(xml.contains("<pincode>"));
		// A 10-digit PIN goes in a pincode element, and neither the PIN nor the worker's fiscal
		// code appears in clear in the request.
		assertFalse(xml.contains("1234567890"));
		assertFalse(xml.contains("BNCLRA80A41F205X"));
		assertFalse(xml.contains("<reperibilita>"));
		assertFalse(xml.contains("<codiceDiagnosi>"));
		// Coded values go as their leading code, so "BO - Bologna" becomes BO and "S - Medico..."
		// becomes S, and the end date "18-12-2026" is turned into 2026-12-18.
		assertTrue(xml.contains("<provincia>BO</provincia>"));
		assertTrue(xml.contains("<ruoloMedico>S</ruoloMedico>"));
		assertTrue(xml.contains("<visita>D</visita>"));
		assertTrue(xml.contains("<dataFine>2026-12-18</dataFine>"));
		assertTrue(xml.contains("<noteDiagnosi>Influenza &amp; febbre</noteDiagnosi>"));
		assertTrue(CertificatoXml.parseSendResponse(post(SendCertificate.TYPE_CERTIFICATO, xml), data));
		// On acceptance, codice is replaced with the numeric protocol and the receipt date is set
		// to today, in the form that reverseDate gives.
		assertTrue(data.codice.matches("[0-9]+"));
		assertEquals(DateUtils.reverseDate(DateUtils.getDate()), data.dataRicezione);

		// Any other length goes as the doctor's fiscal code, in clear, without a pincode.
		CertificatoData byFiscalCode = certificate("RSSMRA70A01H501S");
		xml = CertificatoXml.send(byFiscalCode, CERT, config);
		assertFalse(xml.contains("<pincode>"));
		assertTrue(xml.contains("<codiceFiscale>RSSMRA70A01H501S</codiceFiscale>"));
		assertTrue(CertificatoXml.parseSendResponse(post(SendCertificate.TYPE_CERTIFICATO, xml), byFiscalCode));
	}

	@Test
	public void parsersReadRejectionsAndFaults() throws Exception {
		CertificatoData data = certificate("1234567890");
		data.dataFine = "10-12-2026";
		data.agevolazioni = "X - Sconosciuta";
		// The end date 10-12-2026 falls before the start 14-12-2026, and the facilitation code is
		// unknown, so the service rejects the request with two errors, 107 listed before 103.
		assertFalse(CertificatoXml.parseSendResponse(post(SendCertificate.TYPE_CERTIFICATO, CertificatoXml.send(data, CERT, config)), data));
		assertEquals(2, data.getErrorList().size());
		assertEquals("107 - malattia - Valore non ammesso per agevolazioni: X", data.getErrorList().get(0));
		assertEquals("103 - malattia - Data fine precedente alla data inizio", data.getErrorList().get(1));
		// Stored as one ";"-joined text, the errors come back one by one, after a leading ";" too.
		data.setErrori(";" + data.getErrori());
		// The leading separator adds an entry in front, which moves the former first error to
		// index 1.
		assertEquals("107 - malattia - Valore non ammesso per agevolazioni: X", data.getErrorList().get(1));

		// A truncated envelope is refused, and the unexpected-error message is now first in the
		// list.
		assertFalse(CertificatoXml.parseSendResponse(post(SendCertificate.TYPE_CERTIFICATO, "<soapenv:Envelope"), data));
		assertEquals("Errore inaspettato: Richiesta non leggibile", data.getErrorList().get(0));

		CertificatoData worker = new CertificatoData();
		// The worker query returns null on success and fills surname and name from the reply.
		assertNull(InterrogazioneLavoratoreXml.parseSendResponse(post(SendCertificate.TYPE_INTERROGAZIONE_LAVORATORE,
				InterrogazioneLavoratoreXml.send("VRDGPP80A01A944K", config, CERT)), worker));
		assertEquals("VERDI", worker.cognome);
		assertEquals("GIUSEPPE", worker.nome);
		// For a worker not on record it returns the error entry instead.
		assertEquals("106 - lavoratore - Lavoratore non presente in anagrafe",
				InterrogazioneLavoratoreXml.parseSendResponse(post(SendCertificate.TYPE_INTERROGAZIONE_LAVORATORE,
						InterrogazioneLavoratoreXml.send("NRELCU90A01F205Z", config, CERT)), worker));
	}

	@Test
	public void correctionKeepsTheIdAndDatesItToday() throws Exception {
		CertificatoData data = sent();
		String id = data.codice;
		data.dataFine = "20-12-2026";
		// The correction request carries the new end date, converted as in send.
		String xml = CertificatoXml.modify(data, CERT, config);
		assertTrue(xml.contains("<dataFine>2026-12-20</dataFine>"));
		assertTrue(CertificatoXml.parseModifyResponse(post(SendCertificate.TYPE_RETTIFICA, xml), data));
		assertEquals(id, data.codice);
		// The id stays the same; the correction date is set to today.
		assertEquals(DateUtils.reverseDate(DateUtils.getDate()), data.dataRettifica);
	}

	@Test
	public void listReplyGivesTheWorkersCertificates() throws Exception {
		CertificatoData data = sent();
		CriteriaData criteria = new CriteriaData();
		criteria.codiceFiscale = data.codiceFiscale;
		criteria.pinCode = "1234567890";
		List<CertificatoData> list = new ArrayList<CertificatoData>();
		// The reply is parsed into list; every entry must have an id and a start date, and one of
		// them must be the certificate just sent.
		assertTrue(CertificatoXml.parseListResponse(post(SendCertificate.TYPE_LIST, CertificatoXml.list(criteria, CERT, config)), list));
		boolean found = false;
		for (CertificatoData listed : list) {
			assertTrue(listed.codice != null && listed.dataInizio != null);
			found |= listed.codice.equals(data.codice);
		}
		assertTrue(found);
	}

	@Test
	public void aSecondCancellationCountsAsCancelled() throws Exception {
		CertificatoData data = sent();
		assertTrue(CertificatoXml.parseRemoveResponse(post(SendCertificate.TYPE_ANNULLAMENTO, CertificatoXml.remove(data, CERT, config)), data));
		// A first cancellation fills codiceAnnullamento with a numeric code.
		assertTrue(data.codiceAnnullamento.matches("[0-9]+"));

		// Error 105, already cancelled, is taken as success; the error stays recorded.
		assertTrue(CertificatoXml.parseRemoveResponse(post(SendCertificate.TYPE_ANNULLAMENTO, CertificatoXml.remove(data, CERT, config)), data));
		assertEquals("105 - idCertificato - Certificato gia' annullato", data.getErrorList().get(0));

		// Protocol "1" names no certificate of this worker, so the service answers 104 and the
		// parse fails.
		data.codice = "1";
		assertFalse(CertificatoXml.parseRemoveResponse(post(SendCertificate.TYPE_ANNULLAMENTO, CertificatoXml.remove(data, CERT, config)), data));
		assertEquals("104 - idCertificato - Certificato non trovato per il lavoratore", data.getErrorList().get(0));
	}
}
