/*
 * Shows the stored certificates in a list and, when one is tapped, opens the screen that fits it.
 * onCreate reads the pin, ASL and region codes from the launching intent; they are kept only to be
 * passed on, together with the tapped certificate's code, to the next activity. A code starting
 * with "_" opens the input form for editing. Any other code opens a display screen: the pro
 * variant when ApplicationUtils.isRunning returns true for the pro app name string, the plain one
 * otherwise. After starting the next screen the list finishes itself.
 */
package com.jaldezo.medcert;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jaldezo.medcert.db.CertificatoData;
import com.jaldezo.medcert.db.DatabaseHelper;
import com.jaldezo.medcert.utils.ApplicationUtils;

import java.util.List;

/**
 * Schermata di riepilogo dei certificati.
 * 
 */
public class CertificatiListActivity extends Activity implements AdapterView.OnItemClickListener {

    private CertificatoAdapter formAdapter;
    private ListView formsListView;
    private String pinCode = null;
    private String codiceRegione = null;
    private String codiceAsl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.cert_list);

	// The launching intent must carry extras, since getExtras is used without a null check.
	Bundle extras = getIntent().getExtras();
	pinCode = extras.getString("pinCode");
	codiceAsl = extras.getString("aslCode");
	codiceRegione = extras.getString("regionCode");

	initScreen();
    }

    /**
     * inizializzo la schermata.
     */
    private void initScreen() {
	// The list is filled from the database once, at creation, and is not reloaded while this
	// activity lives.
	formAdapter = new CertificatoAdapter(getCertificate());
	formsListView = (ListView) findViewById(R.id.certList);
	formsListView.setAdapter(formAdapter);
	formsListView.setOnItemClickListener(this);
    }

    private List<CertificatoData> getCertificate() {
	DatabaseHelper db = new DatabaseHelper(this);
	return db.getCertificates();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	// The position indexes the adapter's list directly, because CertificatoAdapter uses the
	// position as both item index and item ID.
	CertificatoAdapter sAdapter = (CertificatoAdapter) parent.getAdapter();
	CertificatoData cert = (CertificatoData) sAdapter.getItem(position);

	Intent intent = null;
	Bundle b = new Bundle();
	b.putString("certNumber", cert.codice);
	b.putString("pinCode", pinCode);
	b.putString("regionCode", codiceRegione);
	b.putString("aslCode", codiceAsl);
	// i certificati solo salvati hanno un codice che inizia con "_"
	if (cert.codice.startsWith("_")) {
	    intent = new Intent(getApplicationContext(), InputDataActivity.class);
	    // With CLEAR_TOP, if InputDataActivity is already in the task, the activities above it are
	    // closed rather than stacking a second copy.
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	} else if (ApplicationUtils.isRunning(this, getResources().getString(R.string.app_name_pro))) {
	    intent = new Intent(getApplicationContext(), DisplayDataProActivity.class);
	} else {
	    intent = new Intent(getApplicationContext(), DisplayDataActivity.class);
	}
	intent.putExtras(b);
	startActivity(intent);
	// Finishing here means pressing back on the next screen does not return to this list.
	finish();
    }

}
