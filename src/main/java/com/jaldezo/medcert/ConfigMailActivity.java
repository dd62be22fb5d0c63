/*
 * Edits the mail settings stored through Configuration: the message text, the doctor name, the
 * SMTP sender, host, port, user and password, and four switches. initScreen loads the stored
 * values into the views. The confirm button writes every view back, calls save and closes the
 * screen. Turning the mail-client switch on disables the SMTP fields and the Google switch.
 * Turning the Google switch on fills the SMTP fields from the first account of type com.google on
 * the device.
 */
package com.jaldezo.medcert;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.jaldezo.medcert.utils.Configuration;

/**
 * Pagina di configurazione delle proprieta' della mail.
 * 
 */
public class ConfigMailActivity extends Activity implements View.OnClickListener {

    private EditText emailText;
    private EditText doctorName;
    private EditText from;
    private EditText outHost;
    private EditText outPort;
    private EditText user;
    private EditText password;

    private ToggleButton starttls;
    private ToggleButton outAuth;
    private ToggleButton googleAccount;
    private ToggleButton useMailClient;

    private Configuration config;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.config_mail);
	initScreen();
    }

    private void initScreen() {
	Button confirm = (Button) findViewById(R.id.confirm);
	confirm.setOnClickListener(this);

	this.emailText = (EditText) findViewById(R.id.emailText);
	this.doctorName = (EditText) findViewById(R.id.doctorName);

	this.from = (EditText) findViewById(R.id.fromAddress);
	this.outHost = (EditText) findViewById(R.id.host);
	this.outPort = (EditText) findViewById(R.id.port);
	this.user = (EditText) findViewById(R.id.user);
	this.password = (EditText) findViewById(R.id.password);

	this.starttls = (ToggleButton) findViewById(R.id.starttls);
	this.outAuth = (ToggleButton) findViewById(R.id.outAuth);
	this.googleAccount = (ToggleButton) findViewById(R.id.useGoogle);
	// The two switches get click listeners so that toggling them takes effect immediately, before
	// confirm is pressed.
	this.googleAccount.setOnClickListener(this);

	this.useMailClient = (ToggleButton) findViewById(R.id.useMailClient);
	this.useMailClient.setOnClickListener(this);

	this.config = new Configuration(getApplicationContext());
	this.useMailClient.setChecked(this.config.isMailClientEnabled());
	this.emailText.setText(config.getEmailText());
	this.doctorName.setText(config.getDoctorName());

	this.from.setText(config.getFrom());
	this.outHost.setText(config.getOutHost());
	this.outPort.setText(config.getOutPort());
	this.user.setText(config.getUser());
	this.password.setText(config.getPassword());

	this.starttls.setChecked(config.isStarttls());
	this.outAuth.setChecked(config.isOutAuthentication());
	this.googleAccount.setChecked(config.isGoogleAccountEnabled());

	// The disabled state is set to match the stored mail-client choice. Otherwise the fields keep
	// their layout default.
	if (this.config.isMailClientEnabled()) {
	    enable(false);
	}
    }

    @Override
    public void onClick(View v) {
	if (R.id.confirm == v.getId()) {
	    // All fields are saved even when disabled, so the SMTP values stay as typed when the mail
	    // client is chosen.
	    this.config.setMailClientEnabled(useMailClient.isChecked());

	    this.config.setDoctorName(doctorName.getText().toString());
	    this.config.setEmailText(emailText.getText().toString());

	    this.config.setFrom(from.getText().toString());
	    this.config.setOutHost(outHost.getText().toString());
	    this.config.setOutPort(outPort.getText().toString());
	    this.config.setUser(user.getText().toString());
	    this.config.setPassword(password.getText().toString());

	    this.config.setStarttls(starttls.isChecked());
	    this.config.setOutAuthentication(outAuth.isChecked());
	    this.config.setGoogleAccountEnabled(googleAccount.isChecked());
	    this.config.save();
	    finish();
	} else if (R.id.useGoogle == v.getId()) {
	    ToggleButton button = (ToggleButton) v;
	    // Turning the switch off changes nothing; the values filled in earlier remain.
	    if (button.isChecked()) {
		// precompila i parametri SMTP con il primo account Google del dispositivo
		AccountManager mAccountManager = (AccountManager) this.getSystemService(ACCOUNT_SERVICE);
		// The loop stops at the first account of type com.google. If there is none, no field is
		// filled, but the switch stays checked.
		for (Account account : mAccountManager.getAccounts()) {
		    if (account.type.equalsIgnoreCase("com.google")) {

			this.from.setText(account.name);
			this.outHost.setText("smtp.gmail.com");
			this.outAuth.setChecked(true);
			this.starttls.setChecked(true);
			// The preset is host smtp.gmail.com, port 587, STARTTLS and authentication. The
			// password is not filled, so the user must still type it.
			this.outPort.setText("587");
			this.user.setText(account.name);
			break;
		    }
		}

	    }
	} else if (R.id.useMailClient == v.getId()) {
	    ToggleButton button = (ToggleButton) v;
	    if (button.isChecked()) {
		enable(false);
	    } else {
		enable(true);
	    }
	}

    }

    /**
     * Only the SMTP views and the Google switch are toggled. The doctor name, the message text and
     * the mail-client switch stay editable.
     */
    private void enable(final boolean enable) {
	this.from.setEnabled(enable);
	this.outHost.setEnabled(enable);
	this.outAuth.setEnabled(enable);
	this.starttls.setEnabled(enable);
	this.outPort.setEnabled(enable);
	this.user.setEnabled(enable);
	this.password.setEnabled(enable);
	this.googleAccount.setEnabled(enable);
    }
}
