/*
 * Checks how SendMail builds and sends mail: the HTML body it composes from a certificate, its
 * refusal to send without a host or a recipient, and real deliveries to a local GreenMail SMTP
 * server. The static createBody takes the doctor's name and an optional opening text. Each send
 * reports OPERATION_SUCCESSFUL or OPERATION_UNSUCCESSFUL. The last test shows that one SendMail
 * builds a new body for each certificate, and that a new SendMail picks up a changed password from
 * the shared Configuration.
 */
package com.jaldezo.medcert.sendmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.jaldezo.medcert.TestSupport;
import com.jaldezo.medcert.db.CertificatoData;
import com.jaldezo.medcert.utils.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import javax.mail.internet.MimeMultipart;

@RunWith(RobolectricTestRunner.class)
public class SendMailTest {

	/**
	 * The shared test certificate given the numeric protocol 20260001 in codice, so the protocol
	 * lines of the body can be checked.
	 */
	private static CertificatoData certificate() {
		CertificatoData data = TestSupport.certificate("BNCLRA80A41F205X");
		data.codice = "20260001";
		return data;
	}

	@Test
	public void bodyCarriesTheAvailabilityBlockOnlyWithItsSurname() {
		CertificatoData data = certificate();
		data.reperibilitaVia = "Via Emilia";
		// A null opening text falls back to a line naming the doctor, and an availability street
		// without a surname leaves the whole availability block out.
		String body = SendMail.createBody(data, "Dott. Rossi", null);
		assertTrue(body.startsWith("<html><body>Questa mail e' stata spedita per conto di Dott. Rossi<br><br>"));
		assertFalse(body.contains("Via Emilia"));
		assertFalse(body.contains("#"));
		assertTrue(body.contains("Protocollo (*) 20260001 Data rilascio 14-12-2026"));
		// With no correction date, the correction line keeps a blank where the protocol would go.
		assertTrue(body.contains("(*) Rettifica del certificato protocollo _______________"));

		data.reperibilitaCognome = "Neri";
		data.reperibilitaCivico = "10";
		data.reperibilitaComune = "Modena";
		data.reperibilitaCap = "41121";
		data.reperibilitaProv = "MO - Modena";
		data.dataRettifica = "17-12-2026";
		// Once the surname is set, the block shows street, civic number, comune, CAP and province,
		// and the set dataRettifica puts the protocol into the correction line.
		body = SendMail.createBody(data, "Dott. Rossi", "Buongiorno");
		assertTrue(body.startsWith("<html><body>Buongiorno<br><br>"));
		assertTrue(body.contains("In via/piazza  Via Emilia n. 10"));
		assertTrue(body.contains("Comune  Modena CAP 41121 Provincia MO - Modena"));
		assertTrue(body.contains("(*) Rettifica del certificato protocollo 20260001"));
	}

	@Test
	public void sendingIsRefusedWithoutRecipientOrHost() {
		Configuration config = new Configuration(RuntimeEnvironment.getApplication());
		config.setFrom("studio@example.org");
		// With a sender but no outgoing host, the backup is refused even with a recipient and an
		// empty attachment list.
		assertEquals(SendMail.OPERATION_UNSUCCESSFUL, new SendMail(config).sendBackup("laura@example.org", Collections.<String>emptyList()));
		config.setOutHost("127.0.0.1");
		// A host alone is not enough: an empty recipient, or a null one for a certificate, is
		// refused as well.
		assertEquals(SendMail.OPERATION_UNSUCCESSFUL, new SendMail(config).sendBackup("", null));
		assertEquals(SendMail.OPERATION_UNSUCCESSFUL, new SendMail(config).sendCertificate(null, certificate()));
	}

	@Test
	public void eachMailHasItsOwnBodyAndTheCurrentCredentials() throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(3026, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.setUser("studio@example.org", "studio", "posta");
		smtp.start();
		try {
			Configuration config = new Configuration(RuntimeEnvironment.getApplication());
			config.setFrom("studio@example.org");
			config.setOutHost("127.0.0.1");
			config.setOutPort("3026");
			config.setOutAuthentication(true);
			config.setUser("studio");
			config.setPassword("posta");
			config.setEmailText("Gentile paziente");
			config.setDoctorName("Dott. Rossi");
			SendMail mail = new SendMail(config);
			CertificatoData other = certificate();
			other.codiceFiscale = "VRDGPP80A01A944K";
			assertEquals(SendMail.OPERATION_SUCCESSFUL, mail.sendCertificate("laura@example.org", certificate()));
			assertEquals(SendMail.OPERATION_SUCCESSFUL, mail.sendBackup("studio@example.org", null));
			// The third mail goes to its own domain so that it can be picked out below; its body
			// must hold the configured opening and not the first certificate's fiscal code.
			assertEquals(SendMail.OPERATION_SUCCESSFUL, mail.sendCertificate("giuseppe@posta.it", other));
			// The HTML text is the first body part of the multipart message.
			String body = ((MimeMultipart) smtp.getReceivedMessagesForDomain("posta.it")[0].getContent()).getBodyPart(0).getContent().toString();
			assertTrue(body, body.contains("<html><body>Gentile paziente<br><br>"));
			assertFalse(body, body.contains("BNCLRA80A41F205X"));

			// A new password reaches the server on the next send.
			smtp.getUserManager().getUser("studio").setPassword("nuova");
			config.setPassword("nuova");
			// The server now accepts only the new password, so this success shows that a SendMail
			// built from the same Configuration logs in with the changed value.
			assertEquals(SendMail.OPERATION_SUCCESSFUL, new SendMail(config).sendCertificate("laura@example.org", certificate()));
		} finally {
			smtp.stop();
		}
	}
}
