/*
 * Edits the user's pin, doctor tax code, nickname, password and web-service environment, stored
 * through Configuration. The spinner lists the entries of R.array.environments, and the chosen
 * position is stored as a string. init parses that string back into a spinner index, so the stored
 * value must be an integer within the list's range. Saving needs the tax code, the pin and the
 * password to be non-blank; the nickname is optional.
 */
package com.jaldezo.medcert;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.jaldezo.medcert.utils.Configuration;
import com.jaldezo.medcert.utils.StringUtils;

/**
 * Pagina di configurazione del pin utente.
 * 
 */
public class ConfigureActivity extends Activity implements View.OnClickListener {
    private EditText pin;
    private EditText doctorCF;
    private EditText nickname;
    private EditText password;
    private Spinner wsType;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.configure);

	this.pin = (EditText) findViewById(R.id.pin);
	this.doctorCF = (EditText) findViewById(R.id.cf);
	this.nickname = (EditText) findViewById(R.id.nickname);
	this.password = (EditText) findViewById(R.id.password);

	this.wsType = (Spinner) findViewById(R.id.webservicetype);
	ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(this, R.array.environments, android.R.layout.simple_spinner_item);
	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	wsType.setAdapter(adapter);

	Button save = (Button) findViewById(R.id.saveConfig);
	save.setOnClickListener(this);

	init();
    }

    private void init() {
	Configuration config = new Configuration(this);
	this.pin.setText(config.getPin());
	this.doctorCF.setText(config.getDoctorCF());
	this.nickname.setText(config.getNickname());
	this.password.setText(config.getTSPassword());
	// Integer.parseInt throws when the stored type is not numeric, so this expects a value written
	// by setWsType.
	this.wsType.setSelection(Integer.parseInt(config.getWsType()));

    }

    @Override
    public void onClick(final View v) {

	if (R.id.saveConfig == v.getId()) {
	    // Only these three fields are checked; the nickname may be blank.
	    if (StringUtils.isNotBlank(StringUtils.getValue(this.doctorCF.getText())) && StringUtils.isNotBlank(StringUtils.getValue(this.pin.getText())) && StringUtils.isNotBlank(StringUtils.getValue(this.password.getText()))) {
		Configuration config = new Configuration(this);
		config.setPin(StringUtils.getValue(this.pin.getText()));
		config.setDoctorCF(StringUtils.getValue(this.doctorCF.getText()));
		config.setNickname(StringUtils.getValue(this.nickname.getText()));

		config.setTSPassword(StringUtils.getValue(this.password.getText()));
		// The position is stored as text, so the second entry is saved as "1".
		config.setWsType(String.valueOf(this.wsType.getSelectedItemPosition()));
		// If saving fails, the screen stays open with an error toast so the user can try again.
		if (config.save()) {
		    Toast.makeText(this, getResources().getString(R.string.dataSaved), Toast.LENGTH_SHORT).show();
		    finish();
		} else {
		    Toast.makeText(this, getResources().getString(R.string.errorSavingConfig), Toast.LENGTH_SHORT).show();
		}
	    } else {
		Toast.makeText(this, getResources().getString(R.string.cfAndPassMandatory), Toast.LENGTH_SHORT).show();
	    }
	} else {
	    // Any other click id shows the same mandatory-fields message.
	    Toast.makeText(this, getResources().getString(R.string.cfAndPassMandatory), Toast.LENGTH_SHORT).show();
	}

    }
}
