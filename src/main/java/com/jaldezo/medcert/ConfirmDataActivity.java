/*
 * Shows a read-only summary of a stored certificate before it is sent, looked up by the
 * "certNumber" extra, and reports the user's choice to the caller. init adapts the displaydata
 * layout: it removes the proAction block and anchors the scroll area above the send button. It
 * also inflates a displayindirizzo block for the residence and, when present, another for the
 * availability address. The send button returns RESULT_OK with EXCHANGE_OK set to true; the back
 * key returns RESULT_OK with false. The caller must therefore read the extra, not the result code.
 */
package com.jaldezo.medcert;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaldezo.medcert.db.CertificatoData;
import com.jaldezo.medcert.db.DatabaseHelper;
import com.jaldezo.medcert.utils.DisplayUtils;
import com.jaldezo.medcert.utils.StringUtils;

/**
 * Schermata di conferma dei dati del certificato prima dell'invio.
 * 
 */
public class ConfirmDataActivity extends Activity implements View.OnClickListener {

    /**
     * Stays null when certNumber is blank or no certificate is found. In that case init fills
     * nothing and the send button is never shown.
     */
    CertificatoData certificatoData = null;
    /**
     * The key of the boolean extra returned to the caller.
     */
    public static final String EXCHANGE_OK = "ok";

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.displaydata);
	init();
    }

    protected void init() {
	Bundle extras = getIntent().getExtras();
	String certNumber = extras.getString("certNumber");
	if (StringUtils.isNotBlank(certNumber)) {
	    DatabaseHelper db = new DatabaseHelper(this);
	    certificatoData = db.getCertificate(certNumber);
	}
	if (certificatoData != null) {

	    if (StringUtils.isNotBlank(certificatoData.dataAnnullamento)) {
		// With certNumber "123", the title becomes the current title followed by ": 123" and the
		// annulled label in parentheses.
		setTitle(getTitle() + ": " + certNumber + " (" + DisplayUtils.getMessage(this, R.string.annullato) + ")");
	    } else {
		setTitle(getTitle() + ": " + certNumber);
	    }

	    setValue(certificatoData.codiceFiscale, R.id.codiceFiscale);
	    if (StringUtils.isNotBlank(certificatoData.nome) || StringUtils.isNotBlank(certificatoData.cognome)) {
		setValue(certificatoData.cognome + " " + certificatoData.nome, R.id.cognomeNome);
	    }
	    // With mobile "333" and no email, the line reads "333 -  ". With neither, it is a single
	    // space, which the two-argument setValue skips.
	    String tel = "";
	    if (StringUtils.isNotBlank(certificatoData.mobile)) {
		tel = certificatoData.mobile + " - ";
	    }
	    String email = "";
	    if (StringUtils.isNotBlank(certificatoData.email)) {
		email = certificatoData.email;
	    }
	    String telEmail = tel + " " + email;
	    setValue(telEmail, R.id.telEmail);

	    ViewGroup external = (ViewGroup) findViewById(R.id.external);
	    removeObjectFromGroup(external, R.id.proAction);

	    ScrollView scroll = (ScrollView) findViewById(R.id.objectsScroll);
	    // The scroll area is placed above the send button, so the button stays visible below the
	    // content.
	    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    param.addRule(RelativeLayout.ABOVE, R.id.inviaconconferma);
	    scroll.setLayoutParams(param);

	    ViewGroup residenzaAbitualeGroup = (ViewGroup) findViewById(R.id.residenza);

	    LayoutInflater residenzaAbitualeInflater = LayoutInflater.from(residenzaAbitualeGroup.getContext());

	    ViewGroup residenzaAbitualeitem = (ViewGroup) residenzaAbitualeInflater.inflate(R.layout.displayindirizzo, null);

	    // The residence block has no surname row, so the surname and its label are removed before
	    // the block is added to the group.
	    removeObjectFromGroup(residenzaAbitualeitem, R.id.cognome);
	    removeObjectFromGroup(residenzaAbitualeitem, R.id.cognomeLabel);
	    residenzaAbitualeGroup.addView(residenzaAbitualeitem);

	    // The block must already be the group's first child here, because the three-argument
	    // setValue searches only that child.
	    setValue(residenzaAbitualeGroup, getResources().getString(R.string.residenzaAbituale), R.id.tipoIndirizzoLabel);
	    setValue(residenzaAbitualeGroup, certificatoData.residenzaProv, R.id.provincia);
	    setValue(residenzaAbitualeGroup, certificatoData.residenzaComune, R.id.comune);
	    setValue(residenzaAbitualeGroup, certificatoData.residenzaCap, R.id.cap);
	    setValue(residenzaAbitualeGroup, certificatoData.residenzaVia, R.id.via);
	    setValue(residenzaAbitualeGroup, certificatoData.residenzaCivico, R.id.civico);

	    // The availability block is added only when a surname is recorded for it.
	    if (StringUtils.isNotBlank(certificatoData.reperibilitaCognome)) {
		ViewGroup reperibilitaGroup = (ViewGroup) findViewById(R.id.reperibilita);
		LayoutInflater reperibilitaInflater = LayoutInflater.from(residenzaAbitualeGroup.getContext());
		ViewGroup reperibilitaItem = (ViewGroup) reperibilitaInflater.inflate(R.layout.displayindirizzo, null);
		reperibilitaGroup.addView(reperibilitaItem);
		setValue(reperibilitaGroup, getResources().getString(R.string.indirizzoReperibilita), R.id.tipoIndirizzoLabel);
		setValue(reperibilitaGroup, certificatoData.reperibilitaCognome, R.id.cognome);
		setValue(reperibilitaGroup, certificatoData.reperibilitaProv, R.id.provincia);
		setValue(reperibilitaGroup, certificatoData.reperibilitaComune, R.id.comune);
		setValue(reperibilitaGroup, certificatoData.reperibilitaCap, R.id.cap);
		setValue(reperibilitaGroup, certificatoData.reperibilitaVia, R.id.via);
		setValue(reperibilitaGroup, certificatoData.reperibilitaCivico, R.id.civico);
	    }

	    setValue(certificatoData.dataRilascio, R.id.dataRilascio);

	    setValue(certificatoData.dataInizio, R.id.dataInizio);
	    setValue(certificatoData.dataFine, R.id.dataFine);

	    setValue(certificatoData.tipo, R.id.tipoCertificato);
	    setValue(certificatoData.ruoloMedico, R.id.ruolo);
	    setValue(certificatoData.visita, R.id.tipoVisita);

	    setValue(certificatoData.codiceDiagnosi, R.id.codiceDiagnosi);
	    setValue(certificatoData.noteDiagnosi, R.id.noteDiagnosi);
	    setValue(certificatoData.agevolazioni, R.id.agevolazioni);
	    // Trauma is stored as the text "true". Any other value, including null, shows " - ".
	    setValue("true".equals(certificatoData.trauma) ? "S\u00ec" : " - ", R.id.trauma);

	    setValue("true".equals(certificatoData.giornataLavorata) ? "S\u00ec" : " - ", R.id.giornataLavorata);

	    Button submit = (Button) findViewById(R.id.inviaconconferma);
	    submit.setOnClickListener(this);
	    // The send button is shown only once a certificate has been loaded.
	    submit.setVisibility(View.VISIBLE);
	}
    }

    /**
     * Get EditText di un elemento.
     * 
     * @param group
     *            gruppo di controlli
     * @param objectId
     *            ID oggetto interessato
     * @return editText
     */
    private TextView getEditTextFromGroup(ViewGroup group, int objectId) {
	TextView ret = null;
	// Searches only the direct children of the group's first child, which must be a LinearLayout,
	// and returns null when no child has the id.
	LinearLayout sub = (LinearLayout) group.getChildAt(0);
	for (int i = 0; sub != null && i < sub.getChildCount(); i++) {
	    if (objectId == sub.getChildAt(i).getId()) {
		ret = (TextView) sub.getChildAt(i);
		break;
	    }
	}
	return ret;
    }

    /**
     * Rimuove un elemento dal gruppo.
     * 
     * @param group
     *            gruppo di elementi
     * @param objectId
     *            ID elemento
     */
    private void removeObjectFromGroup(ViewGroup group, int objectId) {
	// Removes only the first child with the id. A null group or an id that is not found leaves
	// things unchanged.
	for (int i = 0; group != null && i < group.getChildCount(); i++) {
	    if (objectId == group.getChildAt(i).getId()) {
		group.removeView(group.getChildAt(i));
		break;
	    }
	}
    }

    /**
     * Imposta il valore di un campo.
     * 
     * @param parent
     *            padre
     * @param value
     *            valore del testo
     * @param objectId
     *            identificativo dell'oggetto
     */
    private void setValue(ViewGroup parent, String value, int objectId) {
	// Unlike the two-argument form, this writes null or blank values too. The id must be found, or
	// setText is called on null.
	TextView ed = getEditTextFromGroup(parent, objectId);
	ed.setText(value);
    }

    /**
     * Imposta il valore di un campo.
     * 
     * @param value
     *            valore
     * @param objectId
     *            oggetto
     */
    private void setValue(String value, int objectId) {
	// A blank value leaves the view with whatever text the layout gave it.
	if (StringUtils.isNotBlank(value)) {
	    TextView ed = (TextView) findViewById(objectId);
	    ed.setText(value);
	}
    }

    @Override
    public void onClick(View v) {
	if (R.id.inviaconconferma == v.getId()) {
	    back(true);
	}
    }

    @Override
    public void onBackPressed() {
	// Back reports a refusal with false instead of cancelling the result.
	back(false);
    }

    private void back(boolean ret) {
	Bundle retPass = new Bundle();
	retPass.putBoolean(EXCHANGE_OK, ret);
	Intent mIntent = new Intent();
	mIntent.putExtras(retPass);
	// RESULT_OK is returned in both cases; the choice travels only in the EXCHANGE_OK extra.
	setResult(RESULT_OK, mIntent);
	finish();
    }
}
