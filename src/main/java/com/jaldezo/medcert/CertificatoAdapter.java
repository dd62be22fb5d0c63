/*
 * Binds a list of CertificatoData to cert_item rows for a ListView. getView reuses a recycled row
 * when given one and inflates a new one otherwise. It then hides the error text and both icons
 * before filling the row, because a recycled row still shows the state of the certificate it held
 * last. The date line and the code suffix both check the annulment date first, then the
 * rectification date, and fall back to the issue date. A code starting with "_" marks a
 * certificate that was only saved.
 */
package com.jaldezo.medcert;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldezo.medcert.db.CertificatoData;
import com.jaldezo.medcert.utils.StringUtils;

import java.util.List;

/**
 * Adattatore certificati.
 * 
 */
public class CertificatoAdapter extends BaseAdapter {

    /** dati. */
    private List<CertificatoData> certificates;

    /**
     * Costruttore.
     * 
     * @param certificates
     *            lista di certificati
     */
    public CertificatoAdapter(final List<CertificatoData> certificates) {
	// The list is held, not copied, so setItem also changes the caller's list.
	this.certificates = certificates;
    }

    @Override
    public int getCount() {
	return certificates.size();
    }

    @Override
    public Object getItem(final int position) {
	return certificates.get(position);
    }

    @Override
    public long getItemId(final int position) {
	// The ID is the position itself, not a database key.
	return position;
    }

    /**
     * Imposta il risultato.
     * 
     * @param formPosition
     *            posizione
     * @param form
     *            risultato
     */
    public void setItem(final int formPosition, final CertificatoData form) {
	certificates.set(formPosition, form);
    }

    /**
     * Get view.
     * 
     * @param convertView
     *            vista
     * @param parent
     *            padre
     * @return vista
     */
    private ViewGroup getViewGroup(View convertView, final ViewGroup parent) {
	ViewGroup item = null;
	// When convertView is null or is not a ViewGroup, a fresh row is inflated. Otherwise the
	// recycled row is reused as is.
	if (convertView instanceof ViewGroup) {
	    item = (ViewGroup) convertView;
	} else {
	    Context context = parent.getContext();
	    item = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.cert_item, null);
	}
	return item;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
	ViewGroup item = getViewGroup(convertView, parent);

	final TextView cf = (TextView) item.findViewById(R.id.codiceFiscale);
	final TextView nomeCognome = (TextView) item.findViewById(R.id.nome);
	final TextView data = (TextView) item.findViewById(R.id.data);
	final TextView code = (TextView) item.findViewById(R.id.code);
	final TextView errore = (TextView) item.findViewById(R.id.errore);
	// These three views are reset on every call, so a recycled row cannot keep an icon or a note
	// from its previous certificate.
	errore.setVisibility(View.INVISIBLE);

	final ImageView flagSent = (ImageView) item.findViewById(R.id.flagSent);
	flagSent.setVisibility(View.INVISIBLE);
	final ImageView flagSaved = (ImageView) item.findViewById(R.id.flagSaved);
	flagSaved.setVisibility(View.INVISIBLE);

	CertificatoData form = this.certificates.get(position);
	cf.setText(form.codiceFiscale);
	nomeCognome.setText(form.cognome + " " + form.nome);
	// Annulment takes precedence. A certificate with both an annulment date and a rectification
	// date shows only the annulment date and ID.
	if (StringUtils.isNotBlank(form.dataAnnullamento)) {
	    String idAnnullamento = form.codiceAnnullamento;
	    // An empty annulment code is shown as "-" after the ID label.
	    if (StringUtils.isEmpty(form.codiceAnnullamento)) {
		idAnnullamento = "-";
	    }
	    data.setText(parent.getResources().getString(R.string.dataAnnullamento) + ": "
		    + form.dataAnnullamento + "\n" + parent.getResources().getString(R.string.idAnnullamento)
		    + ": " + idAnnullamento);
	} else if (StringUtils.isNotBlank(form.dataRettifica)) {
	    data.setText(parent.getResources().getString(R.string.dataRettifica) + ": " + form.dataRettifica);
	} else {
	    data.setText(parent.getResources().getString(R.string.dataRilascio) + ": " + form.dataRilascio);
	}

	// A saved-only certificate shows the save icon in the flagSent view and the "numero" label. A
	// sent one shows the send icon in the flagSaved view and the protocol label.
	if (form.codice.startsWith("_")) {
	    Drawable icona = parent.getResources().getDrawable(R.drawable.save);
	    flagSent.setImageDrawable(icona);
	    flagSent.setVisibility(View.VISIBLE);
	    code.setText(parent.getResources().getString(R.string.numero) + " " + form.codice);
	} else {
	    Drawable icona = parent.getResources().getDrawable(R.drawable.send);
	    flagSaved.setImageDrawable(icona);
	    flagSaved.setVisibility(View.VISIBLE);

	    String text = parent.getResources().getString(R.string.protocollo) + " " + form.codice;
	    // The same precedence as the date line applies: the annulled suffix wins over the
	    // rectified one.
	    if (StringUtils.isNotBlank(form.dataAnnullamento)) {
		text += " (" + parent.getResources().getString(R.string.annullato) + ")";
	    } else if (StringUtils.isNotBlank(form.dataRettifica)) {
		text += " (" + parent.getResources().getString(R.string.rettificato) + ")";
	    }
	    code.setText(text);
	}
	// When errors exist, the note is shown and the icon made visible above is swapped for its
	// error variant. For example, a "_" code switches flagSent from save to save_error.
	if (StringUtils.isNotBlank(form.getErrori())) {
	    errore.setText(parent.getResources().getString(R.string.nota) + " " + form.getErrori());
	    errore.setVisibility(View.VISIBLE);
	    if (form.codice.startsWith("_")) {
		Drawable icona = parent.getResources().getDrawable(R.drawable.save_error);
		flagSent.setImageDrawable(icona);
	    } else {
		Drawable icona = parent.getResources().getDrawable(R.drawable.send_error);
		flagSaved.setImageDrawable(icona);
	    }
	}
	return item;
    }

}
