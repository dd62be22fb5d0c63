/*
 * Form for creating or editing a patient record. Opened with extras carrying a fiscal code under
 * "cf", it loads that patient and locks the code field; opened with no extras, it starts a blank
 * record in create mode. initScreen inflates the address layout into the residence group, fills
 * the province and comune spinners from the database and copies the record into the views; save
 * copies the views back with updateFields and writes through DatabaseHelper. After the initial
 * callbacks, picking a province rebuilds the comune list and picking a comune fills the postcode.
 * sendListRequest shows a progress dialog and posts invioRichiesta to the main thread, which
 * builds a list request, submits it and reports errors.
 */
package com.jaldezo.medcert;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jaldezo.medcert.db.CertificatoData;
import com.jaldezo.medcert.db.DatabaseHelper;
import com.jaldezo.medcert.db.PazientiData;
import com.jaldezo.medcert.db.ProvinciaData;
import com.jaldezo.medcert.utils.CertificatoXml;
import com.jaldezo.medcert.utils.Configuration;
import com.jaldezo.medcert.utils.CriteriaData;
import com.jaldezo.medcert.utils.DisplayUtils;
import com.jaldezo.medcert.utils.ExceptionHelper;
import com.jaldezo.medcert.utils.FileManager;
import com.jaldezo.medcert.utils.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ModifyPazienteActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	public static final String EXCHANGE_CF = "cf";
	private DatabaseHelper databaseHelper;
	/**
	 * Cleared only when the activity is opened without extras; it decides whether the fiscal code
	 * can be edited and whether updateFields copies it back.
	 */
	private boolean isModify = true;
	/**
	 * The record on screen: initScreen copies it into the views, updateFields copies the views
	 * back, and save and delete pass it to DatabaseHelper.
	 */
	private PazientiData pazienteData;  
	/**
	 * getEditTextFromGroup and getSpinnerFromGroup search only this group's first child, cast to
	 * RelativeLayout, so the address view added in initScreen has to end up in that position.
	 */
	private ViewGroup residenzaAbitualeGroup;

	/**
	 * Shared between sendListRequest and the thread it starts, which dismisses it.
	 */
	ProgressDialog progressDialog;

	/**
	 * Counts selection callbacks from both spinners; the first two, one from each spinner for the
	 * selection initScreen makes, are ignored.
	 */
	private int selectionCount = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paziente_modify);

		// init the database helper
		databaseHelper = new DatabaseHelper(this.getApplicationContext());

		// Recupero i dati del paziente che è stato selezionato e avvio la
		// modifica
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {

			String codiceFiscale = bundle.getString(EXCHANGE_CF);
			if (codiceFiscale != null) {

				pazienteData = databaseHelper.getPaziente(codiceFiscale);
			}
		}
		else {

			// Create mode: an empty record, with the fiscal code left editable and the scan button
			// kept.
			pazienteData = new PazientiData();
			isModify = false;
		}

		this.initScreen();

	}

	/**
	 * Inizializzo i valori dei componenti della videate
	 */
	private void initScreen() {

		//init indirizo    
		residenzaAbitualeGroup = (ViewGroup) this.findViewById(R.id.pazienteIndirizzoResidenza);
		LayoutInflater inflater = LayoutInflater.from(residenzaAbitualeGroup.getContext());
		ViewGroup showAddress = (ViewGroup) inflater.inflate ( R.layout.indirizzo,null);
		showAddress.removeView(showAddress.getChildAt(0));
		residenzaAbitualeGroup.addView(showAddress);

		Button btnSave = (Button)this.findViewById(R.id.save);
		btnSave.setOnClickListener(this);

		Button btnDelete = (Button)this.findViewById(R.id.delete);
		btnDelete.setOnClickListener(this);

		// The spinner adapters have to exist before initSpinner selects the stored values further
		// down.
		this.initProvinciaSpinners(residenzaAbitualeGroup);

		Button btnVerifyCF = (Button)this.findViewById(R.id.qrcode);
		btnVerifyCF.setOnClickListener(this);

		//Init Codice Fiscale
		EditText codiceFiscale = (EditText)this.findViewById(R.id.codiceFiscale);
		codiceFiscale.setText(pazienteData.codiceFiscale);

		// In edit mode the fiscal code is the record's key, so the field is locked and the scan
		// button is removed and disabled.
		if (isModify) {

			codiceFiscale.setEnabled(false);
			ViewGroup layout = (ViewGroup) this.findViewById(R.id.objects);
			layout.removeView(btnVerifyCF);
			btnVerifyCF.setEnabled(false);

		}

		EditText nome = (EditText)this.findViewById(R.id.nome);
		nome.setText(pazienteData.nome);

		EditText cognome = (EditText)this.findViewById(R.id.cognome);
		cognome.setText(pazienteData.cognome);

		EditText telefono = (EditText)this.findViewById(R.id.telefono);
		telefono.setText(pazienteData.telefono);

		EditText mobile = (EditText)this.findViewById(R.id.mobile);
		mobile.setText(pazienteData.mobile);

		EditText email = (EditText)this.findViewById(R.id.email);
		email.setText(pazienteData.email);

		this.getEditTextFromGroup(residenzaAbitualeGroup, R.id.cap).setText(pazienteData.cap);
		this.getEditTextFromGroup(residenzaAbitualeGroup, R.id.via).setText(pazienteData.via);
		this.getEditTextFromGroup(residenzaAbitualeGroup, R.id.civico).setText(pazienteData.civico);

		// The order matters: select the province, build the comune list for it, then select the
		// comune. initSpinner keeps the current selection when the value is not found, for example
		// a null province on a new record.
		this.initSpinner(residenzaAbitualeGroup, R.id.provincia, pazienteData.provincia);
		this.initComuneSpinner(residenzaAbitualeGroup, getSpinnerFromGroup(residenzaAbitualeGroup, R.id.provincia));
		this.initSpinner(residenzaAbitualeGroup, R.id.comune, pazienteData.citta);
	}

	public void onClick(View view) {

		if (R.id.save == view.getId()) {

			// update data on local variable
			this.updateFields();

			// The screen closes only when the write succeeds; otherwise the user stays on the form
			// and can retry.
			if (databaseHelper.createOrUpdatePaziente(pazienteData)) {

				Toast.makeText(this, getResources().getString(R.string.dataSaved), Toast.LENGTH_SHORT).show();
				this.finish();
			}
			else {

				Toast.makeText(this, getResources().getString(R.string.dataNotSaved), Toast.LENGTH_SHORT).show();
			}
		}
		else if (R.id.delete == view.getId()) {

			// Deletes by fiscal code; if the delete fails, nothing is shown and the screen stays
			// open.
			if (databaseHelper.deletePaziente(pazienteData.codiceFiscale)) {

				Toast.makeText(this, getResources().getString(R.string.pazienteDeleted), Toast.LENGTH_SHORT).show();
				this.finish();
			}
		}
		else if (R.id.qrcode == view.getId()) {

			// Launch ZXing-based barcode scanner
			new IntentIntegrator(this).initiateScan();

		}
	}

	/**
	 * Handles the results of the barcode scan
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// The result is parsed before the request code is checked; the field is filled only for
		// the scanner's request code and non-blank contents.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		// handle scan result

		if (IntentIntegrator.REQUEST_CODE == requestCode) {
			if (scanResult != null && StringUtils.isNotBlank(scanResult.getContents())) {

				EditText codiceFiscale = (EditText)this.findViewById(R.id.codiceFiscale);
				codiceFiscale.setText(scanResult.getContents());
			}
		}

	}

	/**
	 * Runs on the main thread because sendListRequest posts it through a Handler. It reads the
	 * aslCode, regionCode and pinCode extras of this activity's intent and uses the certificate
	 * file that MedCertActivity.saveCertificate writes.
	 */
	private void invioRichiesta() {

		Configuration config = new Configuration(this.getApplicationContext());
		String sanitelCertPath = FileManager.getFileDir(this.getApplicationContext(), "sanitelcf.cer").getAbsolutePath();
		Bundle bundle = this.getIntent().getExtras();
		CriteriaData criteriaData = new CriteriaData();
		criteriaData.codeAsl = bundle.getString("aslCode");
		criteriaData.codeRegione = bundle.getString("regionCode");
		criteriaData.pinCode = bundle.getString("pinCode");
		criteriaData.codiceFiscale = pazienteData.codiceFiscale;

		String xmlToSend = CertificatoXml.list(criteriaData, sanitelCertPath, config);
		try {  
			String response = this.invokeMirRemoteService(SendCertificate.TYPE_LIST, xmlToSend);

			List<CertificatoData> listCertificate = new ArrayList<CertificatoData>();
			// When parsing reports failure, the first entry of the list carries the error text to
			// show.
			if  (!CertificatoXml.parseListResponse(response, listCertificate)) {

				this.showMessage(listCertificate.get(0).getErrori());
			}
		}
		catch (Exception e) {

			// Any exception from the request or the parsing becomes an alert that starts with the
			// communication error text.
			String message = getResources().getString(R.string.communicationError) + " "  + ExceptionHelper.message(e);
			this.showMessage(message);
		}
	}

	/**
	 * Send the request to obtain the List containing all the certificates
	 */
	private void sendListRequest() {

		// Created on the calling thread, so the posted runnable runs on that thread and not on the
		// worker thread.
		final Handler mHandler = new Handler();

		progressDialog = new ProgressDialog(this);

		// Set up the Progress Dialog
		progressDialog.setMessage(getResources().getString(R.string.wait));
		progressDialog.setTitle(getResources().getString(R.string.invioRichiesta));

		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.show();

		// Start lengthy operation in a background thread
		new Thread() {
			// The worker thread only sleeps 100 ms and posts; the request itself runs in the
			// posted runnable, which then dismisses the dialog.
			public void run() {
				try {
					// Do the lengthy operation
					sleep(100);

					Runnable mUpdateResults = new Runnable() {
						public void run() {

							invioRichiesta(); // this is the
							// lengthy
							// operation
							progressDialog.setProgress(100);							
							progressDialog.dismiss();
						}
					};
					mHandler.post(mUpdateResults);
				} catch (Exception ie) {
					// dismiss the progressDialog
					progressDialog.dismiss();
				}
			}
		}.start();
	}

	/**
	 * Returns null when the XML is blank, or when credentials are missing: both the doctor fiscal
	 * code and the pin are empty, or the TS password is empty. In that case a CredentialPopup is
	 * created instead of sending.
	 */
	private  String invokeMirRemoteService(int certType, String xmlData) throws Exception { 

		String response = null;
		if (StringUtils.isNotBlank(xmlData)) {

			Configuration config = new Configuration(this);
			if ( (StringUtils.isEmpty(config.getDoctorCF()) && StringUtils.isEmpty(config.getPin())) ||  StringUtils.isEmpty(config.getTSPassword())) {

				new CredentialPopup(this);
			}
			else {

				SendCertificate sendObj = new SendCertificate(certType, xmlData, config);
				InputStream is = null;
				// The production endpoint resource is used only when the configured type equals
				// WSTYPE_PROD; every other value selects the test resource.
				if (Configuration.WSTYPE_PROD.equals(config.getWsType())) {

					is = this.getApplicationContext().getResources().openRawResource(R.raw.mirserviceprod);
				}
				else {

					is = this.getApplicationContext().getResources().openRawResource(R.raw.mirservicetest);
				}
				response = sendObj.submit(is);
			} 
		}

		return response;
	}

	private void showMessage(String message) {

		DisplayUtils.showAlertMessage(this, message);
	}

	/**
	 * Modifica i campi di dati della struttura in base alla videata
	 */
	private void updateFields() {

		// In edit mode the fiscal code keeps the loaded value, so the key of an existing record is
		// not changed.
		if (!this.isModify) {

			EditText codiceFiscale = (EditText) this.findViewById(R.id.codiceFiscale);
			pazienteData.codiceFiscale = StringUtils.getValue(codiceFiscale.getEditableText());
		}

		EditText nome = (EditText) this.findViewById(R.id.nome);
		pazienteData.nome = StringUtils.getValue(nome.getEditableText());

		EditText cognome = (EditText) this.findViewById(R.id.cognome);
		pazienteData.cognome = StringUtils.getValue(cognome.getEditableText());

		EditText telefono = (EditText) this.findViewById(R.id.telefono);
		pazienteData.telefono = StringUtils.getValue(telefono.getEditableText());

		EditText mobile = (EditText) this.findViewById(R.id.mobile);
		pazienteData.mobile = StringUtils.getValue(mobile.getEditableText());

		EditText email = (EditText) this.findViewById(R.id.email);
		pazienteData.email = StringUtils.getValue(email.getEditableText());

		// The province and comune are stored as spinner display strings, the same form initSpinner
		// compares against when the record is loaded again.
		Spinner provincia = getSpinnerFromGroup(residenzaAbitualeGroup, R.id.provincia);
		pazienteData.provincia = (String)provincia.getSelectedItem();

		Spinner comune = getSpinnerFromGroup(residenzaAbitualeGroup, R.id.comune);
		pazienteData.citta = (String)comune.getSelectedItem();

		pazienteData.cap = StringUtils.getValue(getEditTextFromGroup(residenzaAbitualeGroup, R.id.cap).getEditableText());

		pazienteData.via = StringUtils.getValue(getEditTextFromGroup(residenzaAbitualeGroup, R.id.via).getEditableText());

		pazienteData.civico = StringUtils.getValue(getEditTextFromGroup(residenzaAbitualeGroup, R.id.civico).getEditableText());

	}

	/**
	 * Restituisce il campo di testo con l'id inviato dalla videata
	 * @param group viewgroup
	 * @param component id cell
	 * @return return the Edit text field
	 */
	private EditText getEditTextFromGroup(ViewGroup group, int component) {

		// Returns null when no child has the id; a child with that id has to be an EditText or the
		// cast fails.
		EditText ret = null;

		RelativeLayout layout = (RelativeLayout) group.getChildAt(0);

		for (int i=0; layout != null && i<layout.getChildCount(); i++) {

			if (component == layout.getChildAt(i).getId()) {
				ret = (EditText) layout.getChildAt(i);
				break;
			}
		}

		return ret;
	}

	/**
	 * Seleziona la riga puntata nello spinner con l'item inserito
	 * @param group viewgroup
	 * @param component id cell
	 * @param value item to select
	 */
	private void initSpinner(ViewGroup group, int component, String value) {

		Spinner spinner = getSpinnerFromGroup(group, component);

		SpinnerAdapter spinAdapter = spinner.getAdapter();

		// Compares display strings exactly and selects the first match; without a match the
		// selection is left unchanged.
		for (int i=0; i<spinAdapter.getCount(); i++) {

			if (((String)spinAdapter.getItem(i)).equals(value)) {

				spinner.setSelection(i);
				break;
			}
		}
	}


	/**
	 * Inizializza gli items nello spinner di provincia
	 */
	private void initProvinciaSpinners(ViewGroup group) {

		Spinner provincia = getSpinnerFromGroup(group, R.id.provincia);
		ArrayAdapter<String> provinciaAdapter = 
				new ArrayAdapter<String>(ModifyPazienteActivity.this, 
						android.R.layout.simple_spinner_item, 
						this.getProvince()); 

		provinciaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);       
		provincia.setAdapter(provinciaAdapter);
		provincia.setOnItemSelectedListener(this);     
	}

	/**
	 * Restituisce le province presenti nel database
	 */
	private String[] getProvince() {

		// Placeholder used only when the query returns null.
		String[] ret = new String[]{"No provinces available"};
		List<ProvinciaData> codes = databaseHelper.getProvince();
		if (codes != null) {

			ret = new String[codes.size()];
			int i=0;
			for (ProvinciaData data : codes) {

				ret[i++] = data.toString();
			}
		}

		return ret;
	}

	/**
	 * Inizializza i valori dei comuni
	 */
	private void initComuneSpinner(ViewGroup group, Spinner provincia) {

		Spinner comune = getSpinnerFromGroup(group, R.id.comune);

		ArrayAdapter<String> comuneAdapter = 
				new ArrayAdapter<String>(ModifyPazienteActivity.this, 
						android.R.layout.simple_spinner_item, 
						databaseHelper.getComuni (ProvinciaData.getCodeFromItem(((String)provincia.getSelectedItem()))));

		comuneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);       
		comune.setAdapter(comuneAdapter);
		// The comune spinner shares this listener, so its callbacks also count towards
		// selectionCount.
		comune.setOnItemSelectedListener(this); 

	}

	/**
	 * Restituisce lo spinner con l'id inviato dalla videata
	 * @param group viewgroup
	 * @param component id cell
	 * @return return the Spinner field
	 */
	private Spinner getSpinnerFromGroup(ViewGroup group, int component) {

		Spinner ret = null;

		RelativeLayout layout = (RelativeLayout) group.getChildAt(0);

		for (int i=0; layout != null && i<layout.getChildCount(); i++) {

			if (component == layout.getChildAt(i).getId()) {

				ret = (Spinner) layout.getChildAt(i);
				break;
			}
		}

		return ret;
	}

	/**
	 * Aggiorna comuni e cap in base alla provincia o al comune selezionato
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

		// The counter never resets, so only the initial callback of each spinner is skipped.
		selectionCount++;
		// Example: the province's initial callback makes the count 1 and the comune's makes it 2,
		// so both are skipped; the user's first real pick makes it 3 and is handled.
		if (selectionCount > 2) {

			if (R.id.provincia == parent.getId()) {

				this.initComuneSpinner(residenzaAbitualeGroup, getSpinnerFromGroup(residenzaAbitualeGroup, R.id.provincia));
				String provincia = (String)((Spinner)parent).getSelectedItem();
				this.initSpinner(residenzaAbitualeGroup, R.id.comune, provincia);

			}
			else if (R.id.comune == parent.getId()) {

				Spinner comune = (Spinner) parent;
				EditText cap = getEditTextFromGroup(residenzaAbitualeGroup, R.id.cap);
				// The postcode is looked up by the comune's display string and overwrites whatever
				// was typed in the field.
				cap.setText(databaseHelper.getCap((String)comune.getSelectedItem()));
			}

		}

	}

	public void onNothingSelected(AdapterView<?> parent) {

	}

}
