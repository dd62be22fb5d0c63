/*
 * Bare holder of six public mutable String fields, with no behavior or validation.
 */
package com.jaldezo.medcert.utils;

public class CriteriaData
{
	public String pinCode;
	public String codeRegione;
	public String codeAsl;
	public String codiceFiscale;
	public String dataInizio;
	public String dataFine;
}
