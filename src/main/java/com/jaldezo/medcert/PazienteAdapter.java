/*
 * Supplies the rows of a patient list view from a list of PazientiData records, one row per
 * record. getView reuses a recycled row or inflates paziente_item, then fills six text fields from
 * the record at that position. The list is held by reference, not copied. getCount, getItem,
 * getView and setItem all work on that same list, so a replacement made through setItem shows once
 * the list view redraws.
 */
package com.jaldezo.medcert;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaldezo.medcert.db.PazientiData;
import com.jaldezo.medcert.utils.StringUtils;

import java.util.List;

public class PazienteAdapter extends BaseAdapter {

	private List<PazientiData> pazienti;
	
	public PazienteAdapter(List<PazientiData> forms) {
		this.pazienti = forms;
	}
	
	@Override
	public int getCount() {
		return pazienti.size();
	}

	@Override
	public Object getItem(int position) {
		return pazienti.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so a record's id changes if records move within the list.
		return position;
	}
	
	public void setItem(final int formPosition,final PazientiData form) {
		this.pazienti.set(formPosition, form);
	}
	
	private ViewGroup getViewGroup(View convertView,ViewGroup parent) {
		ViewGroup item;
		// A null convertView also fails this check, so a new row is inflated whenever nothing can
		// be recycled.
		if(convertView instanceof ViewGroup) {
        	item = (ViewGroup)convertView;
        } else {
        	Context context = parent.getContext();
        	LayoutInflater layoutInflater = LayoutInflater.from(context);
        	// The row is inflated without a parent; the list view attaches whatever getView
        	// returns.
        	item = (ViewGroup)layoutInflater.inflate(R.layout.paziente_item, null);
        }
		return item;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup item = getViewGroup(convertView,parent);

        TextView codiceFiscale = (TextView)item.findViewById(R.id.codiceFiscale);
        TextView nome = (TextView)item.findViewById(R.id.nome);
        TextView cognome = (TextView)item.findViewById(R.id.cognome);
        TextView indirizzo = (TextView)item.findViewById(R.id.indirizzo);
        TextView telefono = (TextView)item.findViewById(R.id.telefono);
        TextView mobile = (TextView)item.findViewById(R.id.mobile);

		// The position must be within the list's range, or List.get throws.
		PazientiData form = this.pazienti.get(position);
        codiceFiscale.setText(form.codiceFiscale);
        nome.setText(StringUtils.ifBlank(form.nome, "--"));
        cognome.setText(StringUtils.ifBlank(form.cognome, "--"));
        // The address reads via,civico citta, e.g. "Via Roma,12 Milano". A missing part shows as
        // "--", as a missing name does.
        indirizzo.setText(StringUtils.ifBlank(form.via, "--") + "," + StringUtils.ifBlank(form.civico, "--") + " " + StringUtils.ifBlank(form.citta, "--"));
        // Telefono and mobile, like codiceFiscale, are set as stored, with no "--" placeholder.
        telefono.setText(form.telefono);
        mobile.setText(form.mobile);
        
        return item;
	}

}
