/*
 * Stores a patient's details and converts them to and from one semicolon-separated line whose
 * column order matches getHeader. It can also be seeded from a certificate.
 */
package com.jaldezo.medcert.db;

import com.jaldezo.medcert.utils.StringUtils;

public class PazientiData {

	public String codiceFiscale;
	public String nome;
	public String cognome;
	public String via;
	public String citta;
	public String provincia;
	public String cap;
	public String civico;	
	public String email;
	public String telefono;
	public String mobile;
	
	public PazientiData(){
		
	}
	
	public PazientiData(String line){
		if (StringUtils.isNotBlank(line)){
			String[] token = line.split(";");
			
			// Only a line with exactly 11 fields is parsed, in header order. Otherwise, as with a
			// blank line, every field stays null.
			if (token.length == 11){
				this.codiceFiscale = setValue(token[0]);
				this.cognome = setValue(token[1]);
				this.nome = setValue(token[2]);
				this.via = setValue(token[3]);
				this.citta = setValue(token[4]);
				this.provincia = setValue(token[5]);
				this.cap = setValue(token[6]);
				this.civico = setValue(token[7]);
				this.email = setValue(token[8]);
				this.telefono = setValue(token[9]);
				this.mobile = setValue(token[10]);
			}
			
		}
	}
	
	/**
	 * toString writes null fields as the text 'null'. Mapping that text back to null lets a
	 * written line be read back unchanged.
	 */
	private String setValue(String value){
		String ret = value;
		
		if ("null".equals(ret)){
			ret = null;
		}
		
		return ret;
	}
	
	/**
	 * Copies identity and residence only; email, telefono and mobile stay null.
	 */
	public PazientiData(CertificatoData certificatoData) {
		this.codiceFiscale = certificatoData.codiceFiscale;
		this.nome = certificatoData.nome;
		this.cognome = certificatoData.cognome;
		this.via = certificatoData.residenzaVia;
		this.citta = certificatoData.residenzaComune;
		this.provincia = certificatoData.residenzaProv;
		this.cap = certificatoData.residenzaCap;
		this.civico = certificatoData.residenzaCivico;
	}

	public static String getHeader(){
		return "CodiceFiscale;Cognome;Nome;Indirizzo;Citta;Provincia;Cap;Civico;Email;Telefono;Mobile";
	}
	
	/**
	 * Fields are joined in the same order as getHeader.
	 */
	public String toString(){
		String ret = this.codiceFiscale + ";" +
						this.cognome + ";" +
						this.nome + ";" +
						this.via + ";" +
						this.citta + ";" +
						this.provincia + ";" +
						this.cap + ";" +
						this.civico+ ";" +
						this.email + ";" +
						this.telefono + ";" +
						this.mobile;
		
		return ret;
	}
	
	
}
