/*
 * Login screen: on creation it checks the SD card and the connection, copies a bundled certificate
 * to a file, and fills a region spinner and a dependent ASL spinner from the database. The ASL
 * list is rebuilt from the selected region both directly in onCreate and on each region selection
 * callback. If the stored configuration is not valid for the TS service, ConfigureActivity is
 * opened over this screen while setup continues. On enter, the typed pin and password are checked
 * against the stored configuration; on success the selection is saved or cleared according to the
 * checkbox, and pin, region code and ASL code go to InputDataActivity in a bundle.
 */
package com.jaldezo.medcert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.jaldezo.medcert.db.AslData;
import com.jaldezo.medcert.db.DatabaseHelper;
import com.jaldezo.medcert.db.RegioniData;
import com.jaldezo.medcert.utils.Configuration;
import com.jaldezo.medcert.utils.ConnectivityUtils;
import com.jaldezo.medcert.utils.DisplayUtils;
import com.jaldezo.medcert.utils.FileManager;
import com.jaldezo.medcert.utils.RatingHelper;
import com.jaldezo.medcert.utils.SDLocationUtil;
import com.jaldezo.medcert.utils.StringUtils;

import java.io.InputStream;
import java.util.List;

public class MedCertActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	public static final String APP_DIR_NAME = "MedCert";
	/**
	 * Created in onCreate after the region listener is attached, and replaced by
	 * verifyCredentials, so saveSelection writes through the most recently loaded instance.
	 */
	private Configuration config;
	private DatabaseHelper databaseHelper;

	private Spinner codiceRegione = null;
	/**
	 * Looked up lazily on the first initCodiceAslSpinner call and reused for every later rebuild.
	 */
	private Spinner codiceAsl = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RatingHelper.app_launched(this);
		setContentView(R.layout.main);

		// verify if sdcard is ready
		verifySDCard();

		//test connection
		verifyConnectivity();

		//save sanitelcf certificate
		saveCertificate();

		// init the database helper
		databaseHelper = new DatabaseHelper(this);

		//init region selection combo
		codiceRegione = (Spinner) this.findViewById(R.id.codiceRegione);
		// Needs databaseHelper built just above; if the database returns null the spinner holds
		// only the single placeholder item.
		ArrayAdapter<String> codiceRegioneAdapter = 
				new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getRegionalCodes()); 
		codiceRegioneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);       
		codiceRegione.setAdapter(codiceRegioneAdapter);
		codiceRegione.setOnItemSelectedListener(this);

		// Built after the region spinner is set up; initCodiceAslSpinner checks this field for
		// null before reading the saved ASL.
		config = new Configuration(this.getApplicationContext());

		//verify if configuration is ok for the TS in order to send the certificates
		if (!config.isValidConfigForTS()) {

			// Starting the activity does not stop onCreate: the rest of the setup still runs and
			// this screen stays beneath the configuration screen.
			Intent newIntent = new Intent(this.getApplicationContext(),ConfigureActivity.class);
			this.startActivity(newIntent);
			Toast.makeText(this, getResources().getString(R.string.configNotice), Toast.LENGTH_SHORT).show();
		}


		//Check if the selection is saved to initialize the relative objects on screen
		if (StringUtils.isNotBlank(config.getRegione())) {

			CheckBox chkSaveSelection = (CheckBox)this.findViewById(R.id.chkSaveSelection);
			chkSaveSelection.setChecked(true);

			// Prefilled with the stored pin or, if that is blank, the doctor fiscal code;
			// verifyCredentials accepts either one.
			EditText pinCode = (EditText)MedCertActivity.this.findViewById(R.id.pinCode);
			if (StringUtils.isNotBlank(config.getPin())) {

				pinCode.setText(config.getPin());
			}
			else {

				pinCode.setText(config.getDoctorCF());
			}

			codiceRegione.setSelection(codiceRegioneAdapter.getPosition(config.getRegione()));
		}

		// Called directly so the ASL list matches the region selected right now, without waiting
		// for the spinner callback.
		initCodiceAslSpinner();

		EditText editPassword = (EditText)this.findViewById(R.id.password);
		editPassword.requestFocus();

		Button btnEnter = (Button)this.findViewById(R.id.enter);
		btnEnter.setOnClickListener(this);

		Button btnTellFriend = (Button)this.findViewById(R.id.tellFriend);
		btnTellFriend.setOnClickListener(this);

		Button btnHelp = (Button)this.findViewById(R.id.help);
		btnHelp.setOnClickListener(this);

	}

	/**
	 * Copies the raw certificate resource to a file named sanitelcf.cer;
	 * ModifyPazienteActivity.invioRichiesta looks it up by the same name. A failure shows an
	 * alert, but startup continues.
	 */
	private void saveCertificate() {

		//Save sanitelcf.cer  
		InputStream is = getApplicationContext().getResources().openRawResource(R.raw.sanitelcf);
		try {

			FileManager.writeToFile(getBaseContext(), "sanitelcf.cer", is);
		}
		catch (Exception e) {

			DisplayUtils.showAlertMessage(this, DisplayUtils.getMessage(this, R.string.errorInitSanitelCert));
		}

	}

	/**
	 * Get the regions from the database
	 * @return array of available regions
	 */
	private String[] getRegionalCodes() {

		// Placeholder used only when the query returns null; an empty list gives a zero-length
		// array instead.
		String[] ret = new String[]{"No regions available"};
		List<RegioniData> codes = databaseHelper.getRegions();
		if (codes != null) {

			ret = new String[codes.size()];
			int i=0;
			for (RegioniData data : codes) {

				ret[i++] = data.toString();
			}
		}

		return ret;
	}

	/**
	 * Return the asl code of a specific region
	 * @param selectedRegion selected region item
	 * @return Asl list associated to a region
	 */
	private String[] getRegionalAslCode(String selectedRegion) {

		String[] ret = new String[]{"No Asl available"};
		// The region code is parsed back out of the spinner's display string by
		// RegioniData.getCodeFromItem.
		List<AslData> codes = databaseHelper.getAsl(RegioniData.getCodeFromItem(selectedRegion));
		if (codes != null) {

			ret = new String[codes.size()];
			int i=0;
			for (AslData data : codes) {

				ret[i++] = data.toString();
			}
		}

		return ret;
	}


	private void verifySDCard() {

		if (!SDLocationUtil.isSDActive()) {

			// Not cancelable, so the only way out is the quit button, which finishes the activity;
			// onCreate keeps running behind the dialog.
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setCancelable(false);

			alertDialog.setMessage(getResources().getString(R.string.sdUnusable));
			alertDialog.setButton(getResources().getString(R.string.quit), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					MedCertActivity.this.finish();
				}
			});

			alertDialog.show();
		}

	}

	/**
	 * verify the connection on start-up
	 */
	private void verifyConnectivity() {

		// Start without a connection 

		if (!ConnectivityUtils.isConnectionActive(this)) {

			// A warning only; startup continues without a connection.
			DisplayUtils.showWarningMessage(this, DisplayUtils.getMessage(this, R.string.noConnection));

		}

	}

	public void onClick(View view) {

		if (R.id.enter == view.getId()) {

			EditText editPinCode = (EditText)this.findViewById(R.id.pinCode);
			EditText editPassword = (EditText)this.findViewById(R.id.password);

			String pinCode = editPinCode.getText().toString();
			String password = editPassword.getText().toString();

			// A blank pin fails the first test, so verifyCredentials is not called; the else
			// branch then picks the message by whether the pin is empty.
			if (StringUtils.isNotBlank(pinCode) && verifyCredentials(pinCode, password)) {

				//Check the save selection
				CheckBox chkSaveSelection = (CheckBox)this.findViewById(R.id.chkSaveSelection);
				if (chkSaveSelection.isChecked()) {

					// Saved before InputDataActivity starts, so the next launch finds the region
					// in the configuration and prefills the screen.
					saveSelection();
				}
				else {

					removeSelection();
				}

				//Save all the selected data into the bundle
				Toast.makeText(this, getResources().getString(R.string.welcome), Toast.LENGTH_SHORT).show();
				Bundle bundle = new Bundle();
				bundle.putString("pinCode", pinCode);
				// The keys pinCode, regionCode and aslCode are the same ones
				// ModifyPazienteActivity.invioRichiesta reads from its own intent extras.
				bundle.putString("regionCode",RegioniData.getCodeFromItem((String)codiceRegione.getSelectedItem()).toString());
				bundle.putString("aslCode",AslData.getCodeFromItem((String)codiceAsl.getSelectedItem()).toString());

				Intent newIntent = new Intent(this.getApplicationContext(),InputDataActivity.class);
				newIntent.putExtras(bundle);

				this.startActivity(newIntent);
			}
			else {

				if (StringUtils.isEmpty(pinCode)) {

					Toast.makeText(this, getResources().getString(R.string.enterPinCodeAndPassword), Toast.LENGTH_SHORT).show();
				}
				else {

					Toast.makeText(this, getResources().getString(R.string.invalidPinCodeOrPassword), Toast.LENGTH_SHORT).show();
				}
			}

		} else if (R.id.tellFriend == view.getId()) {

			// The subject comes from a string resource; the body is HTML converted with
			// Html.fromHtml so that the store link shows as a link.
			Intent emailIntent = new Intent(Intent.ACTION_SEND);

			emailIntent.setType("text/html");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.tryApp));
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml( "MedCert l'applicazione disponibile sul <a href=\"https://play.google.com/store/apps/details?id=com.jaldezo.medcertpro\">Play Store</a> per inviare i certificati medici on-line.<br>Provala!</br>"));
			this.startActivity(emailIntent);
		}else if (R.id.help == view.getId()) {

			Intent newIntent = new Intent(this.getApplicationContext(),HelpActivity.class);
			this.startActivity(newIntent);		

		}
	}

	/**
	 * Verifica la password e pin code inseriti dall'utente
	 * @param pinCode
	 * @param password
	 * @return
	 */
	private boolean verifyCredentials(String pinCode, String password) {

		// Reloads the configuration so that values saved in ConfigureActivity after onCreate are
		// used, and replaces the field saveSelection writes through.
		config = new Configuration(this.getApplicationContext());
		// The pin matches if it equals either the stored pin or the doctor fiscal code, ignoring
		// case; the password below is compared case-sensitively. Example: stored pin "ab12" and
		// typed "AB12" pass this step.
		boolean ret = StringUtils.equalsIgnoreCase(config.getPin(), pinCode) 
				|| StringUtils.equalsIgnoreCase(config.getDoctorCF(), pinCode);

		if (ret && config.getTSPassword().equals(password)) {

			ret = true;
		}
		else {

			ret = false;
		}

		return ret;
	}

	/**
	 * Stores the spinner display strings rather than codes: onCreate restores the region by exact
	 * string, and getAslPosition matches the ASL by the prefix before '-'.
	 */
	private void saveSelection() {

		config.setRegione((String) codiceRegione.getSelectedItem());
		config.setAsl((String) codiceAsl.getSelectedItem());

		config.save();

	}

	/**
	 * With the region cleared, the isNotBlank check in the next onCreate fails, so the checkbox
	 * stays unchecked and nothing is prefilled.
	 */
	private void removeSelection() {

		config.setRegione(null);
		config.setAsl(null);

		config.save();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

		// Only the region spinner registers this listener; the id check keeps other spinners from
		// rebuilding the ASL list.
		if (R.id.codiceRegione == parent.getId()) {

			initCodiceAslSpinner();
		}
	}

	/**
	 * Rebuilds the ASL adapter from the region selected now, then restores the ASL saved in the
	 * configuration, if there is one.
	 */
	private void initCodiceAslSpinner() {

		if (codiceAsl == null) {

			codiceAsl = (Spinner) this.findViewById(R.id.codiceAsl);
		}

		ArrayAdapter<String> codiceAslAdapter = 
				new ArrayAdapter<String>(MedCertActivity.this, 
						android.R.layout.simple_spinner_item, 
						this.getRegionalAslCode((String)codiceRegione.getSelectedItem())); 

		codiceAslAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);       
		codiceAsl.setAdapter(codiceAslAdapter);


		//If code asl is set in configuration set that value
		if (config != null && StringUtils.isNotBlank(config.getAsl())) {

			String aslCode = config.getAsl();
			int aslPosition = this.getAslPosition(codiceAslAdapter, aslCode);
			codiceAsl.setSelection(aslPosition);
		}
	}

	/**
	 * Return then position of the asl code item to set in a spinner
	 * @param codiceAslAdapter the adapter
	 * @param aslCode the value to search
	 * @return
	 */
	private int getAslPosition(ArrayAdapter<String> codiceAslAdapter, String aslCode) {

		// Stays -1 when aslCode is blank or no item shares its prefix, and that value is passed to
		// setSelection.
		int ret = -1;

		if (StringUtils.isNotBlank(aslCode)) {

			// aslCode and every item must contain '-'; each is cut at its own first '-'. For
			// example, "120-ABC" is compared as "120".
			String temp =  aslCode.substring(0, aslCode.indexOf("-"));
			for (int i=0; i<codiceAslAdapter.getCount(); i++) {

				String aslItem = codiceAslAdapter.getItem(i);
				aslItem = aslItem.substring(0, aslItem.indexOf("-"));

				// Only the first item with an equal prefix is taken.
				if (aslItem.equals(temp)) {

					ret = i;
					break;
				}
			}
		}

		return ret;
	}


	public void onNothingSelected(AdapterView<?> parent) {

	}

}
