/*
 * Shows a modal dialog for editing the stored doctor code, password and web-service type, and
 * saves them back through Configuration. The constructor opens the dialog at once, so creating a
 * CredentialPopup is all a caller needs to do. The fields are filled from the saved configuration
 * when the dialog opens. The OK button copies them back and saves.
 */
package com.jaldezo.medcert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.jaldezo.medcert.utils.Configuration;
import com.jaldezo.medcert.utils.StringUtils;

public class CredentialPopup {
	private Activity parent;

	private EditText username;
	private EditText password;
	private Spinner wsType;
	
	private Configuration config;

	public CredentialPopup(Activity parent) {
		this.parent = parent;
		this.config = new Configuration(parent);
		
		showPopUp();
	}

	private void showPopUp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);

		LayoutInflater inflater = parent.getLayoutInflater();
		// The inflated layout must contain all three ids, since the fields below are used without
		// null checks.
		View layout = inflater.inflate(R.layout.credentialpopuplayout, null);
		username = (EditText) layout.findViewById(R.id.credusername);
		password = (EditText) layout.findViewById(R.id.credpassword);
		wsType = (Spinner) layout.findViewById(R.id.credwebservicetype);
		

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				parent, R.array.environments,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.wsType.setAdapter(adapter);
		
		// Imposta valori della configurazione
		this.username.setText(this.config.getDoctorCF());
		this.password.setText(this.config.getTSPassword());
		// The type is stored as the spinner position written as a decimal string, the same form
		// onClick saves; a non-numeric stored value makes parseInt throw and the dialog never
		// opens.
		this.wsType.setSelection(Integer.parseInt(this.config.getWsType()));
		
		
		builder.setView(layout);
		builder.setTitle(parent.getApplicationContext().getResources()
				.getString(R.string.configuration));
		// With cancelling turned off, the dialog offers only the OK button, so closing it always
		// goes through the save path.
		builder.setCancelable(false);
		builder.setPositiveButton(parent.getApplicationContext()
				.getResources().getString(R.string.ok),

		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Sets Configuration Settings
				config.setDoctorCF(StringUtils.getValue(username.getText()));
				config.setTSPassword(StringUtils.getValue(password.getText()));
				// Saving the position rather than the item text keeps the value aligned with
				// setSelection above; reordering R.array.environments would remap saved choices.
				config.setWsType(String.valueOf(wsType.getSelectedItemPosition()));
				
				// save() reports success as a boolean, and its result only picks which toast
				// message to show.
				if(config.save()) {
					Toast.makeText(
							parent,
							parent.getResources().getString(R.string.dataSaved),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							parent,
							parent.getResources().getString(
									R.string.errorSavingConfig),
							Toast.LENGTH_SHORT).show();
				}
				
				// Close Dialog
				dialog.cancel();

			}
		});

		AlertDialog credentialDialog = builder.create();
		credentialDialog.show();
	}

}
