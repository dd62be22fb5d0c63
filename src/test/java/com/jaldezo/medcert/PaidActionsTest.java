package com.jaldezo.medcert;

import static com.jaldezo.medcert.TestSupport.click;
import static com.jaldezo.medcert.TestSupport.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.jaldezo.medcert.db.CertificatoData;
import com.jaldezo.medcert.db.DatabaseHelper;
import com.jaldezo.medcert.db.PazientiData;
import com.jaldezo.medcert.utils.Configuration;
import com.jaldezo.medcert.utils.SDLocationUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/** The paid display screen's actions, mail settings, backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class PaidActionsTest {

	/**
	 * Receives what the app sends over SMTP; a new server is made for each test and stopped in
	 * tearDown.
	 */
	private GreenMail smtp;
	private DatabaseHelper db;

	@Before
	public void setUp() {
		// The host and port must match what mailSettings stores, or SMTP sends would not reach
		// this server.
		smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		TestSupport.mountExternalStorage();
		TestSupport.makePaid();
		db = new DatabaseHelper(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		smtp.stop();
	}

	/**
	 * Saves sender, host, port and password in one Configuration; with mailClient true the app
	 * should hand the message to a client intent instead of SMTP.
	 */
	private static Configuration mailSettings(boolean mailClient) {
		Configuration config = new Configuration(RuntimeEnvironment.getApplication());
		config.setDoctorName("Dott. Mario Rossi");
		config.setFrom("studio@example.org");
		config.setOutHost("127.0.0.1");
		config.setOutPort("3025");
		config.setPassword("posta");
		config.setMailClientEnabled(mailClient);
		config.save();
		return config;
	}

	/**
	 * Opens the paid display screen for a sent certificate, which is keyed by its protocol number
	 * held in codice.
	 */
	private static DisplayDataProActivity display(CertificatoData sent) {
		return Robolectric.buildActivity(DisplayDataProActivity.class,
				TestSupport.formIntent(DisplayDataProActivity.class).putExtra("certNumber", sent.codice)).setup().get();
	}

	@Test
	public void mailSendsTheCopyOverSmtpOrToTheMailClient() throws Exception {
		CertificatoData sent = TestSupport.sendCertificate("BNCLRA80A41F205X", "20260001");
		DisplayDataProActivity screen = display(sent);
		click(screen, R.id.inviaEmail);
		// With no mail settings stored the action only shows a toast.
		assertEquals(screen.getString(R.string.emailNotConfigured), toastText());

		mailSettings(false);
		click(screen, R.id.inviaEmail);
		assertEquals(screen.getString(R.string.mailSent), toastText());
		// The first message the server received; the recipient is the patient's address saved by
		// the helper.
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("laura@example.org", mail.getAllRecipients()[0].toString());
		assertEquals("Dott. Mario Rossi - Certificato medico protocollo n. 20260001", mail.getSubject());
		assertTrue(GreenMailUtil.getBody(mail).contains("BNCLRA80A41F205X"));
		// Part 0 of the multipart message is the HTML body, where lines end with <br>.
		assertTrue(((MimeMultipart) mail.getContent()).getBodyPart(0).getContent().toString().contains("Trauma S\u00ec<br>"));

		mailSettings(true);
		click(screen, R.id.inviaEmail);
		Intent client = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, client.getAction());
		assertEquals("laura@example.org", client.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// Still one message: in client mode nothing goes over SMTP.
		assertEquals(1, smtp.getReceivedMessages().length);

		CertificatoData noAddress = TestSupport.sendCertificate("VRDGPP80A01A944K", "20260002");
		// The empty address is written to the database, and a new screen is opened so it reads the
		// changed record.
		noAddress.email = "";
		db.createOrUpdateCertificato(noAddress);
		click(display(noAddress), R.id.inviaEmail);
		assertEquals(screen.getString(R.string.emailEmpty), toastText());
	}

	@Test
	public void smsTextsThePatientsMobile() {
		CertificatoData sent = TestSupport.sendCertificate("BNCLRA80A41F205X", "20260001");
		mailSettings(false);
		DisplayDataProActivity screen = display(sent);
		click(screen, R.id.inviaSms);
		assertEquals(screen.getString(R.string.smsSent), toastText());
		// Robolectric's SmsManager shadow keeps the last sent message, so its destination and text
		// can be checked without a network.
		assertEquals("3331234567", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("Dott. Mario Rossi - Certificato medico protocollo n. 20260001",
				shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

		// The mobile is cleared in the stored record, and a fresh screen reads it.
		sent.mobile = "";
		db.createOrUpdateCertificato(sent);
		click(display(sent), R.id.inviaSms);
		assertEquals(screen.getString(R.string.mobileEmpty), toastText());
	}

	/** Robolectric's bluetooth device, opening sockets by channel as the printer driver asks. */
	@Implements(BluetoothDevice.class)
	public static class PrinterDevice extends ShadowBluetoothDevice {
		/**
		 * Static so the test can reach the socket after the print; each call replaces it, so it
		 * holds the last socket opened.
		 */
		static BluetoothSocket socket;

		@Implementation
		protected BluetoothSocket createInsecureRfcommSocket(int channel) throws IOException {
			// Any channel is answered with an RFCOMM socket under a random UUID, whose output the
			// shadow records.
			socket = createRfcommSocketToServiceRecord(UUID.randomUUID());
			return socket;
		}
	}

	/** Robolectric's bluetooth adapter, which the user may refuse to turn on. */
	@Implements(BluetoothAdapter.class)
	public static class RefusableAdapter extends ShadowBluetoothAdapter {
		/**
		 * While true, enable() fails, so the adapter stays off.
		 */
		static boolean refused;

		@Implementation
		protected boolean enable() {
			// Refusing returns false without calling super, so the adapter's state is never
			// changed.
			return !refused && super.enable();
		}
	}

	@Test
	@Config(shadows = { PrinterDevice.class, RefusableAdapter.class })
	public void printWritesTheCertificateToThePairedPrinter() throws Exception {
		CertificatoData sent = TestSupport.sendCertificate("BNCLRA80A41F205X", "20260001");
		DisplayDataProActivity screen = display(sent);
		// Turning the adapter on is refused: no printer, and no endless wait.
		RefusableAdapter.refused = true;
		// With the adapter refused the print must end with the no-printer toast and not wait for
		// bluetooth to come on.
		click(screen, R.id.print);
		assertEquals(screen.getString(R.string.noPrinter), toastText());
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		RefusableAdapter.refused = false;
		click(screen, R.id.print);
		// Once the adapter may turn on, printing still fails while no device is paired.
		assertEquals(screen.getString(R.string.noPrinter), toastText());

		// A paired device with a name is registered, so the print action can find it among the
		// bonded devices.
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(printer).setName("T5 BT Printer");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
		click(screen, R.id.print);
		assertEquals(screen.getString(R.string.printEnd), toastText());
		// The socket's sink holds what was written; it is decoded as ISO-8859-1, so each byte
		// becomes one character.
		String printed = new String(shadowOf(PrinterDevice.socket).getOutputStreamSink().readAllBytes(), "ISO-8859-1");
		// The printed text is passed as the failure message, so a failing check shows the whole
		// printout.
		assertTrue(printed, printed.contains(screen.getString(R.string.printMessage) + "\n"));
		assertTrue(printed, printed.contains(screen.getString(R.string.protocollo) + " 20260001\n"));
		assertTrue(printed, printed.contains("Bianchi Laura\nBNCLRA80A41F205X\n"));
		assertTrue(printed, printed.contains(screen.getString(R.string.dataFine) + " 18-12-2026\n"));
	}

	@Test
	public void deleteRemovesTheCertificateAndReturnsToTheList() {
		CertificatoData sent = TestSupport.sendCertificate("BNCLRA80A41F205X", "20260001");
		DisplayDataProActivity screen = display(sent);
		click(screen, R.id.delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idles so that any work the button posted has run before the checks.
		TestSupport.idle();
		assertFalse(screen.isFinishing());
		click(screen, R.id.delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// After the positive button the record is gone, the list is started and the screen
		// finishes.
		assertNull(db.getCertificate("20260001"));
		assertEquals(CertificatiListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void mailSettingsAreStoredAndPrefilledFromTheGoogleAccount() {
		// Robolectric's AccountManager shadow gets a Google account, which the settings screen
		// reads to fill the addresses.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("dottore@gmail.com", "com.google"));
		ConfigMailActivity settings = Robolectric.buildActivity(ConfigMailActivity.class).setup().get();
		((EditText) settings.findViewById(R.id.doctorName)).setText("Dott. Mario Rossi");
		((EditText) settings.findViewById(R.id.password)).setText("posta");
		// The Google toggle fills the host field.
		click(settings, R.id.useGoogle);
		assertEquals("smtp.gmail.com", ((EditText) settings.findViewById(R.id.host)).getText().toString());
		click(settings, R.id.useMailClient);
		// Switching to the mail client disables the SMTP host field.
		assertFalse(settings.findViewById(R.id.host).isEnabled());
		click(settings, R.id.confirm);
		assertTrue(settings.isFinishing());

		ConfigMailActivity again = Robolectric.buildActivity(ConfigMailActivity.class).setup().get();
		// Sender and user are expected to come from the Google account, not from typed text.
		assertEquals("dottore@gmail.com", ((EditText) again.findViewById(R.id.fromAddress)).getText().toString());
		assertEquals("dottore@gmail.com", ((EditText) again.findViewById(R.id.user)).getText().toString());
		assertEquals("587", ((EditText) again.findViewById(R.id.port)).getText().toString());
		assertEquals("Dott. Mario Rossi", ((EditText) again.findViewById(R.id.doctorName)).getText().toString());
		assertTrue(((ToggleButton) again.findViewById(R.id.starttls)).isChecked());
		assertTrue(((ToggleButton) again.findViewById(R.id.outAuth)).isChecked());
		assertTrue(((ToggleButton) again.findViewById(R.id.useGoogle)).isChecked());
		assertTrue(((ToggleButton) again.findViewById(R.id.useMailClient)).isChecked());
		// In mail client mode the password field is disabled again on reload.
		assertFalse(again.findViewById(R.id.password).isEnabled());
	}

	/**
	 * Opens the certificate form, which holds the backup and restore menu.
	 */
	private static InputDataActivity form() {
		return Robolectric.buildActivity(InputDataActivity.class, TestSupport.formIntent(InputDataActivity.class)).setup().get();
	}

	/** The form's backup and restore show a progress dialog and close it four seconds later. */
	private static void waitForProgress() throws InterruptedException {
		// Idles until the latest dialog is not a progress dialog or is no longer showing, so the
		// test waits for the task to finish.
		TestSupport.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				|| !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backupMailsThePatientsFile() throws Exception {
		TestSupport.saveCertificate("BNCLRA80A41F205X");
		// A patient record is built from the saved certificate, so the backup has exactly one row.
		db.createOrUpdatePaziente(new PazientiData(db.getCertificate("_0001")));
		mailSettings(false);
		InputDataActivity form = form();
		// Calls the menu handler directly with a fake item instead of opening the menu.
		form.onOptionsItemSelected(new RoboMenuItem(R.id.backup));
		waitForProgress();

		MimeMessage mail = smtp.getReceivedMessages()[0];
		// The backup is mailed to the sender address set in mailSettings.
		assertEquals("studio@example.org", mail.getAllRecipients()[0].toString());
		MimeMultipart parts = (MimeMultipart) mail.getContent();
		// Part 1 is the attachment; part 0 is the message text.
		assertEquals("MedCertPazienti.bck", parts.getBodyPart(1).getFileName());
		String file = new String(((InputStream) parts.getBodyPart(1).getContent()).readAllBytes(), "UTF-8");
		// Fields are joined by semicolons after the header, and unset fields are written as
		// "null"; CRLF is turned into LF so line endings do not matter.
		assertEquals(PazientiData.getHeader() + "\nBNCLRA80A41F205X;Bianchi;Laura;Via Zamboni;Bologna;BO - Bologna;40121;33;null;null;null\n",
				file.replace("\r\n", "\n"));

		mailSettings(true);
		form.onOptionsItemSelected(new RoboMenuItem(R.id.backup));
		waitForProgress();
		Intent client = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, client.getAction());
		// In client mode the attachment is passed as a file URI in the app's directory, and
		// nothing new goes over SMTP.
		assertEquals(Uri.parse("file://" + SDLocationUtil.getDirectory() + "/MedCertPazienti.bck"),
				client.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void restoreWritesThePatientsBack() throws Exception {
		TestSupport.saveCertificate("BNCLRA80A41F205X");
		PazientiData stored = new PazientiData(db.getCertificate("_0001"));
		// The email is set only in the database, not in the file, so the test can check that
		// restore keeps it.
		stored.email = "laura@example.org";
		db.createOrUpdatePaziente(stored);
		// The restore file sits in the download directory; mkdirs makes sure the folder exists
		// before writing.
		File file = new File(SDLocationUtil.getDownloadDirectory(), "pazienti.csv");
		file.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(file)) {
			out.write(PazientiData.getHeader() + "\n");
			out.write("BNCLRA80A41F205X;Bianchi;Laura;Via Saragozza;Bologna;BO - Bologna;40135;7;null;null;3330000000\n");
			out.write("VRDGPP80A01A944K;Verdi;Giuseppe;Via Rizzoli;Bologna;BO - Bologna;40125;1;null;051111;null\n");
		}
		InputDataActivity form = form();
		form.onOptionsItemSelected(new RoboMenuItem(R.id.restore));
		// Restore opens a chooser for a result instead of reading a fixed path.
		org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// Sends the file URI back as the chooser's result, as if the user had picked it.
		shadowOf(form).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		waitForProgress();

		PazientiData laura = db.getPaziente("BNCLRA80A41F205X");
		// The existing patient takes the address and mobile from the file while keeping the stored
		// email, and the second row adds a new patient.
		assertEquals("Via Saragozza", laura.via);
		assertEquals("3330000000", laura.mobile);
		assertEquals("laura@example.org", laura.email);
		assertEquals("051111", db.getPaziente("VRDGPP80A01A944K").telefono);

		File wrong = new File(file.getParentFile(), "altro.csv");
		try (FileWriter out = new FileWriter(wrong)) {
			// A row with only two fields does not match the header's layout.
			out.write("VRDGPP80A01A944K;Verdi\n");
		}
		shadowOf(form).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(wrong)));
		// Waits until the progress dialog shows the incompatible-format message instead of closing
		// at once.
		TestSupport.idleUntil(() -> "Formato file non compatibile".equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()));
		assertEquals("Formato file non compatibile", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		// The dialog still closes afterwards, so the test waits for it to go.
		waitForProgress();
	}
}
