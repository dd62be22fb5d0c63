/*
 * Shows one stored certificate, found by the "certNumber" intent extra, as read-only fields. init
 * loads the record through DatabaseHelper and fills plain TextViews by id. The residence and
 * availability addresses are each inflated from the displayindirizzo layout and filled through the
 * group helpers. Every action button only shows a purchase message. Going back reopens the
 * certificate list with the loaded record's PIN, ASL and region codes.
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
import android.widget.TextView;

import com.jaldezo.medcert.db.CertificatoData;
import com.jaldezo.medcert.db.DatabaseHelper;
import com.jaldezo.medcert.utils.DisplayUtils;
import com.jaldezo.medcert.utils.StringUtils;

public class DisplayDataActivity extends Activity implements View.OnClickListener
{
    /**
     * Stays null when no certificate is loaded, which onBackPressed checks before reading codes
     * from it.
     */
    CertificatoData certificatoData = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.displaydata);
        init();
    }

    protected void init()
    {
        Bundle bundle = getIntent().getExtras();
        String certNumber = bundle.getString("certNumber");

        // A blank number, or one the database does not find, leaves the screen unfilled and
        // certificatoData null.
        if (StringUtils.isNotBlank(certNumber))
        {
            DatabaseHelper databaseHelper = new DatabaseHelper(this);
            certificatoData = databaseHelper.getCertificate(certNumber);
            if (certificatoData != null)
            {
                // A non-blank cancellation date marks the certificate as cancelled in the title.
                if (StringUtils.isNotBlank(certificatoData.dataAnnullamento)) {
                    setTitle(getTitle() + ": " + certNumber+" ("+DisplayUtils.getMessage(this, R.string.annullato)+")");
                } else {
                    setTitle(getTitle() + ": " + certNumber);
                }

                setValue(certificatoData.codiceFiscale,R.id.codiceFiscale);
                setValue(certificatoData.cognome + " " + certificatoData.nome,R.id.cognomeNome);
                // Phone and email are joined loosely: mobile "333" with no email gives "333 -  ",
                // and with neither set the field shows a single space.
                String tel = "";
                if (StringUtils.isNotBlank(certificatoData.mobile))
                    tel = certificatoData.mobile + " - ";
                String email = "";
                if (StringUtils.isNotBlank(certificatoData.email))
                    email = certificatoData.email;
                setValue(tel + " " + email,R.id.telEmail);

                ViewGroup external = (ViewGroup)findViewById(R.id.external);
                // The send-with-confirmation control is dropped from the external group before the
                // buttons are wired.
                removeObjectFromGroup(external,R.id.inviaconconferma);

                Button rettificaButton = (Button)findViewById(R.id.rettifica);
                rettificaButton.setOnClickListener(this);
                Button annullaButton = (Button)findViewById(R.id.annulla);
                annullaButton.setOnClickListener(this);

                Button inviaSms = (Button)findViewById(R.id.inviaSms);
                inviaSms.setOnClickListener(this);

                Button inviaEmail = (Button)findViewById(R.id.inviaEmail);
                inviaEmail.setOnClickListener(this);

                Button print = (Button)findViewById(R.id.print);
                print.setOnClickListener(this);
                Button delete = (Button)findViewById(R.id.delete);
                delete.setOnClickListener(this);

                //Aggiorno indirizzo abitato
                ViewGroup residenzaAbitualeGroup = (ViewGroup)findViewById(R.id.residenza);
                LayoutInflater resInflater = LayoutInflater.from(residenzaAbitualeGroup.getContext());
                ViewGroup  resItem = (ViewGroup)resInflater.inflate(R.layout.displayindirizzo, null);
                // Residence has no surname, so both the surname field and its label are removed
                // from this copy of the address layout.
                removeObjectFromGroup(resItem, R.id.cognome);
                removeObjectFromGroup(resItem, R.id.cognomeLabel);
                residenzaAbitualeGroup.addView(resItem);
                // The group-based setValue works here only because resItem was added as the first
                // child of residenzaAbitualeGroup, where getEditTextFromGroup looks.
                setValue(residenzaAbitualeGroup, getResources().getString(R.string.residenzaAbituale), R.id.tipoIndirizzoLabel);
                setValue(residenzaAbitualeGroup, certificatoData.residenzaProv, R.id.provincia);
                setValue(residenzaAbitualeGroup, certificatoData.residenzaComune, R.id.comune);
                setValue(residenzaAbitualeGroup, certificatoData.residenzaCap, R.id.cap);
                setValue(residenzaAbitualeGroup, certificatoData.residenzaVia, R.id.via);
                setValue(residenzaAbitualeGroup, certificatoData.residenzaCivico, R.id.civico);

                //Aggiorno indirizzo reperibilità
                if (StringUtils.isNotBlank(certificatoData.reperibilitaCognome)) {
                    ViewGroup reperibilitaGroup = (ViewGroup)findViewById(R.id.reperibilita);
                    LayoutInflater repInflater = LayoutInflater.from(residenzaAbitualeGroup.getContext());
                    ViewGroup  repItem = (ViewGroup)repInflater.inflate(R.layout.displayindirizzo, null);
                    reperibilitaGroup.addView(repItem);
                    setValue(reperibilitaGroup, getResources().getString(R.string.indirizzoReperibilita), R.id.tipoIndirizzoLabel);
                    setValue(reperibilitaGroup, certificatoData.reperibilitaCognome, R.id.cognome);
                    setValue(reperibilitaGroup, certificatoData.reperibilitaProv, R.id.provincia);
                    setValue(reperibilitaGroup, certificatoData.reperibilitaComune, R.id.comune);
                    setValue(reperibilitaGroup, certificatoData.reperibilitaCap, R.id.cap);
                    setValue(reperibilitaGroup, certificatoData.reperibilitaVia, R.id.via);
                    setValue(reperibilitaGroup, certificatoData.reperibilitaCivico, R.id.civico);



                }

                setValue(certificatoData.dataRilascio,R.id.dataRilascio);
                setValue(certificatoData.dataInizio,R.id.dataInizio);
                setValue(certificatoData.dataFine,R.id.dataFine);
                setValue(certificatoData.tipo,R.id.tipoCertificato);
                setValue(certificatoData.ruoloMedico,R.id.ruolo);
                setValue(certificatoData.visita,R.id.tipoVisita);
                setValue(certificatoData.codiceDiagnosi,R.id.codiceDiagnosi);
                setValue(certificatoData.noteDiagnosi,R.id.noteDiagnosi);
                setValue(certificatoData.agevolazioni,R.id.agevolazioni);
                // Flags are stored as strings; only exactly "true" shows "Sì", and anything else,
                // including null, shows " - ".
                setValue("true".equals(certificatoData.trauma) ? "S\u00ec" : " - ",R.id.trauma);
                setValue("true".equals(certificatoData.giornataLavorata) ? "S\u00ec" : " - ",R.id.giornataLavorata);
            }

        }
    }

    /**
     * Looks only at the direct children of the group's first child, which is cast to LinearLayout,
     * and returns the first one with the id, or null if none matches.
     */
    private TextView getEditTextFromGroup(ViewGroup group,int objectId) {
        TextView ret = null;
        LinearLayout layout = (LinearLayout)group.getChildAt(0);
        for (int i=0; layout!=null&&i<layout.getChildCount(); i++) {
            if (objectId==layout.getChildAt(i).getId()) {
                ret = (TextView)layout.getChildAt(i);
                break;
            }
        }
        return ret;

    }
    /**
     * Removes only the first direct child with the id; nested views with that id are left in
     * place.
     */
    private void removeObjectFromGroup(ViewGroup group,int objectId) {
        for (int i=0; group!=null&&i<group.getChildCount(); i++) {
            if (objectId==group.getChildAt(i).getId()) {
                group.removeView(group.getChildAt(i));
                break;
            }
        }

    }
    /**
     * The id must be found by getEditTextFromGroup, or the null result makes setText throw.
     */
    private void setValue(ViewGroup group,String value,int objectId) {
        TextView object = getEditTextFromGroup(group, objectId);
        object.setText(value);
    }

    private void setValue(String value,int objectId) {
        TextView object = (TextView)findViewById(objectId);
        object.setText(value);
    }

    public void onClick(View v) {

        // Every wired action button leads to the same purchase message; clicks from any other view
        // do nothing.
        if (v.getId()==R.id.rettifica || v.getId()==R.id.annulla || v.getId()==R.id.inviaEmail || v.getId()==R.id.inviaSms || v.getId()==R.id.print || v.getId()==R.id.delete)
            DisplayUtils.showBuyMessage(this);
    }

	@Override
	public void onBackPressed() {
		// No certificate was loaded: nothing to pass back to the list
		if (certificatoData == null) {
			super.onBackPressed();
			return;
		}
		// Passes the record's PIN, ASL and region codes so the list can be reopened for the same
		// doctor.
		Bundle bundle = new Bundle();
		bundle.putString("pinCode", certificatoData.pinCode);
		bundle.putString("aslCode", certificatoData.codeAsl);
		bundle.putString("regionCode", certificatoData.codeRegione);

		Intent newIntent = new Intent(getApplicationContext(), CertificatiListActivity.class);
		// With FLAG_ACTIVITY_CLEAR_TOP, if the list activity is already in the task, the
		// activities above it are closed instead of stacking a second list, and finish() then
		// closes this screen.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		newIntent.putExtras(bundle);
		startActivity(newIntent);
		finish();
	}
}
