/*
 * Holds one municipality record, parsed from a semicolon-separated line of nine fields.
 */
package com.jaldezo.medcert.db;

public class ComuneData {

	public String istat;
	public String comune;
	public String provincia;
	public String regione;
	public String prefisso;
	public String cap;
	public String codfisco;
	public String abitanti;
	public String link;
	
	public ComuneData(){
		
	}
	
	public ComuneData(String line){
		String[] token = line.split(";");
		
		// Any other field count leaves every field null. Since String.split drops trailing empty
		// fields, a line ending in an empty link yields 8 tokens and is ignored.
		if (token.length == 9){
			this.istat = token[0];
			this.comune = token[1];
			this.provincia = token[2];
			this.regione = token[3];
			this.prefisso = token[4];
			this.cap = token[5];
			this.codfisco = token[6];
			this.abitanti = token[7];
			this.link = token[8];
		}
	}
}
