/*
 * Carries one medical certificate's fields as public strings, plus a list of error messages. The
 * list can be built up one message at a time, replaced from a semicolon-joined string, or read
 * back in that same form.
 */
package com.jaldezo.medcert.db;

import com.jaldezo.medcert.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CertificatoData {
	
	public String codice;

	public String tipo;
	public String dataRilascio;
	public String dataInizio;
	public String dataFine;
	public String visita;
	
	public String codiceDiagnosi;
	public String noteDiagnosi;
	
	public String trauma;
	public String dataRettifica;
	public String giornataLavorata;
	public String agevolazioni;
	
	public String codiceAnnullamento;
	public String dataAnnullamento;
	
	public String nome;
	public String cognome;
	public String codiceFiscale;
	public String email;
	public String mobile;
	
	public String residenzaVia;
	public String residenzaCivico;
	public String residenzaComune;
	public String residenzaProv;
	public String residenzaCap;
	
	public String reperibilitaCognome;
	public String reperibilitaVia;
	public String reperibilitaCivico;
	public String reperibilitaComune;
	public String reperibilitaProv;
	public String reperibilitaCap;
	
	public String dataRicezione;
	
	public String ruoloMedico;
	public String codeRegione;
	public String codeAsl;
	
	public String pinCode;
	
	/**
	 * This is never null, because setErrori and resetErrori replace it with a new list. A list
	 * obtained earlier from getErrorList then stops reflecting this object.
	 */
	private List<String> errori = new ArrayList<String>();
	private static final String ERRORSEPARATOR = ";";

	/**
	 * Only non-blank messages are kept, each followed by ';'. For example ['a', '', 'b'] gives
	 * 'a;b;', and an empty list gives ''.
	 */
	public String getErrori() {
		String ret = "";
		
		Iterator<String> iter = this.errori.iterator();
		
		while (iter.hasNext()) {
			String tmp = iter.next();
			
			if (StringUtils.isNotBlank(tmp)){
				ret += tmp + ERRORSEPARATOR;
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns the live list, so a caller's changes alter this object's errors.
	 */
	public List<String> getErrorList() {
		return this.errori;
	}

	/**
	 * Blank input leaves the current errors untouched; otherwise they are replaced by the pieces
	 * between ';'.
	 */
	public void setErrori(String errori) {
		if (StringUtils.isNotBlank(errori)){
			this.errori = new ArrayList<String>();
			String[] erroriTok = StringUtils.split(errori, ERRORSEPARATOR);
			
			for (String error:erroriTok){
				this.errori.add(error);
			}
		}
	}
	
	public void resetErrori(){
		this.errori = new ArrayList<String>();
	}
	
	public void addErrore(String error){
		this.errori.add(error);
	}
}
