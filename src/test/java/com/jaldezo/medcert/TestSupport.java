package com.jaldezo.medcert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldezo.medcert.db.CertificatoData;
import com.jaldezo.medcert.db.DatabaseHelper;

import com.jaldezo.medcert.utils.Configuration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** What the tests share: a phone with its external storage mounted, and stored TS credentials. */
public final class TestSupport {

	private TestSupport() {
	}

	public static void mountExternalStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
	}

	static Configuration saveCredentials(String pin, String doctorCF, String password) {
		Context context = RuntimeEnvironment.getApplication();
		Configuration config = new Configuration(context);
		config.setPin(pin);
		config.setDoctorCF(doctorCF);
		config.setTSPassword(password);
		config.setWsType(Configuration.WSTYPE_PROD);
		config.save();
		return config;
	}

	/** The intent the login screen starts the form with. */
	static Intent formIntent(Class<? extends Activity> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("pinCode", "1234567890")
				.putExtra("regionCode", "080").putExtra("aslCode", "105");
	}

	/** The text of the latest toast, plain or with the app's alert layout. */
	static String toastText() {
		Toast toast = ShadowToast.getLatestToast();
		return toast.getView() != null ? ((TextView) toast.getView().findViewById(R.id.text)).getText().toString()
				: ShadowToast.getTextOfLatestToast();
	}

	/** A complete certificate as the form fills it in. */
	public static CertificatoData certificate(String cf) {
		CertificatoData data = new CertificatoData();
		data.codiceFiscale = cf;
		data.pinCode = "1234567890";
		data.codeRegione = "080";
		data.codeAsl = "105";
		data.nome = "Laura";
		data.cognome = "Bianchi";
		data.mobile = "3331234567";
		data.email = "laura@example.org";
		data.residenzaProv = "BO - Bologna";
		data.residenzaComune = "Bologna";
		data.residenzaCap = "40121";
		data.residenzaVia = "Via Zamboni";
		data.residenzaCivico = "33";
		data.dataRilascio = "14-12-2026";
		data.dataInizio = "14-12-2026";
		data.dataFine = "18-12-2026";
		data.ruoloMedico = "S - Medico SSN o convenzionato";
		data.visita = "A - Ambulatoriale";
		data.tipo = "I - Inizio";
		data.codiceDiagnosi = "J11";
		data.noteDiagnosi = "Influenza";
		data.trauma = "true";
		data.giornataLavorata = "";
		return data;
	}

	/** The same certificate, saved with a provisional code. */
	static CertificatoData saveCertificate(String cf) {
		CertificatoData data = certificate(cf);
		new DatabaseHelper(RuntimeEnvironment.getApplication()).createOrUpdateCertificato(data);
		return data;
	}

	/** The same certificate, as it stands once the service has accepted it with that protocol. */
	static CertificatoData sendCertificate(String cf, String protocol) {
		CertificatoData data = saveCertificate(cf);
		new DatabaseHelper(RuntimeEnvironment.getApplication()).updateSentCertificato(data.codice, protocol,
				"DataRicezione", "14-12-2026", data.cognome, data.nome);
		data.codice = protocol;
		return data;
	}

	/**
	 * Test code alone makes the app paid: the pro edition's package is installed and its process
	 * runs, as on a phone where it is bought.
	 */
	static void makePaid() {
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo pro = new PackageInfo();
		pro.packageName = "com.jaldezo.medcertpro";
		pro.applicationInfo = new ApplicationInfo();
		pro.applicationInfo.packageName = pro.packageName;
		pro.applicationInfo.nonLocalizedLabel = context.getString(R.string.app_name_pro);
		shadowOf(context.getPackageManager()).installPackage(pro);
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = pro.packageName;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	/** Runs the main looper until the condition holds (work posted from the app's threads), at most 10 s. */
	static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	/** Sets the date picker to the day (month from 1) and confirms it. */
	static void pickDate(DatePickerDialog picker, int year, int month, int day) {
		picker.updateDate(year, month - 1, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static View view(Activity activity, int id) {
		return activity.findViewById(id);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
