/*
 * Collects a patient's details and a medical certificate in one form, saves both through
 * DatabaseHelper, and sends, corrects or cancels the certificate through a remote service fed with
 * XML from CertificatoXml. All sections write into one shared CertificatoData. The patient,
 * residence, availability and certificate sections start empty: expanding one inflates its layout
 * into the section's ViewGroup, and collapsing copies the values back and removes the views. The
 * intent extras pick the mode (new, existing, correction or cancellation). Sending runs
 * saveCertificato(true), then ConfirmDataActivity, then onActivityResult, then sendCertificato,
 * which posts the remote work back to the UI thread.
 */
package com.jaldezo.medcert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jaldezo.medcert.db.CertificatoData;
import com.jaldezo.medcert.db.DatabaseHelper;
import com.jaldezo.medcert.db.PazientiData;
import com.jaldezo.medcert.db.ProvinciaData;
import com.jaldezo.medcert.sendmail.SendMail;
import com.jaldezo.medcert.utils.ApplicationUtils;
import com.jaldezo.medcert.utils.Backup;
import com.jaldezo.medcert.utils.CertificatoXml;
import com.jaldezo.medcert.utils.Configuration;
import com.jaldezo.medcert.utils.ConnectivityUtils;
import com.jaldezo.medcert.utils.DateUtils;
import com.jaldezo.medcert.utils.DisplayUtils;
import com.jaldezo.medcert.utils.ExceptionHelper;
import com.jaldezo.medcert.utils.FileManager;
import com.jaldezo.medcert.utils.InterrogazioneLavoratoreXml;
import com.jaldezo.medcert.utils.SDLocationUtil;
import com.jaldezo.medcert.utils.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One instance handles every button click, spinner selection and focus change on the form:
 * onClick, onItemSelected and onFocusChange branch on the source view's id rather than using
 * separate listener objects.
 */
public class InputDataActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener,
		View.OnFocusChangeListener {
	// Code for data request
	private final int REQUEST_CODE = 49630;
	/**
	 * Request code for the file chooser opened by showFileChooser; onActivityResult tests it only
	 * after the scan and confirmation codes have not matched.
	 */
	private static final int FILE_SELECT_CODE = 0;

	/**
	 * Ids passed to showDialog by the date picker buttons and matched in onCreateDialog to choose
	 * which listener the DatePickerDialog gets.
	 */
	static final int DATARILASCIO_DIALOG_ID = 0;
	static final int DATAINIZIO_DIALOG_ID = 1;
	static final int DATAFINE_DIALOG_ID = 2;

	/**
	 * The single in-memory certificate every section reads from on expand and writes to on
	 * collapse, save and send; initData guarantees it is non-null before any handler runs.
	 */
	private CertificatoData certificatoData;

	/**
	 * Keys of the intent extras: initData reads them, and the bundles built for the confirmation,
	 * display and list activities write them.
	 */
	public static final String EXCHANGE_PINCODE = "pinCode";
	public static final String EXCHANGE_CF = "cf";
	public static final String EXCHANGE_CERTNUMBER = "certNumber";
	public static final String EXCHANGE_REGIONCODE = "regionCode";
	public static final String EXCHANGE_ASLCODE = "aslCode";
	public static final String EXCHANGE_ISMODIFICATION = "isModification";
	public static final String EXCHANGE_ISDELETION = "isDeletion";
	public static final String EXCHANGE_NOME = "nome";
	public static final String EXCHANGE_COGNOME = "cognome";

	/**
	 * Value that turns on a mode flag in the extras; it is also the stored value for a ticked
	 * trauma or giornataLavorata checkbox.
	 */
	public static final String EXCHANGE_TRUE = "true";
	/**
	 * Section containers: no child means collapsed, and the single child is the inflated layout;
	 * the Integer tag holds the layout id that onItemSelected uses to tell residence from
	 * availability.
	 */
	private ViewGroup pazienteGroup;
	private ViewGroup certificatoGroup;
	private ViewGroup residenzaAbitualeGroup;
	private ViewGroup indirizzoReperibilitaGroup;

	/**
	 * Built when the field is initialised, before onCreate, and shared by every load, save and
	 * delete in the activity.
	 */
	DatabaseHelper databaseHelper = new DatabaseHelper(this);
	/**
	 * Icons swapped by changeIconToButton; they get their bounds in initExpandButtonImages because
	 * setCompoundDrawables draws a drawable at its own bounds.
	 */
	private Drawable squareLessDrawable = null;
	private Drawable squareMoreDrawable = null;

	// Date layout
	private TextView dataRilascio = null;
	/**
	 * Null until expandCertificatoLayout first inflates the certificate section;
	 * updateCertificatoFields and the date listeners read them.
	 */
	private TextView dataInizio = null;
	private TextView dataFine = null;
	
	/**
	 * Also null until expandCertificatoLayout runs, which is why the correction branch of initData
	 * expands the certificate before touching them.
	 */
	private Button dataRilascioPicker = null;
	private Button dataInizioPicker = null;
	private Button dataFinePicker = null;
	
	/**
	 * One date shared by all three pickers: it is the default shown in empty date fields and the
	 * start of each dialog, and picking any date overwrites it. mMonth is zero-based, as Calendar
	 * returns it.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	
	/**
	 * Set by initData from the extras; sendCertificato reads them to choose between sending,
	 * correcting and cancelling.
	 */
	private boolean isModification = false;
	private boolean isDeletion = false;

	/**
	 * Built in onCreate and reused by sendCertificato and annullaCertificato; restore and
	 * makeBackup replace it with a newly shown dialog.
	 */
	ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById call below.
		setContentView(R.layout.inputdata);

		// Relaxes the thread policy to permit all, because the remote service calls below run on
		// the UI thread inside Runnables posted to a Handler.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// Created once here so sendCertificato and annullaCertificato only reconfigure and show
		// it.
		progressDialog = new ProgressDialog(this);

		// Must run before any call to changeIconToButton, which would otherwise set null
		// drawables.
		initExpandButtonImages();

		// Pulsante di QRCode
		Button qrButton = (Button) findViewById(R.id.qrcode);
		qrButton.setOnClickListener(this);

		// Pulsante di PazientiList
		Button pazientiButton = (Button) findViewById(R.id.pazienti);
		pazientiButton.setOnClickListener(this);

		// Pulsante di invio certificato
		Button sendButton = (Button) findViewById(R.id.send);
		sendButton.setOnClickListener(this);

		// Pulsante di salvataggio certificato
		Button saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(this);

		// Campo Codice Fiscale
		EditText cf = (EditText) findViewById(R.id.codiceFiscale);
		cf.setOnFocusChangeListener(this);

		// Each expand button starts with the square_more tag, meaning collapsed;
		// changeIconToButton reads this tag to decide whether a click opens or closes the section.
		Button expand = (Button) findViewById(R.id.pazienteMore);
		expand.setOnClickListener(this);
		expand.setTag(R.drawable.square_more);
		pazienteGroup = (ViewGroup) findViewById(R.id.pazienteObjects);
		pazienteGroup.setTag(R.id.pazienteLayout);

		expand = (Button) findViewById(R.id.residenzaAbitualeMore);
		expand.setOnClickListener(this);
		expand.setTag(R.drawable.square_more);
		residenzaAbitualeGroup = (ViewGroup) findViewById(R.id.indirizzoResidenzaObjects);
		residenzaAbitualeGroup.setTag(R.id.residenzaAbitualeLayout);

		expand = (Button) findViewById(R.id.indirizzoReperibilitaMore);
		expand.setOnClickListener(this);
		expand.setTag(R.drawable.square_more);
		indirizzoReperibilitaGroup = (ViewGroup) findViewById(R.id.indirizzoReperibilitaObjects);
		indirizzoReperibilitaGroup.setTag(R.id.indirizzoReperibilitaLayout);

		expand = (Button) findViewById(R.id.certificatoMore);
		expand.setOnClickListener(this);
		expand.setTag(R.drawable.square_more);
		certificatoGroup = (ViewGroup) findViewById(R.id.certificatoObjects);
		certificatoGroup.setTag(R.id.certificatoLayout);

		Button searchButton = (Button) findViewById(R.id.search);
		searchButton.setOnClickListener(this);

		// Date handling
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		// get the Bundle
		initData();
	}

	/**
	 * Loads both expand icons and gives them the same square bounds, taken from more_button_size,
	 * so swapping icons keeps the button size.
	 */
	private void initExpandButtonImages() {
		squareLessDrawable = getResources().getDrawable(R.drawable.square_less);
		squareMoreDrawable = getResources().getDrawable(R.drawable.square_more);

		// Definizione dei bottoni
		Rect bounds = new Rect(0, 0, (int) getResources().getDimension(R.dimen.more_button_size),
				(int) getResources().getDimension(R.dimen.more_button_size));

		squareLessDrawable.setBounds(bounds);
		squareMoreDrawable.setBounds(bounds);
	}

	/**
	 * Sets up certificatoData from the intent extras and picks the form mode. A certificate number
	 * loads the stored certificate, but a non-blank codice fiscale then replaces it with a new
	 * object holding only that code, the name and the surname, so cf wins when both are given. The
	 * PIN always comes from Configuration, and the ASL and region codes from the extras. The mode
	 * is tested in a fixed order: correction, then cancellation, then new (blank codice), then
	 * existing.
	 */
	private void initData() {
		Bundle bundleP = this.getIntent().getExtras();
		String certNumber = bundleP.getString(EXCHANGE_CERTNUMBER);

		if (StringUtils.isNotBlank(certNumber)) {
			// Estrae il certificato dal database
			certificatoData = databaseHelper.getCertificate(certNumber);
		}

		EditText codiceFiscale = (EditText) findViewById(R.id.codiceFiscale);
		String selectedCf = bundleP.getString(EXCHANGE_CF);
		// Patient chosen elsewhere: loadPazienteData also fills and opens the patient and
		// residence sections from the stored patient.
		if (StringUtils.isNotBlank(selectedCf)) {
			certificatoData = new CertificatoData();
			certificatoData.codiceFiscale = selectedCf;
			certificatoData.nome = bundleP.getString(EXCHANGE_NOME);
			certificatoData.cognome = bundleP.getString(EXCHANGE_COGNOME);
			loadPazienteData(selectedCf);

			codiceFiscale.setText(selectedCf);
		} else {
			// With neither a cf nor a stored certificate, an empty CertificatoData is used, so
			// certificatoData is non-null from here on.
			if (certificatoData != null) {
				codiceFiscale.setText(certificatoData.codiceFiscale);
			} else {
				certificatoData = new CertificatoData();
			}
		}

		Configuration config = new Configuration(this.getApplicationContext());
		certificatoData.pinCode = config.getPin();

		certificatoData.codeAsl = bundleP.getString(EXCHANGE_ASLCODE);
		certificatoData.codeRegione = bundleP.getString(EXCHANGE_REGIONCODE);

		String isModification = bundleP.getString(EXCHANGE_ISMODIFICATION);
		String isDeletion = bundleP.getString(EXCHANGE_ISDELETION);
		// Correction mode: identity, patient, role, visit, type, diagnosis and the release and
		// start dates are locked, and only the end date picker keeps its listener, as the toast
		// tells the user.
		if (EXCHANGE_TRUE.equals(isModification)) {
			setTitle(DisplayUtils.getMessage(this, R.string.rettificaCertificato) + " " + certificatoData.codice);

			this.isModification = true;

			disableObjects();

			// The send button, not the save button, becomes the correction action; disableObjects
			// has already disabled save.
			Button saveButton = (Button) findViewById(R.id.send);
			saveButton.setText(DisplayUtils.getMessage(this, R.string.rettifica));

			// Mostra il certificato
			expandCertificatoLayout();

			// Disabilita il campo prestazione
			Spinner prestazione = getSpinnerFromGroup(certificatoGroup, R.id.ruolo);
			prestazione.setEnabled(false);
			
			prestazione = getSpinnerFromGroup(certificatoGroup, R.id.visita);
			prestazione.setEnabled(false);
			
			Spinner tipoCertificato = getSpinnerFromGroup(certificatoGroup, R.id.tipoCertificato);
			tipoCertificato.setEnabled(false);

			// Removing these listeners freezes the release and start dates, because the TextViews
			// can only change through their pickers.
			dataInizioPicker.setOnClickListener(null);
			dataRilascioPicker.setOnClickListener(null);

			// Disabilita il campo diagnosi
			EditText diagnosi = (EditText) findViewById(R.id.codiceDiagnosi);
			diagnosi.setEnabled(false);
			diagnosi = (EditText) findViewById(R.id.noteDiagnosi);
			diagnosi.setEnabled(false);

			dataFinePicker.requestFocus();

			// Fa un refresh di tutta la maschera
			ScrollView scrollview = ((ScrollView) findViewById(R.id.objectsScroll));
			scrollview.invalidate();

			Toast.makeText(this, DisplayUtils.getMessage(this, R.string.endDateModification), Toast.LENGTH_SHORT)
					.show();
		} else if (EXCHANGE_TRUE.equals(isDeletion)) {
			// Cancellation mode: like correction, but the certificate section's expand button also
			// loses its listener, so the certificate stays closed.
			setTitle(DisplayUtils.getMessage(this, R.string.annullaCertificato) + " " + certificatoData.codice);

			this.isDeletion = true;

			disableObjects();

			Button expand = (Button) findViewById(R.id.certificatoMore);
			expand.setOnClickListener(null);

			Button saveButton = (Button) findViewById(R.id.send);
			saveButton.setText(DisplayUtils.getMessage(this, R.string.annulla));

		} else if (StringUtils.isEmpty(certificatoData.codice)) {
			setTitle(DisplayUtils.getMessage(this, R.string.datiCertificato) + " ("
					+ DisplayUtils.getMessage(this, R.string.nuovo) + ")");
		} else {
			// Delete is enabled only for codes starting with an underscore, the same codes that
			// displayCertificatoActivity does not display.
			Button deleteButton = (Button) findViewById(R.id.delete);
			if (certificatoData.codice.startsWith("_")) {
				deleteButton.setOnClickListener(this);
				deleteButton.setEnabled(true);
			} else {
				deleteButton.setEnabled(false);
			}

			setTitle(DisplayUtils.getMessage(this, R.string.datiCertificato) + " " + certificatoData.codice);
		}
	}

	/**
	 * Locks the fields shared by correction and cancellation: QR scan, codice fiscale, the patient
	 * and address expanders, and save. The send button stays active because it carries out the
	 * correction or cancellation.
	 */
	private void disableObjects() {
		Button qrButton = (Button) findViewById(R.id.qrcode);
		qrButton.setOnClickListener(null);

		EditText cf = (EditText) findViewById(R.id.codiceFiscale);
		cf.setEnabled(false);

		Button expand = (Button) findViewById(R.id.pazienteMore);
		expand.setOnClickListener(null);

		expand = (Button) findViewById(R.id.residenzaAbitualeMore);
		expand.setOnClickListener(null);

		expand = (Button) findViewById(R.id.indirizzoReperibilitaMore);
		expand.setOnClickListener(null);

		Button saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(null);
		saveButton.setEnabled(false);
	}

	/**
	 * Selects the first item equal to value; a null or unmatched value leaves the current
	 * selection. The spinner's items must be Strings.
	 */
	private void initSpinner(ViewGroup group, int spinnerId, String value) {
		Spinner provincia = getSpinnerFromGroup(group, spinnerId);

		SpinnerAdapter adapter = provincia.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((String) adapter.getItem(i)).equals(value)) {
				provincia.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Fills the provincia spinner from the database and routes its selections to onItemSelected,
	 * which rebuilds the comune spinner for the chosen province.
	 */
	private void initProvinciaSpinners(ViewGroup group) {
		Spinner provincia = getSpinnerFromGroup(group, R.id.provincia);

		ArrayAdapter<String> provinciaAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				getProvince());

		provinciaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		provincia.setAdapter(provinciaAdapter);

		provincia.setOnItemSelectedListener(this);
	}

	/**
	 * A null list from the database yields a one-item placeholder array; an empty list yields an
	 * empty array. Otherwise each ProvinciaData's toString becomes one item, in order.
	 */
	private String[] getProvince() {
		String[] ret = {"No provinces available"};

		List<ProvinciaData> codes = databaseHelper.getProvince();
		if (codes != null) {
			ret = new String[codes.size()];
			int i = 0;
			for (ProvinciaData provinciaData : codes) {
				ret[i] = provinciaData.toString();
				i++;
			}

			return ret;
		}

		return ret;
	}

	/**
	 * Rebuilds the comune spinner for a province given in its display form, which
	 * ProvinciaData.getCodeFromItem turns into the code the database query needs. A null province
	 * falls back to the first provincia item, and a blank initValue leaves the default first
	 * comune selected.
	 */
	private void initComuneSpinner(ViewGroup group, String provincia, String initValue) {
		Spinner comune = getSpinnerFromGroup(group, R.id.comune);

		// Qualora non sia stata fornita la provincia, prende la prima della lista
		if (provincia == null) {
			Spinner provinciaSpinner = getSpinnerFromGroup(group, R.id.provincia);
			provincia = (String) provinciaSpinner.getItemAtPosition(0);
		}

		ArrayAdapter<String> comuneAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				databaseHelper.getComuni(ProvinciaData.getCodeFromItem(provincia)));

		comuneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		comune.setAdapter(comuneAdapter);

		// Seleziona l'elemento specificato
		if (StringUtils.isNotBlank(initValue)) {
			for (int i = 0; i < comuneAdapter.getCount(); i++) {
				if (comuneAdapter.getItem(i).equals(initValue)) {
					comune.setSelection(i);
					break;
				}
			}
		}
		comune.setOnItemSelectedListener(this);
	}

	/**
	 * Returns the position of value in the string array resource, or -1 if absent. The callers in
	 * expandCertificatoLayout call it only with non-blank values.
	 */
	private int getIndexForSpinner(String value, int spinnerArray) {
		int ret = -1;

		String[] values = getResources().getStringArray(spinnerArray);
		for (int i = 0; i < values.length; i++) {
			if (value.equals(values[i])) {
				ret = i;
				break;
			}
		}

		return ret;
	}

	/**
	 * The four certificate spinners are built the same way from a string array resource. Their
	 * selections go to onItemSelected, which acts only on provincia and comune, so these values
	 * are read back later by updateCertificatoFields.
	 */
	private void initRuoloMedicoSpinner(ViewGroup group) {
		Spinner ruoloMedico = getSpinnerFromGroup(group, R.id.ruolo);

		ArrayAdapter<CharSequence> adapterInputTypeChooser = ArrayAdapter.createFromResource(this, R.array.ruoloMedico,
				android.R.layout.simple_spinner_item);
		adapterInputTypeChooser
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ruoloMedico.setAdapter(adapterInputTypeChooser);

		ruoloMedico.setOnItemSelectedListener(this);
	}

	private void initTipoVisitaSpinner(ViewGroup group) {
		Spinner tipoVisita = getSpinnerFromGroup(group, R.id.visita);

		ArrayAdapter<CharSequence> adapterInputTypeChooser = ArrayAdapter.createFromResource(this, R.array.tipoVisita,
				android.R.layout.simple_spinner_item);
		adapterInputTypeChooser.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tipoVisita.setAdapter(adapterInputTypeChooser);

		tipoVisita.setOnItemSelectedListener(this);
	}

	private void initAgevolazioniSpinner(ViewGroup group) {
		Spinner agevolazioni = getSpinnerFromGroup(group, R.id.agevolazioni);

		ArrayAdapter<CharSequence> adapterInputTypeChooser = ArrayAdapter.createFromResource(this, R.array.agevolazioni,
				android.R.layout.simple_spinner_item);
		adapterInputTypeChooser.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		agevolazioni.setAdapter(adapterInputTypeChooser);

		agevolazioni.setOnItemSelectedListener(this);
	}

	private void initTipoCertificatoSpinner(ViewGroup group) {
		Spinner tipoCertificato = getSpinnerFromGroup(group, R.id.tipoCertificato);

		ArrayAdapter<CharSequence> adapterInputTypeChooser = ArrayAdapter.createFromResource(this,
				R.array.tipoCertificato, android.R.layout.simple_spinner_item);
		adapterInputTypeChooser
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tipoCertificato.setAdapter(adapterInputTypeChooser);

		tipoCertificato.setOnItemSelectedListener(this);
	}

	/**
	 * Send needs the pro app running and goes through saveCertificato(true); save stores without
	 * sending. Any other id is treated as a section expander, so every view that reaches the final
	 * branch must be a Button.
	 */
	public void onClick(View source) {
		// Gestisce il bottone di invio
		if (R.id.send == source.getId()) {
			if (ApplicationUtils.isRunning(this, getResources().getString(R.string.app_name_pro))) {
				saveCertificato(true);
			} else {
				DisplayUtils.showBuyMessage(this);
			}
		}
		// Gestisce il bottone di salvataggio
		else if (R.id.save == source.getId()) {
			saveCertificato(false);
		}
		// Gestisce il bottone di scansione QRCode
		else if (R.id.qrcode == source.getId()) {
			new IntentIntegrator(this).initiateScan();
		}
		// Gestisce il bottone di lista Pazienti
		else if (R.id.pazienti == source.getId()) {
			// The patient list gets the same extras this activity received.
			Intent newIntentP = new Intent(getApplicationContext(), PazientiListActivity.class);
			Bundle bundleP = this.getIntent().getExtras();
			newIntentP.putExtras(bundleP);
			startActivity(newIntentP);
		} else if (R.id.search == source.getId()) {
			startCertificatiSearchActivity();
		}
		// Gestisce il bottone di cancellazione
		else if (R.id.delete == source.getId()) {
			deleteUnSentCertificato();
		} else {

			// True only when the click turned a collapsed icon into an expanded one, so this click
			// opens the section.
			boolean isExpandButton = changeIconToButton(source);

			// Gestisce il bottone per l'espansione del paziente
			if (R.id.pazienteMore == source.getId()) {
				//
				// Qualora si stia effettuando l'espansione
				//
				if (isExpandButton) {
					// The section's data is pushed into the newly inflated fields, so reopening a
					// section shows what the last collapse saved.
					ViewGroup additionalObjects = (ViewGroup) LayoutInflater.from(pazienteGroup.getContext()).inflate(
							R.layout.paziente, null);
					pazienteGroup.addView(additionalObjects);
					pazienteGroup.setTag(R.id.pazienteLayout);

					getEditTextFromGroup(pazienteGroup, R.id.nomepaziente).setText(certificatoData.nome);
					getEditTextFromGroup(pazienteGroup, R.id.cognomepaziente).setText(certificatoData.cognome);
					getEditTextFromGroup(pazienteGroup, R.id.mobile).setText(certificatoData.mobile);
					getEditTextFromGroup(pazienteGroup, R.id.email).setText(certificatoData.email);
				} else {
					//
					// Qualora si stia effettuando la compressione
					//
					if (StringUtils.isNotBlank(getEditTextValueFromGroup(pazienteGroup, R.id.cognomepaziente))) {
						changeIconToButton(source);
					} else {
						certificatoData.nome = getEditTextValueFromGroup(pazienteGroup, R.id.nomepaziente);
						certificatoData.cognome = getEditTextValueFromGroup(pazienteGroup, R.id.cognomepaziente);
						certificatoData.mobile = getEditTextValueFromGroup(pazienteGroup, R.id.mobile);
						certificatoData.email = getEditTextValueFromGroup(pazienteGroup, R.id.email);

						// Compressione
						pazienteGroup.removeAllViewsInLayout();

						// Fa un refresh di tutta la maschera
						ScrollView scrollview = ((ScrollView) findViewById(R.id.objectsScroll));
						scrollview.invalidate();
					}
				}
			}
			// Gestisce il bottone per l'espansione dell'indirizzo di residenza abituale
			else if (R.id.residenzaAbitualeMore == source.getId()) {
				//
				// Qualora si stia effettuando l'espansione
				//
				if (isExpandButton) {
					// The residence copy of the shared address layout drops its first child; the
					// availability copy keeps all its children, including the cognome field used
					// further down.
					ViewGroup additionalObjects = (ViewGroup) LayoutInflater.from(residenzaAbitualeGroup.getContext())
							.inflate(R.layout.indirizzo, null);
					additionalObjects.removeView(additionalObjects.getChildAt(0));
					residenzaAbitualeGroup.addView(additionalObjects);
					residenzaAbitualeGroup.setTag(R.id.residenzaAbitualeLayout);

					// Inizializza gli Spinner
					initProvinciaSpinners(residenzaAbitualeGroup);
					initSpinner(residenzaAbitualeGroup, R.id.provincia, certificatoData.residenzaProv);
					initComuneSpinner(residenzaAbitualeGroup, certificatoData.residenzaProv,
							certificatoData.residenzaComune);

					// Inizializza i campi di testo
					getEditTextFromGroup(residenzaAbitualeGroup, R.id.cap).setText(certificatoData.residenzaCap);
					getEditTextFromGroup(residenzaAbitualeGroup, R.id.via).setText(certificatoData.residenzaVia);
					getEditTextFromGroup(residenzaAbitualeGroup, R.id.civico).setText(certificatoData.residenzaCivico);
				} else {
					//
					// Qualora si stia effettuando la compressione
					//
					if (StringUtils.isNotBlank(getEditTextValueFromGroup(residenzaAbitualeGroup, R.id.via))) {
						changeIconToButton(source);
					} else {
						certificatoData.residenzaCap = getEditTextValueFromGroup(residenzaAbitualeGroup, R.id.cap);
						certificatoData.residenzaVia = getEditTextValueFromGroup(residenzaAbitualeGroup, R.id.via);
						certificatoData.residenzaCivico = getEditTextValueFromGroup(residenzaAbitualeGroup, R.id.civico);

						// Compressione
						residenzaAbitualeGroup.removeAllViewsInLayout();

						// Fa un refresh di tutta la maschera
						ScrollView scrollview = ((ScrollView) findViewById(R.id.objectsScroll));
						scrollview.invalidate();
					}
				}
			}
			// Gestisce il bottone per l'espansione dell'indirizzo di sede di reperibilita'
			else if (R.id.indirizzoReperibilitaMore == source.getId()) {
				//
				// Qualora si stia effettuando l'espansione
				//
				if (isExpandButton) {
					// Unlike residence, availability also carries a surname, and that surname
					// decides in verifyMandatoryField whether the availability address is
					// required.
					ViewGroup additionalObjects = (ViewGroup) LayoutInflater.from(
							indirizzoReperibilitaGroup.getContext()).inflate(R.layout.indirizzo, null);
					indirizzoReperibilitaGroup.addView(additionalObjects);
					indirizzoReperibilitaGroup.setTag(R.id.indirizzoReperibilitaLayout);

					// Inizializza gli Spinner
					initProvinciaSpinners(indirizzoReperibilitaGroup);
					initSpinner(indirizzoReperibilitaGroup, R.id.provincia, certificatoData.reperibilitaProv);
					initComuneSpinner(indirizzoReperibilitaGroup, certificatoData.reperibilitaProv,
							certificatoData.reperibilitaComune);

					// Inizializza i campi di testo
					getEditTextFromGroup(indirizzoReperibilitaGroup, R.id.cap).setText(certificatoData.reperibilitaCap);
					getEditTextFromGroup(indirizzoReperibilitaGroup, R.id.via)
							.setText(certificatoData.reperibilitaVia);
					getEditTextFromGroup(indirizzoReperibilitaGroup, R.id.civico).setText(
							certificatoData.reperibilitaCivico);
					getEditTextFromGroup(indirizzoReperibilitaGroup, R.id.cognome).setText(
							certificatoData.reperibilitaCognome);
				} else {
					//
					// Qualora si stia effettuando la compressione
					//
					if (StringUtils.isNotBlank(getEditTextValueFromGroup(indirizzoReperibilitaGroup, R.id.cognome))) {
						changeIconToButton(source);
					} else {
						certificatoData.reperibilitaCap = getEditTextValueFromGroup(indirizzoReperibilitaGroup,
								R.id.cap);
						certificatoData.reperibilitaVia = getEditTextValueFromGroup(indirizzoReperibilitaGroup,
								R.id.via);
						certificatoData.reperibilitaCivico = getEditTextValueFromGroup(indirizzoReperibilitaGroup,
								R.id.civico);
						certificatoData.reperibilitaCognome = getEditTextValueFromGroup(indirizzoReperibilitaGroup,
								R.id.cognome);

						// Compressione
						indirizzoReperibilitaGroup.removeAllViewsInLayout();

						// Fa un refresh di tutta la maschera
						ScrollView scrollview = ((ScrollView) findViewById(R.id.objectsScroll));
						scrollview.invalidate();
					}
				}
			}
			// Gestisce il bottone per l'espansione del certificato
			else if (R.id.certificatoMore == source.getId()) {
				//
				// Qualora si stia effettuando l'espansione
				//
				if (isExpandButton) {
					// Collapsing the certificate always succeeds, after updateCertificatoFields
					// has copied its spinners, texts, checkboxes and dates.
					expandCertificatoLayout();
				} else {
					//
					// Qualora si stia effettuando la compressione
					//
					updateCertificatoFields();

					// Compressione
					certificatoGroup.removeAllViewsInLayout();

					// Fa un refresh di tutta la maschera
					ScrollView scrollview = ((ScrollView) findViewById(R.id.objectsScroll));
					scrollview.invalidate();
				}
			}
		}
	}

	/**
	 * Asks for confirmation. Yes deletes the stored certificate by codice, shows a toast only if
	 * the deletion succeeded, resets certificatoData, opens the certificate list and closes this
	 * screen whether or not the deletion succeeded. No just closes the dialog.
	 */
	private void deleteUnSentCertificato() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setMessage(
				getApplicationContext().getResources().getString(R.string.del)).setCancelable(false)
				.setPositiveButton(
						getApplicationContext().getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								if (databaseHelper.deleteCertificato(certificatoData.codice)) {
									Toast toast = Toast.makeText(
											getApplicationContext(),
											getApplicationContext().getResources().getString(
													R.string.delOk), Toast.LENGTH_LONG);
									toast.show();
								}

								certificatoData = new CertificatoData();
								startCertificatiSearchActivity();
								finish();
							}
						})
				.setNegativeButton(
						getApplicationContext().getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = alertDialog.create();
		alert.show();
	}

	/**
	 * Opens the read-only view of a sent certificate, choosing the pro screen when the pro app is
	 * running. Codes starting with an underscore are skipped, so nothing opens for them.
	 */
	private void displayCertificatoActivity() {
		Bundle b = new Bundle();
		b.putString(EXCHANGE_CERTNUMBER, certificatoData.codice);
		b.putString(EXCHANGE_PINCODE, certificatoData.pinCode);
		b.putString(EXCHANGE_REGIONCODE, certificatoData.codeRegione);
		b.putString(EXCHANGE_ASLCODE, certificatoData.codeAsl);

		if (!certificatoData.codice.startsWith("_")) {
			Intent newIntent = null;
			if (ApplicationUtils.isRunning(this, getResources().getString(R.string.app_name_pro))) {
				newIntent = new Intent(getApplicationContext(), DisplayDataProActivity.class);
			} else {
				newIntent = new Intent(getApplicationContext(), DisplayDataActivity.class);
			}
			newIntent.putExtras(b);
			startActivity(newIntent);
		}
	}

	/**
	 * Warns, without stopping, when an availability street is set but the surname is empty,
	 * because then the availability is not sent. The confirmation screen is started for a result,
	 * and onActivityResult sends only if it returns ok set to true.
	 */
	private void confirmCertificatoActivity() {
		if (StringUtils.isEmpty(certificatoData.reperibilitaCognome)
				&& StringUtils.isNotBlank(certificatoData.reperibilitaVia)) {
			Toast toast = Toast.makeText(this, "La reperibilita' NON sara' inviata in quanto il cognome non e' specificato.", Toast.LENGTH_LONG);
			toast.show();
		}

		Bundle b = new Bundle();
		b.putString(EXCHANGE_CERTNUMBER, certificatoData.codice);
		b.putString(EXCHANGE_PINCODE, certificatoData.pinCode);
		b.putString(EXCHANGE_REGIONCODE, certificatoData.codeRegione);
		b.putString(EXCHANGE_ASLCODE, certificatoData.codeAsl);

		Intent newIntent = new Intent(getApplicationContext(), ConfirmDataActivity.class);
		newIntent.putExtras(b);
		startActivityForResult(newIntent, REQUEST_CODE);
	}

	/**
	 * Opens the certificate list with the same PIN, ASL and region codes, so the list works in the
	 * same context.
	 */
	private void startCertificatiSearchActivity() {
		Bundle b = new Bundle();
		b.putString(EXCHANGE_PINCODE, certificatoData.pinCode);
		b.putString(EXCHANGE_ASLCODE, certificatoData.codeAsl);
		b.putString(EXCHANGE_REGIONCODE, certificatoData.codeRegione);
		Intent newIntent = new Intent(getApplicationContext(), CertificatiListActivity.class);
		newIntent.putExtras(b);
		startActivity(newIntent);
	}

	/**
	 * Inflates the certificate layout and fills it from certificatoData. Each date field first
	 * shows the shared default date and then either shows the stored date or, if none is stored,
	 * stores the default, so after this call all three dates are non-null. The spinners are
	 * selected by matching stored values against their string arrays. The views are found with
	 * findViewById because the inflated layout is already attached.
	 */
	private void expandCertificatoLayout() {
		ViewGroup additionalObjects = (ViewGroup) LayoutInflater.from(certificatoGroup.getContext()).inflate(
				R.layout.certificato, null);
		certificatoGroup.addView(additionalObjects);
		certificatoGroup.setTag(R.id.certificatoLayout);

		dataRilascio = (TextView)findViewById(R.id.dataRilascio);
		dataRilascioPicker = (Button)findViewById(R.id.dataRilascioPicker);
		initCertificatoDateLayout(dataRilascioPicker);
		updateCertificatoDateLayoutDisplay(dataRilascio);
		
		if (certificatoData.dataRilascio != null) {
			updateCertificatoDateLayoutDisplay(dataRilascio, certificatoData.dataRilascio);
		} else {
			certificatoData.dataRilascio = dataRilascio.getText().toString();
		}
		
		dataInizio = (TextView)findViewById(R.id.dataInizio);
		dataInizioPicker = (Button)findViewById(R.id.dataInizioPicker);
		initCertificatoDateLayout(dataInizioPicker);
		updateCertificatoDateLayoutDisplay(dataInizio);
		if (certificatoData.dataInizio != null) {
			updateCertificatoDateLayoutDisplay(dataInizio, certificatoData.dataInizio);
		} else {
			certificatoData.dataInizio = dataInizio.getText().toString();
		}
		
		dataFine = (TextView)findViewById(R.id.dataFine);
		dataFinePicker = (Button)findViewById(R.id.dataFinePicker);
		initCertificatoDateLayout(dataFinePicker);
		updateCertificatoDateLayoutDisplay(dataFine);
		if (certificatoData.dataFine != null) {
			updateCertificatoDateLayoutDisplay(dataFine, certificatoData.dataFine);
		} else {
			certificatoData.dataFine = dataFine.getText().toString();
		}
		
		// Inizializza il campo ruolo
		initRuoloMedicoSpinner(certificatoGroup);
		// Only non-blank stored values are matched, so a new certificate keeps each spinner's
		// first item.
		if (StringUtils.isNotBlank(certificatoData.ruoloMedico))
			getSpinnerFromGroup(certificatoGroup, R.id.ruolo).setSelection(
					getIndexForSpinner(certificatoData.ruoloMedico, R.array.ruoloMedico), true);

		// Inizializza il campo visita
		initTipoVisitaSpinner(certificatoGroup);
		if (StringUtils.isNotBlank(certificatoData.visita))
			getSpinnerFromGroup(certificatoGroup, R.id.visita).setSelection(
					getIndexForSpinner(certificatoData.visita, R.array.tipoVisita), true);

		// Inizializza il campo agevolazioni
		initAgevolazioniSpinner(certificatoGroup);
		if (StringUtils.isNotBlank(certificatoData.agevolazioni))
			getSpinnerFromGroup(certificatoGroup, R.id.agevolazioni).setSelection(
					getIndexForSpinner(certificatoData.agevolazioni, R.array.agevolazioni), true);

		// Inizializza il campo tipo certificato
		initTipoCertificatoSpinner(certificatoGroup);
		if (StringUtils.isNotBlank(certificatoData.tipo))
			getSpinnerFromGroup(certificatoGroup, R.id.tipoCertificato).setSelection(
					getIndexForSpinner(certificatoData.tipo, R.array.tipoCertificato), true);

		getEditTextFromGroup(certificatoGroup, R.id.codiceDiagnosi).setText(certificatoData.codiceDiagnosi);
		getEditTextFromGroup(certificatoGroup, R.id.noteDiagnosi).setText(certificatoData.noteDiagnosi);
		// Only a stored EXCHANGE_TRUE, as updateCertificatoFields writes it, checks a box; any
		// other value, null included, leaves it clear.
		getCheckBoxFromGroup(certificatoGroup, R.id.trauma).setChecked(EXCHANGE_TRUE.equals(certificatoData.trauma));
		getCheckBoxFromGroup(certificatoGroup, R.id.giornataLavorata).setChecked(EXCHANGE_TRUE.equals(certificatoData.giornataLavorata));
	}

	/**
	 * Copies the form back into certificatoData. Patient fields keep their old values when the
	 * section's field is blank or closed, since a closed section yields null. Certificate fields
	 * are overwritten only when at least one spinner or diagnosis text is non-blank, so with the
	 * certificate section closed (all null) the stored values survive. The availability fields are
	 * replaced unconditionally, so a closed availability section sets them to null.
	 */
	private void updateCertificatoFields() {
		certificatoData.nome = StringUtils.ifBlank(getEditTextValueFromGroup(pazienteGroup, R.id.nomepaziente),
				certificatoData.nome);
		certificatoData.cognome = StringUtils.ifBlank(getEditTextValueFromGroup(pazienteGroup, R.id.cognomepaziente),
				certificatoData.cognome);
		certificatoData.mobile = StringUtils.ifBlank(getEditTextValueFromGroup(pazienteGroup, R.id.mobile),
				certificatoData.mobile);
		certificatoData.email = StringUtils.ifBlank(getEditTextValueFromGroup(pazienteGroup, R.id.email),
				certificatoData.email);

		String ruolo = getSpinnerValueFromGroup(certificatoGroup, R.id.ruolo);
		String visita = getSpinnerValueFromGroup(certificatoGroup, R.id.visita);
		String tipo = getSpinnerValueFromGroup(certificatoGroup, R.id.tipoCertificato);
		String codiceDiagnosi = getEditTextValueFromGroup(certificatoGroup, R.id.codiceDiagnosi);
		String noteDiagnosi = getEditTextValueFromGroup(certificatoGroup, R.id.noteDiagnosi);
		
		// A missing checkbox (section closed) counts as unticked.
		boolean trauma = false;
		CheckBox chktr;
		chktr=getCheckBoxFromGroup(certificatoGroup, R.id.trauma);
		if (chktr != null) {
			trauma=chktr.isChecked();
		}
		boolean giornataLavorata = false;
		CheckBox chkgl;
		chkgl=getCheckBoxFromGroup(certificatoGroup, R.id.giornataLavorata);
		if (chkgl != null) {
			giornataLavorata=chkgl.isChecked();
		}
		String agevolazioni = getSpinnerValueFromGroup(certificatoGroup, R.id.agevolazioni);

		if (StringUtils.isNotBlank(visita) || StringUtils.isNotBlank(tipo) || StringUtils.isNotBlank(codiceDiagnosi)
				|| StringUtils.isNotBlank(noteDiagnosi) || StringUtils.isNotBlank(ruolo)
				|| StringUtils.isNotBlank(agevolazioni)) {

			certificatoData.ruoloMedico = ruolo;
			certificatoData.visita = visita;
			certificatoData.tipo = tipo;
			certificatoData.codiceDiagnosi = codiceDiagnosi;
			certificatoData.noteDiagnosi = noteDiagnosi;
			// A ticked box is stored as EXCHANGE_TRUE and an unticked one as an empty string,
			// which expandCertificatoLayout reads back as unticked.
			certificatoData.trauma = trauma ? EXCHANGE_TRUE : "";
			certificatoData.giornataLavorata = giornataLavorata ? EXCHANGE_TRUE : "";
			certificatoData.agevolazioni = agevolazioni;
		}
		// The three dates are copied together, using the TextViews kept from the last expansion of
		// the certificate section.
		if (StringUtils.isNotBlank(dataFine)) {
			certificatoData.dataInizio =dataInizio.getText().toString() ;
			certificatoData.dataFine = dataFine.getText().toString();
			certificatoData.dataRilascio = dataRilascio.getText().toString();
		}

		certificatoData.reperibilitaCap = getEditTextValueFromGroup(indirizzoReperibilitaGroup, R.id.cap);
		certificatoData.reperibilitaVia = getEditTextValueFromGroup(indirizzoReperibilitaGroup, R.id.via);
		certificatoData.reperibilitaCivico = getEditTextValueFromGroup(indirizzoReperibilitaGroup, R.id.civico);
		certificatoData.reperibilitaCognome = getEditTextValueFromGroup(indirizzoReperibilitaGroup, R.id.cognome);
	}

	/**
	 * Null when the section is closed or the spinner is not a direct child of the section's
	 * layout.
	 */
	private String getSpinnerValueFromGroup(ViewGroup group, int objectId) {
		Spinner object = getSpinnerFromGroup(group, objectId);

		String selected = null;
		if (object != null)
			selected = (String) object.getSelectedItem();

		return selected;
	}

	/**
	 * The scan result is parsed for every request but used only for the scanner's request code. A
	 * scanned code fills the codice fiscale field and loads the matching stored patient. The
	 * confirmation result needs non-null extras and sends only when ok is true. A file selected
	 * with RESULT_OK is resolved to a path and restored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (IntentIntegrator.REQUEST_CODE == requestCode) {
			// handle scan result
			if (scanResult != null && StringUtils.isNotBlank(scanResult.getContents())) {
				// Scrive nel campo di testo il risultato
				EditText codiceFiscale = (EditText) findViewById(R.id.codiceFiscale);
				codiceFiscale.setText(scanResult.getContents());
				loadPazienteData(scanResult.getContents());
			}
		} else if (REQUEST_CODE == requestCode) {
			Bundle res = data.getExtras();
			boolean ok = res.getBoolean("ok");
			if (ok) {
				sendCertificato();
			}
		} else {
			if (requestCode == FILE_SELECT_CODE && resultCode == RESULT_OK) {
				// Get the Uri of the selected file
				Uri uri = data.getData();
				String path = FileManager.getPath(this, uri);
				restore(path);
			}
		}
	}

	/**
	 * Does nothing for a blank code or an unknown patient. Otherwise it copies the stored patient
	 * into certificatoData and fills the patient and address sections, first opening (adding the
	 * layout and toggling the icon of) each one that is closed.
	 */
	private void loadPazienteData(String cf) {
		if (StringUtils.isNotBlank(cf)) {
			PazientiData pd = databaseHelper.getPaziente(cf);

			if (pd != null) {
				if (certificatoData != null) {
					certificatoData.cognome = pd.cognome;
					certificatoData.nome = pd.nome;
					certificatoData.mobile = pd.mobile;
					certificatoData.email = pd.email;
					certificatoData.residenzaCap = pd.cap;
					certificatoData.residenzaCivico = pd.civico;
					certificatoData.residenzaComune = pd.citta;
					certificatoData.residenzaProv = pd.provincia;
					certificatoData.residenzaVia = pd.via;
				}

				// A section that is already open keeps its views and its icon.
				boolean pazienteClosed = pazienteGroup.getChildCount() == 0;
				boolean residenzaClosed = residenzaAbitualeGroup.getChildCount() == 0;
				ViewGroup additionalObjects;
				if (pazienteClosed) {
					additionalObjects = (ViewGroup) LayoutInflater.from(pazienteGroup.getContext()).inflate(
							R.layout.paziente, null);
					pazienteGroup.addView(additionalObjects);
				}
				pazienteGroup.setTag(R.id.pazienteLayout);

				getEditTextFromGroup(pazienteGroup, R.id.nomepaziente).setText(pd.nome);
				getEditTextFromGroup(pazienteGroup, R.id.cognomepaziente).setText(pd.cognome);
				getEditTextFromGroup(pazienteGroup, R.id.mobile).setText(pd.mobile);
				getEditTextFromGroup(pazienteGroup, R.id.email).setText(pd.email);

				if (pazienteClosed) {
					changeIconToButton(findViewById(R.id.pazienteMore));
				}

				if (residenzaClosed) {
					additionalObjects = (ViewGroup) LayoutInflater.from(residenzaAbitualeGroup.getContext()).inflate(
							R.layout.indirizzo, null);
					additionalObjects.removeView(additionalObjects.getChildAt(0));
					residenzaAbitualeGroup.addView(additionalObjects);
				}
				residenzaAbitualeGroup.setTag(R.id.residenzaAbitualeLayout);

				// Inizializza gli Spinner
				initProvinciaSpinners(residenzaAbitualeGroup);
				initSpinner(residenzaAbitualeGroup, R.id.provincia, pd.provincia);
				initComuneSpinner(residenzaAbitualeGroup, pd.provincia, pd.citta);

				// The province and comune are selected again with initSpinner; the comune match
				// runs against the adapter that initComuneSpinner has just built.
				initSpinner(residenzaAbitualeGroup, R.id.provincia, pd.provincia);
				initSpinner(residenzaAbitualeGroup, R.id.comune, pd.citta);

				// Inizializza i campi di testo
				getEditTextFromGroup(residenzaAbitualeGroup, R.id.cap).setText(pd.cap);
				getEditTextFromGroup(residenzaAbitualeGroup, R.id.via).setText(pd.via);
				getEditTextFromGroup(residenzaAbitualeGroup, R.id.civico).setText(pd.civico);

				if (residenzaClosed) {
					changeIconToButton(findViewById(R.id.residenzaAbitualeMore));
				}
			}
		}
	}
	
	/**
	 * Every picker gets the same listener, which opens the dialog for its own id. Managed dialogs
	 * are created by onCreateDialog on first showing, so each dialog starts at the shared date as
	 * it was when that dialog first opened.
	 */
	private void initCertificatoDateLayout(Button picker) {
		picker.setOnClickListener(new View.OnClickListener() {
			public void onClick(View source) {
				if (R.id.dataRilascioPicker == source.getId()) {
					showDialog(DATARILASCIO_DIALOG_ID);
				} else if (R.id.dataInizioPicker == source.getId()) {
					showDialog(DATAINIZIO_DIALOG_ID);
				} else if (R.id.dataFinePicker == source.getId()) {
					showDialog(DATAFINE_DIALOG_ID);
				}
			}
		});
	}
	
	/**
	 * Formats the shared date as day-month-year with no zero padding, adding one to the zero-based
	 * month: for example mDay 7 and mMonth 2 give 7-3- followed by the year.
	 */
	private void updateCertificatoDateLayoutDisplay(TextView textView) {
		StringBuilder sb = new StringBuilder();
		sb.append(mDay).append("-");
		sb.append(mMonth + 1).append("-");
		sb.append(mYear);
			
		textView.setText(sb);
	}

	private void updateCertificatoDateLayoutDisplay(TextView textView, CharSequence text) {
		textView.setText(text);
	}

	/**
	 * Each listener stores the picked date into the shared fields, redraws its own TextView from
	 * them and copies the text into certificatoData, so the stored value always matches what the
	 * field shows.
	 */
	private DatePickerDialog.OnDateSetListener dataRilascioSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateCertificatoDateLayoutDisplay(dataRilascio);
			certificatoData.dataRilascio = dataRilascio.getText().toString();
		}
	};

	/**
	 * Same as the release date listener, but for the start date.
	 */
	private DatePickerDialog.OnDateSetListener dataInizioSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateCertificatoDateLayoutDisplay(dataInizio);
			certificatoData.dataInizio = dataInizio.getText().toString();
		}
	};

	/**
	 * Same again for the end date, which is the only picker still active in correction mode.
	 */
	private DatePickerDialog.OnDateSetListener dataFineSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateCertificatoDateLayoutDisplay(dataFine);
			certificatoData.dataFine = dataFine.getText().toString();
		}
	};

	/**
	 * Any other id returns null, so no dialog is shown.
	 */
	protected Dialog onCreateDialog(int idDialog) {
		Dialog ret = null;
		switch (idDialog) {
			case DATARILASCIO_DIALOG_ID:
				ret = new DatePickerDialog(this, dataRilascioSetListener, mYear, mMonth, mDay);
				break;
			case DATAINIZIO_DIALOG_ID:
				ret = new DatePickerDialog(this, dataInizioSetListener, mYear, mMonth, mDay);
				break;
			case DATAFINE_DIALOG_ID:
				ret = new DatePickerDialog(this, dataFineSetListener, mYear, mMonth, mDay);
				break;
		}
		return ret;
	}

	/**
	 * Toggles an expand button between its two icons according to its Integer tag. It returns true
	 * only when moving from square_more to square_less, that is when opening. A button without a
	 * tag is left alone and returns false.
	 */
	private boolean changeIconToButton(View source) {
		boolean ret = false;
		Button b = (Button) source;
		if (b.getTag() != null) {
			int drawable = ((Integer) b.getTag()).intValue();
			if (drawable == R.drawable.square_more) {
				ret = true;
				// Change button
				b.setCompoundDrawables(null, null, squareLessDrawable, null);
				b.setTag(R.drawable.square_less);
			} else {
				// Change button
				b.setCompoundDrawables(null, null, squareMoreDrawable, null);
				b.setTag(R.drawable.square_more);
			}
		}
		return ret;
	}

	/**
	 * Validates and stores the form, then sends if asked. The residence cap and civico are taken
	 * from the open section only when its street is non-blank; comune and province reach
	 * certificatoData through onItemSelected. The patient and the certificate are both saved
	 * before the send check, and sending also needs an active connection, else an alert is shown.
	 */
	private void saveCertificato(boolean send) {
		certificatoData.resetErrori();

		EditText value = (EditText) findViewById(R.id.codiceFiscale);
		certificatoData.codiceFiscale = StringUtils.getValue(value.getText());

		String via = getEditTextValueFromGroup(residenzaAbitualeGroup, R.id.via);
		if (StringUtils.isNotBlank(via)) {
			certificatoData.residenzaCap = getEditTextValueFromGroup(residenzaAbitualeGroup, R.id.cap);
			certificatoData.residenzaCivico = getEditTextValueFromGroup(residenzaAbitualeGroup, R.id.civico);
			certificatoData.residenzaVia = via;
		}

		updateCertificatoFields();

		// Esegue la verifica dei campi obbligatori
		if (verifyMandatoryField()) {
			// Realizza il salvataggio dei dati
			PazientiData pazienteData = new PazientiData(certificatoData);

			pazienteData.nome = getEditTextValueFromGroup(pazienteGroup, R.id.nomepaziente);
			pazienteData.cognome = getEditTextValueFromGroup(pazienteGroup, R.id.cognomepaziente);
			pazienteData.mobile = getEditTextValueFromGroup(pazienteGroup, R.id.mobile);
			pazienteData.email = getEditTextValueFromGroup(pazienteGroup, R.id.email);

			databaseHelper.createOrUpdatePaziente(pazienteData);

			// Sending starts only after the certificate has been stored; a failed store shows
			// dataNotSaved and sends nothing.
			if (databaseHelper.createOrUpdateCertificato(certificatoData)) {
				if (send) {
					if (!ConnectivityUtils.isConnectionActive(this))
						DisplayUtils.showAlertMessage(this, DisplayUtils.getMessage(this, R.string.noConnection));
					else {
						// Visualizza l'activity di conferma dei dati
						confirmCertificatoActivity();
					}
				}
			} else {
				Toast toast = Toast
						.makeText(this, getResources().getString(R.string.dataNotSaved), Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	/**
	 * Shows the progress dialog, then a background thread waits 100 ms and posts the remote work
	 * back through a Handler created here on the UI thread, so the work itself runs on the UI
	 * thread. With neither flag set, the codice fiscale is checked and the certificate sent;
	 * correction and cancellation use their own calls. For cancellation the dialog is dismissed as
	 * soon as the confirmation prompt is shown.
	 */
	private void sendCertificato() {
		final Handler mHandler = new Handler();

		progressDialog.setMessage(getResources().getString(R.string.wait));
		progressDialog.setTitle(getResources().getString(R.string.invioCertificato));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.show();

		/*
		 * Qui si fa partire il thread separato
		 */
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(100);
					Runnable r = new Runnable() {
						public void run() {
							if (!isModification && !isDeletion) {
								progressDialog.setProgress(33);
								checkCF();
								progressDialog.setProgress(66);
								invioCertificato();
							} else if (isModification) {
								rettificaCertificato();
							} else if (isDeletion) {
								confermaAnnullamentoCertificato();
							}
							progressDialog.setProgress(100);
							progressDialog.dismiss();
						}
					};
					// Il metodo post viene usato per inviare il Runnable nuovamente al thread UI
					mHandler.post(r);
				} catch (Exception e) {
					progressDialog.dismiss();
				}
			}
		}.start();
	}

	/**
	 * Checks the required fields in a fixed order and shows a message for the first one missing
	 * only, then returns false. For example, a set codice fiscale with an empty start date shows
	 * dataInizioMandatory and checks nothing else. Either a diagnosis code or notes is enough. The
	 * availability address is required only when its surname is non-empty.
	 */
	private boolean verifyMandatoryField() {
		boolean ret = false;

		if (StringUtils.isEmpty(certificatoData.codiceFiscale))
			showMessage(getResources().getString(R.string.codiceFiscaleMandatory));
		else if (StringUtils.isEmpty(certificatoData.dataInizio))
			showMessage(getResources().getString(R.string.dataInizioMandatory));
		else if (StringUtils.isEmpty(certificatoData.dataFine))
			showMessage(getResources().getString(R.string.dataFineMandatory));
		else if (StringUtils.isEmpty(certificatoData.dataRilascio))
			showMessage(getResources().getString(R.string.dataRilascioMandatory));
		else if (StringUtils.isEmpty(certificatoData.codiceDiagnosi)
				&& StringUtils.isEmpty(certificatoData.noteDiagnosi))
			showMessage(getResources().getString(R.string.diagnosiMandatory));
		else if (StringUtils.isEmpty(certificatoData.residenzaVia))
			showMessage(getResources().getString(R.string.resViaMandatory));
		else if (StringUtils.isEmpty(certificatoData.residenzaCivico))
			showMessage(getResources().getString(R.string.resCivicoMandatory));
		else if (StringUtils.isEmpty(certificatoData.residenzaCap))
			showMessage(getResources().getString(R.string.resCapMandatory));
		else if (StringUtils.isEmpty(certificatoData.residenzaComune))
			showMessage(getResources().getString(R.string.resComuneMandatory));
		else if (StringUtils.isEmpty(certificatoData.residenzaProv))
			showMessage(getResources().getString(R.string.resProvMandatory));
		else if (StringUtils.isEmpty(certificatoData.ruoloMedico))
			showMessage(getResources().getString(R.string.ruoloMandatory));
		else if (StringUtils.isEmpty(certificatoData.visita))
			showMessage(getResources().getString(R.string.visitaMandatory));
		else if (StringUtils.isEmpty(certificatoData.tipo))
			showMessage(getResources().getString(R.string.tipoMandatory));
		else if (!StringUtils.isEmpty(certificatoData.reperibilitaCognome)) {
			if (StringUtils.isEmpty(certificatoData.reperibilitaVia))
				showMessage(getResources().getString(R.string.repViaMandatory));
			else if (StringUtils.isEmpty(certificatoData.reperibilitaCivico))
				showMessage(getResources().getString(R.string.repCivicoMandatory));
			else if (StringUtils.isEmpty(certificatoData.reperibilitaCap))
				showMessage(getResources().getString(R.string.repCapMandatory));
			else if (StringUtils.isEmpty(certificatoData.reperibilitaComune))
				showMessage(getResources().getString(R.string.repComuneMandatory));
			else if (StringUtils.isEmpty(certificatoData.reperibilitaProv))
				showMessage(getResources().getString(R.string.repProvMandatory));
			else {
				ret = true;
			}
		} else {
			ret = true;
		}

		return ret;
	}

	private void showMessage(String message) {
		DisplayUtils.showAlertMessage(this, message);
	}

	/**
	 * Looks only at the direct children of the section's first child, which must be a
	 * RelativeLayout. It returns null when the section is closed or no direct child has the id; a
	 * nested field is not found, and a matching id on a non-EditText throws on the cast.
	 */
	private String getEditTextValueFromGroup(ViewGroup group, int objectId) {
		String ret = null;

		RelativeLayout layout = (RelativeLayout) group.getChildAt(0);
		for (int i = 0; layout != null && i < layout.getChildCount(); i++) {
			if (objectId == layout.getChildAt(i).getId()) {
				EditText object = (EditText) layout.getChildAt(i);
				ret = StringUtils.getValue(object.getText());
				break;
			}
		}

		return ret;
	}

	/**
	 * Same lookup as getEditTextValueFromGroup, returning the Spinner view itself.
	 */
	private Spinner getSpinnerFromGroup(ViewGroup group, int objectId) {
		Spinner ret = null;

		RelativeLayout layout = (RelativeLayout) group.getChildAt(0);
		for (int i = 0; layout != null && i < layout.getChildCount(); i++) {
			if (objectId == layout.getChildAt(i).getId()) {
				ret = (Spinner) layout.getChildAt(i);
				break;
			}
		}

		return ret;
	}

	/**
	 * Same lookup, returning the EditText so that callers can set its text; a closed section gives
	 * null.
	 */
	private EditText getEditTextFromGroup(ViewGroup group, int objectId) {
		EditText ret = null;

		RelativeLayout layout = (RelativeLayout) group.getChildAt(0);
		for (int i = 0; layout != null && i < layout.getChildCount(); i++) {
			if (objectId == layout.getChildAt(i).getId()) {
				ret = (EditText) layout.getChildAt(i);
				break;
			}
		}

		return ret;
	}

	/**
	 * Same lookup for checkboxes; updateCertificatoFields checks for null, but
	 * expandCertificatoLayout expects the box to exist.
	 */
	private CheckBox getCheckBoxFromGroup(ViewGroup group, int objectId) {
		CheckBox ret = null;

		RelativeLayout layout = (RelativeLayout) group.getChildAt(0);
		for (int i = 0; layout != null && i < layout.getChildCount(); i++) {
			if (objectId == layout.getChildAt(i).getId()) {
				ret = (CheckBox) layout.getChildAt(i);
				break;
			}
		}

		return ret;
	}

	/**
	 * Builds the send XML using the sanitelcf.cer file from the app's file directory and the
	 * configuration, and posts it as TYPE_CERTIFICATO. A successful parse fills certificatoData
	 * from the response. The stored row under the old code is then moved to the new code with its
	 * reception date, and the count of sent certificates in the configuration is raised. Any
	 * message in the response is shown afterwards, whether the send succeeded or failed. An
	 * exception is stored as the certificate's errors.
	 */
	private void invioCertificato() {
		try {
			String certPath = FileManager.getFileDir(this.getApplicationContext(), "sanitelcf.cer").getAbsolutePath();

			String xmlData = CertificatoXml.send(certificatoData, certPath, new Configuration(getApplicationContext()));

			String ret = invokeMirRemoteService(SendCertificate.TYPE_CERTIFICATO, xmlData);

			// Kept before parsing because the parse can change codice, and the stored row is still
			// under the old code.
			String oldCode = certificatoData.codice;
			if (CertificatoXml.parseSendResponse(ret, certificatoData)) {
				Toast toast = Toast
						.makeText(this, getResources().getString(R.string.dataSent), Toast.LENGTH_SHORT);
				toast.show();

				if (databaseHelper.updateSentCertificato(oldCode, certificatoData.codice, "DataRicezione",
						certificatoData.dataRicezione, certificatoData.cognome, certificatoData.nome)) {
					toast = Toast
							.makeText(this, getResources().getString(R.string.dataUpdated), Toast.LENGTH_SHORT);
					toast.show();

					PazientiData pazienteData = new PazientiData(certificatoData);
					databaseHelper.createOrUpdatePaziente(pazienteData);
				}

				// The title changes to the code from the service, though the activity finishes
				// just after.
				setTitle(DisplayUtils.getMessage(this, R.string.datiCertificato) + " " + certificatoData.codice);

				// Incrementa il numero di invii effettuati nella configurazione
				Configuration config = new Configuration(this.getApplicationContext());
				config.addCert();
				config.save();

				// Visualizza il certificato
				displayCertificatoActivity();

				// Cancella l'activity
				finish();
			} else {
				dataSendError();
			}

			String message = CertificatoXml.getMessage(ret);
			if (StringUtils.isNotBlank(message))
				DisplayUtils.showMessageDialog(this, getResources().getString(R.string.messageFromTS), message,
						getResources().getString(R.string.ok));
		} catch (Exception e) {
			String message = getResources().getString(R.string.communicationError) + " " + ExceptionHelper.message(e);
			showMessage(message);
			certificatoData.setErrori(message);
			databaseHelper.createOrUpdateCertificato(certificatoData);
		}
	}

	/**
	 * Sends a correction built by CertificatoXml.modify as TYPE_RETTIFICA. On success the
	 * certificate is saved and its row updated with DataRettifica; a failed parse stores and shows
	 * the error list; an exception clears dataRettifica before storing the error.
	 */
	private void rettificaCertificato() {
		try {
			String certPath = FileManager.getFileDir(this.getApplicationContext(), "sanitelcf.cer").getAbsolutePath();

			String xmlData = CertificatoXml
					.modify(certificatoData, certPath, new Configuration(getApplicationContext()));

			String ret = invokeMirRemoteService(SendCertificate.TYPE_RETTIFICA, xmlData);

			String oldCode = certificatoData.codice;
			if (CertificatoXml.parseModifyResponse(ret, certificatoData)) {
				Toast toast = Toast
						.makeText(this, getResources().getString(R.string.dataSent), Toast.LENGTH_SHORT);
				toast.show();

				if (databaseHelper.createOrUpdateCertificato(certificatoData)) {
					if (databaseHelper.updateSentCertificato(oldCode, certificatoData.codice,
							"DataRettifica", certificatoData.dataRettifica, certificatoData.cognome,
							certificatoData.nome)) {
						toast = Toast
								.makeText(this, getResources().getString(R.string.dataUpdated),
										Toast.LENGTH_SHORT);
						toast.show();

					}

					toast = Toast.makeText(this, getResources().getString(R.string.dataUpdated), Toast.LENGTH_SHORT);
					toast.show();
				}
			} else {
				dataSendError();
			}
		} catch (Exception e) {
			certificatoData.dataRettifica = null;
			String message = getResources().getString(R.string.communicationError) + " " + ExceptionHelper.message(e);
			showMessage(message);
			certificatoData.setErrori(message);
			databaseHelper.createOrUpdateCertificato(certificatoData);
		}
	}

	/**
	 * Asks for confirmation before cancelling; only yes goes on, through annullaCertificato, with
	 * its own progress dialog and thread.
	 */
	private void confermaAnnullamentoCertificato() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setMessage(
				getApplicationContext().getResources().getString(R.string.del)).setCancelable(false)
				.setPositiveButton(
						getApplicationContext().getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								annullaCertificato();

								dialog.cancel();
							}
						})
				.setNegativeButton(
						getApplicationContext().getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = alertDialog.create();
		alert.show();
	}

	/**
	 * Same pattern as sendCertificato: a background thread waits 100 ms, then posts
	 * annullaCertificatoRun to the UI thread through a Handler made here, and dismisses the dialog
	 * when it ends.
	 */
	private void annullaCertificato() {
		final Handler mHandler = new Handler();
		progressDialog.setMessage(getResources().getString(R.string.wait));
		progressDialog.setTitle(getResources().getString(R.string.invioCertificato));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.show();

		/*
		 * Qui si fa partire il thread separato
		 */
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(100);
					Runnable r = new Runnable() {
						public void run() {
							annullaCertificatoRun();

							progressDialog.dismiss();
						}
					};
					// Il metodo post viene usato per inviare il Runnable nuovamente al thread UI
					mHandler.post(r);
				} catch (Exception e) {
					progressDialog.dismiss();
				}
			}
		}.start();
	}

	/**
	 * Sends the cancellation built by CertificatoXml.remove as TYPE_ANNULLAMENTO. On success
	 * dataAnnullamento is set to today's date, in the reversed form DateUtils.reverseDate
	 * produces, and the certificate is stored. On a failed parse the date is cleared and the
	 * errors are stored and shown.
	 */
	private void annullaCertificatoRun() {
		try {
			String certPath = FileManager.getFileDir(this.getApplicationContext(), "sanitelcf.cer").getAbsolutePath();

			String xmlData = CertificatoXml.remove(certificatoData, certPath, new Configuration(getApplicationContext()));
			String ret = invokeMirRemoteService(SendCertificate.TYPE_ANNULLAMENTO, xmlData);

			if (CertificatoXml.parseRemoveResponse(ret, certificatoData)) {
				certificatoData.dataAnnullamento = DateUtils.reverseDate(DateUtils.getDate());
				Toast toast = Toast
						.makeText(this, getResources().getString(R.string.dataSent),
								Toast.LENGTH_SHORT);
				toast.show();

				if (databaseHelper.createOrUpdateCertificato(certificatoData)) {
					toast = Toast
							.makeText(this, getResources().getString(R.string.dataUpdated), Toast.LENGTH_SHORT);
					toast.show();
				}
			} else {
				certificatoData.dataAnnullamento = null;
				dataSendError();
			}
		} catch (Exception e) {
			// Clears the cancellation date so a failed call leaves none recorded.
			certificatoData.dataAnnullamento = null;
			String message = getResources().getString(R.string.communicationError) + " " + ExceptionHelper.message(e);
			showMessage(message);
			certificatoData.setErrori(message);
			databaseHelper.createOrUpdateCertificato(certificatoData);
		}
	}

	/**
	 * Joins the error list with a newline before each entry, for example entries A and B give a
	 * newline, A, a newline, B. The text is stored on the certificate, saved and shown.
	 */
	private void dataSendError() {
		String message = "";
		for (String errore : certificatoData.getErrorList()) {
			message = message + "\n" + errore;
		}

		// Salva gli errori
		certificatoData.setErrori(message);
		databaseHelper.createOrUpdateCertificato(certificatoData);

		showMessage(message);
	}

	/**
	 * The spinner's parent is the inflated RelativeLayout, and its parent is the section whose
	 * Integer tag tells residence from availability. A province change rebuilds the comune list,
	 * keeping the stored comune only when the province is the one already stored. A comune change
	 * looks up its CAP and writes it into the cap field.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		ViewParent vParent = parent.getParent();
		ViewGroup vpParent = (ViewGroup) vParent.getParent();

		if (R.id.provincia == parent.getId()) {
			// A Boolean true tag on the spinner skips one rebuild; the tag is reset to false after
			// every province selection.
			Boolean restoring = (Boolean) parent.getTag();
			if (restoring == null || restoring.booleanValue() == false) {
				String comune = null;
				String selectedItem = (String) ((Spinner) parent).getSelectedItem();

				if (((Integer) vpParent.getTag()).intValue() == R.id.residenzaAbitualeLayout) {
					if (selectedItem.equals(certificatoData.residenzaProv))
						comune = certificatoData.residenzaComune;
					certificatoData.residenzaProv = selectedItem;
				} else if (((Integer) vpParent.getTag()).intValue() == R.id.indirizzoReperibilitaLayout) {
					if (selectedItem.equals(certificatoData.reperibilitaProv))
						comune = certificatoData.reperibilitaComune;
					certificatoData.reperibilitaProv = selectedItem;
				}
				initComuneSpinner(vpParent, selectedItem, comune);
			}

			parent.setTag(false);
		} else if (R.id.comune == parent.getId()) {
			Spinner comune = (Spinner) parent;
			EditText cap = getEditTextFromGroup(vpParent, R.id.cap);
			cap.setText(databaseHelper.getCap((String) comune.getSelectedItem()));

			// The stored residence CAP is replaced only when it is non-null and its first three
			// characters differ from the looked-up one: stored 12345 and looked-up 12399 keep
			// 12345, while 45600 replaces it. substring(0, 3) needs both values to have at least
			// three characters.
			if (((Integer) vpParent.getTag()).intValue() == R.id.residenzaAbitualeLayout) {
				certificatoData.residenzaComune = (String) comune.getSelectedItem();

				if (certificatoData.residenzaCap != null
						&& !(certificatoData.residenzaCap.substring(0, 3).equals(StringUtils.getValue(cap.getText())
								.substring(0, 3)))) {
					certificatoData.residenzaCap = StringUtils.getValue(cap.getText());
				}
			} else if (((Integer) vpParent.getTag()).intValue() == R.id.indirizzoReperibilitaLayout) {
				// For availability the looked-up CAP always replaces the stored one.
				certificatoData.reperibilitaComune = (String) comune.getSelectedItem();
				certificatoData.reperibilitaCap = StringUtils.getValue(cap.getText());
			}
		}
	}

	/**
	 * Returns null for blank XML. It also returns null and opens CredentialPopup when the TS
	 * password is empty, or when both the doctor's codice fiscale and the PIN are empty; one of
	 * those two is enough. Otherwise it submits with the production or test service resource
	 * chosen by the configured WS type.
	 */
	private String invokeMirRemoteService(int mirType, String xmlData)
			throws Exception {
		String ret = null;
		if (StringUtils.isNotBlank(xmlData)) {
			Configuration config = new Configuration(this);

			if ((StringUtils.isEmpty(config.getDoctorCF()) && StringUtils.isEmpty(config.getPin()))
					|| StringUtils.isEmpty(config.getTSPassword())) {
				new CredentialPopup(this);
			} else {
				// Invia il documento al servizio remoto
				SendCertificate sendXml = new SendCertificate(mirType, xmlData, config);

				InputStream in;
				if (Configuration.WSTYPE_PROD.equals(config.getWsType())) {
					in = getApplicationContext().getResources().openRawResource(R.raw.certservice);
				} else {
					in = getApplicationContext().getResources().openRawResource(R.raw.certservicetest);
				}

				ret = sendXml.submit(in);
			}
		}

		return ret;
	}

	/**
	 * Queries the service with the codice fiscale read from the form field, not from
	 * certificatoData, passing certificatoData to the response parser. A non-blank error string is
	 * shown. Otherwise the patient section is opened if closed and filled from certificatoData. It
	 * returns true only in that verified case.
	 */
	private boolean checkCF() {
		boolean ret = false;
		EditText codiceFiscale = (EditText) findViewById(R.id.codiceFiscale);
		String cfValue = StringUtils.getValue(codiceFiscale.getText());

		String certPath = FileManager.getFileDir(this.getApplicationContext(), "sanitelcf.cer").getAbsolutePath();
		String xmlData = InterrogazioneLavoratoreXml.send(cfValue, new Configuration(getApplicationContext()), certPath);

		try {
			String response = invokeMirRemoteService(SendCertificate.TYPE_INTERROGAZIONE_LAVORATORE, xmlData);
			String errore = InterrogazioneLavoratoreXml.parseSendResponse(response, certificatoData);

			if (StringUtils.isNotBlank(errore)) {
				String message = getResources().getString(R.string.cfcommunicationError) + " " + errore;
				showMessage(message);
			} else {
				Toast toast = Toast.makeText(this, getResources().getString(R.string.codiceFiscaleVerified),
						Toast.LENGTH_SHORT);
				toast.show();

				Button expand = (Button) findViewById(R.id.pazienteMore);
				// Only a closed section is opened: an open one keeps its views and its icon.
				boolean isExpandButton = pazienteGroup.getChildCount() == 0 && changeIconToButton(expand);
				if (isExpandButton) {
					ViewGroup additionalObjects = (ViewGroup) LayoutInflater.from(pazienteGroup.getContext()).inflate(
							R.layout.paziente, null);
					pazienteGroup.addView(additionalObjects);
					pazienteGroup.setTag(R.id.pazienteLayout);
				}

				getEditTextFromGroup(pazienteGroup, R.id.nomepaziente).setText(certificatoData.nome);
				getEditTextFromGroup(pazienteGroup, R.id.cognomepaziente).setText(certificatoData.cognome);
				getEditTextFromGroup(pazienteGroup, R.id.mobile).setText(certificatoData.mobile);
				getEditTextFromGroup(pazienteGroup, R.id.email).setText(certificatoData.email);

				ret = true;
			}
		} catch (Exception e) {
			String message = getResources().getString(R.string.cfcommunicationError) + " "
					+ ExceptionHelper.message(e);
			showMessage(message);
		}

		return ret;
	}

	public void onNothingSelected(AdapterView<?> parent) {
		// Nothing to do
	}

	/**
	 * Inflates the menu used by onOptionsItemSelected.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.medcertactivity_menu, menu);
		return true;
	}

	/**
	 * Help and configuration are always available; mail configuration, backup and restore need the
	 * pro app running. Backup also needs a valid mail configuration or the external mail client
	 * option, else a toast explains. Unknown items are left to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.help:
				Intent newIntent = new Intent(getApplicationContext(), HelpActivity.class);
				startActivity(newIntent);
				break;
			case R.id.menuConfigure:
				newIntent = new Intent(getApplicationContext(), ConfigureActivity.class);
				startActivity(newIntent);
				break;
			case R.id.menuConfigureMail:
				if (ApplicationUtils.isRunning(this, getResources().getString(R.string.app_name_pro))) {
					newIntent = new Intent(getApplicationContext(), ConfigMailActivity.class);
					startActivity(newIntent);
				} else {
					DisplayUtils.showBuyMessage(this);
				}
				break;
			case R.id.backup:
				if (ApplicationUtils.isRunning(this, getResources().getString(R.string.app_name_pro))) {
					Configuration configuration = new Configuration(getApplicationContext());
					if (!configuration.isValidConfigForEMail() && !configuration.isMailClientEnabled()) {
						Toast toast = Toast.makeText(this, "Occorre impostare la Configurazione di posta elettronica",
								Toast.LENGTH_SHORT);
						toast.show();
					} else {
						makeBackup();
					}
				} else {
					DisplayUtils.showBuyMessage(this);
				}
				break;
			case R.id.restore:
				if (ApplicationUtils.isRunning(this, getResources().getString(R.string.app_name_pro))) {
					showFileChooser();
				} else {
					DisplayUtils.showBuyMessage(this);
				}
				break;
			default:
				consumed = super.onOptionsItemSelected(item);
		}
		
		return consumed;
	}

	/**
	 * Asks any app that can open content for a CSV file, hinting at the download directory; the
	 * chosen file returns through onActivityResult with FILE_SELECT_CODE. Without a matching app a
	 * toast asks for a file manager.
	 */
	private void showFileChooser() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		Uri uri = Uri.parse(SDLocationUtil.getDownloadDirectory());
		intent.setDataAndType(uri, "text/csv");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			startActivityForResult(Intent.createChooser(intent, "Seleziona un file da caricare"), FILE_SELECT_CODE);
		} catch (ActivityNotFoundException ex) {
			// Potrebbe capitare se non c'e' un File Manager sul device
			Toast.makeText(this, "Per favore installa un File Manager.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Replaces progressDialog with a newly shown one. After 100 ms the restore is posted to the UI
	 * thread, and its outcome replaces the dialog text. The background thread then waits 4000 ms
	 * after posting before dismissing, so the result stays visible for about that long.
	 */
	private void restore(String fileName) {
		final Handler mHandler = new Handler();
		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.backup), getResources().getString(
				R.string.wait), true, false, null);

		final String fileToRestore = fileName;

		// Fa partire il processo
		new Thread() {
			public void run() {
				try {
					sleep(100);
					Runnable r = new Runnable() {
						public void run() {
							Backup backup = new Backup(getApplicationContext());
							backup.restorePazienti(fileToRestore);
							if (Backup.STATUS_OK.equals(backup.getMessage()))
								progressDialog.setMessage("Restore eseguito con successo");
							else
								progressDialog.setMessage(backup.getMessage());
						}
					};
					// Il metodo post viene usato per inviare il Runnable nuovamente al thread UI
					mHandler.post(r);
				} catch (Exception e) {
					progressDialog.setMessage("Backup non eseguito: " + e.getLocalizedMessage());
				} finally {
					try {
						sleep(4000);
					} catch (InterruptedException ignore) {
					}

					progressDialog.dismiss();
				}
			}
		}.start();
	}

	/**
	 * Saves the patients to a file and sends it to the configured from address. With the mail
	 * client option on, a send intent with a file URI hands the mail to an external app; otherwise
	 * SendMail sends it directly and its result message is shown in the dialog. A failed save
	 * shows the backup message. The dialog is dismissed 4000 ms after posting, as in restore.
	 */
	private void makeBackup() {
		final Handler mHandler = new Handler();
		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.backup), getResources().getString(
				R.string.wait), true, false, null);

		// Fa partire il processo
		new Thread() {
			public void run() {
				try {
					sleep(100);
					Runnable r = new Runnable() {
						public void run() {
							Backup backup = new Backup(getApplicationContext());
							String fileName = backup.savePazienti();
							if (Backup.STATUS_OK.equals(backup.getMessage())) {
								Configuration config = new Configuration(getApplicationContext());
								if (config.isMailClientEnabled()) {
									// Delega l'invio della email all'applicazione esterna (client di posta)
									final Intent emailIntent = new Intent(Intent.ACTION_SEND);
									String[] to = { config.getFrom() };
									emailIntent.setType("text/html");
									emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
									emailIntent.putExtra(Intent.EXTRA_SUBJECT, "MedCert Backup");
									emailIntent.putExtra(Intent.EXTRA_TEXT, "Backup del " + DateUtils.getDate());
									// The path is turned into a file URI so the mail app can
									// attach the saved file.
									Uri uri = Uri.parse("file://" + fileName);
									emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
									startActivity(emailIntent);
								} else {
									// Procede con l'invio del backup direttamente tramite SendMail
									SendMail backupMail = new SendMail(config);

									// savePazienti returns the file's whole path.
									List<String> files = new ArrayList<String>();
									files.add(fileName);

									String message = backupMail.sendBackup(config.getFrom(), files);
									progressDialog.setMessage(message);
								}
							} else {
								progressDialog.setMessage(backup.getMessage());
							}
						}
					};
					// Il metodo post viene usato per inviare il Runnable nuovamente al thread UI
					mHandler.post(r);
				} catch (Exception e) {
					progressDialog.setMessage("Backup non eseguito: " + e.getLocalizedMessage());
				} finally {
					try {
						sleep(4000);
					} catch (InterruptedException ignore) {
					}

					progressDialog.dismiss();
				}
			}
		}.start();
	}

	/**
	 * Leaving the codice fiscale field loads the stored patient for the typed code; a blank or
	 * unknown code changes nothing.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		if (R.id.codiceFiscale == v.getId()) {
			if (!hasFocus) {
				EditText codiceFiscale = (EditText) findViewById(R.id.codiceFiscale);
				String cf = StringUtils.getValue(codiceFiscale.getText());

				loadPazienteData(cf);
			}
		}
	}
}
