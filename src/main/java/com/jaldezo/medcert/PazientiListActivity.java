/*
 * Shows the patients read from the database and routes the user onward from them. Tapping a row
 * adds that patient's codice fiscale, nome and cognome to the incoming extras, opens
 * InputDataActivity and closes this screen. A row's modify button opens ModifyPazienteActivity
 * with that row's cf. The add button opens the same activity with no extras, but only when
 * ApplicationUtils.isRunning matches the pro app name; otherwise a buy message is shown.
 * initScreen runs in both onCreate and onResume, so the list is reloaded from the database
 * whenever the screen comes back to the front.
 */
package com.jaldezo.medcert;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldezo.medcert.db.DatabaseHelper;
import com.jaldezo.medcert.db.PazientiData;
import com.jaldezo.medcert.utils.ApplicationUtils;
import com.jaldezo.medcert.utils.DisplayUtils;

import java.util.List;

public class PazientiListActivity extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener {

	private PazienteAdapter formAdapter;
	private ListView formsListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.pazienti_list);

		this.initScreen();
    }

	@Override
    protected void onResume() {
        super.onResume();

        this.initScreen();
    }

    /**
     * A new adapter is built on each call, and setContentView must already have run so that
     * findViewById finds the list and the button.
     */
    private void initScreen() {
    	this.formAdapter = new PazienteAdapter(this.getPazienti());
        this.formsListView = (ListView)findViewById(R.id.pazientiList);
        this.formsListView.setAdapter(this.formAdapter);
        this.formsListView.setOnItemClickListener(this);
    	
    	Button addButton = (Button)findViewById(R.id.addPaziente);
        addButton.setOnClickListener(this);
    }
    
    private List<PazientiData> getPazienti() {
        // A new DatabaseHelper is made on each load.
        final DatabaseHelper databaseHelper = new DatabaseHelper(this);
        return databaseHelper.getPazienti();    	
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final PazienteAdapter sAdapter = (PazienteAdapter)parent.getAdapter();
		final PazientiData paziente = (PazientiData)sAdapter.getItem(position);
	        
		// The incoming extras bundle is reused, so any other keys it carries pass through to
		// InputDataActivity unchanged.
		Bundle bundle = this.getIntent().getExtras();
        	if (bundle.containsKey("cf")){ bundle.remove("cf");}
		bundle.putString("cf", paziente.codiceFiscale);
		if (bundle.containsKey("nome")){ bundle.remove("nome");}
		bundle.putString("nome", paziente.nome);
		if (bundle.containsKey("cognome")){ bundle.remove("cognome");}
		bundle.putString("cognome", paziente.cognome);
			
		final Intent newIntent = new Intent(getApplicationContext(),InputDataActivity.class);
		// If InputDataActivity is already in the task, the activities above it are cleared and it
		// receives this intent; finish() then removes this list as well.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		newIntent.putExtras(bundle);
		startActivity(newIntent);
		finish();
	}
	
	// Modify Paziente
	public void modifyPazienteClickEvent(View v) {
		// v is the modify button inside a row. The cf comes from the sibling TextView with id
		// codiceFiscale, so both views must be direct children of the same RelativeLayout.
		if (R.id.modifyPaziente == v.getId()) {
			final String cf = this.getTextViewValueFromGroup(v, R.id.codiceFiscale);
			Bundle newBundle = new Bundle();

	        	Bundle bundle = this.getIntent().getExtras();
	        	// A fresh bundle holds only these three keys, each copied if present, plus cf.
	        	// Unlike a row tap, it passes no nome or cognome.
	        	if (bundle.containsKey("aslCode")){ newBundle.putString("aslCode", bundle.getString("aslCode"));}
	        	if (bundle.containsKey("regionCode")){newBundle.putString("regionCode", bundle.getString("regionCode"));}
	        	if (bundle.containsKey("pinCode")){newBundle.putString("pinCode", bundle.getString("pinCode"));}
                	newBundle.putString("cf", cf);
			final Intent newIntent = new Intent(getApplicationContext(),ModifyPazienteActivity.class);
			newIntent.putExtras(newBundle);
			startActivity(newIntent);
		}
	}

	private String getTextViewValueFromGroup(View v, int objectId) {
		String ret = null;
		// The cast throws if the parent is not a RelativeLayout; a null parent makes the method
		// return null.
		RelativeLayout layout = (RelativeLayout)v.getParent();
		
		// The first child with a matching id wins; if none matches, null is returned.
		for (int i =0; layout!=null && i < layout.getChildCount();i++) {
			if (objectId ==  layout.getChildAt(i).getId()) {
				final TextView object = (TextView)layout.getChildAt(i);
				ret = (String)object.getText();
				break;
			}
		}
		
		return ret;
	}

	@Override
	public void onClick(View v) {
		if (R.id.addPaziente == v.getId()) {
			// Adding a patient is allowed only when this check passes.
			if (ApplicationUtils.isRunning(this,  this.getResources().getString(R.string.app_name_pro)) ) {
				final Intent newIntent = new Intent(getApplicationContext(),ModifyPazienteActivity.class);
				startActivity(newIntent);
			} else {
				DisplayUtils.showBuyMessage(this);
			}
		}
	}
}
