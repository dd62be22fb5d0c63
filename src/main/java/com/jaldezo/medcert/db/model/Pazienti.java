/*
 * Names the Pazienti table and its columns for a patient's tax code, name, address, contacts and
 * hash, with COLUMNS as the projection order starting at _id.
 */
package com.jaldezo.medcert.db.model;

import android.provider.BaseColumns;

public interface Pazienti extends BaseColumns {

    public static final String TABLE_NAME = "Pazienti";
    public static final String CODICEFISCALE     = "CodiceFiscale";
    public static final String COGNOME= "Cognome";
    public static final String NOME     = "Nome";
    /**
     * The Java names differ from the column text here: VIA is the column Indirizzo and CITTA is
     * Citta.
     */
    public static final String VIA      = "Indirizzo";
    public static final String CIVICO  = "Civico";
    public static final String CITTA  = "Citta";
    public static final String PROVINCIA = "Provincia";
    public static final String CAP = "Cap";
    public static final String EMAIL = "Email";
    public static final String TELEFONO = "Telefono";
    public static final String MOBILE = "Mobile";
    public static final String HASH = "Hash";

    public static final String[] COLUMNS  = {_ID, CODICEFISCALE, COGNOME, NOME, VIA, CIVICO, CITTA,
            PROVINCIA, CAP, EMAIL, TELEFONO, MOBILE, HASH};
}
