/*
 * Names the Certificati table and the column for each part of a stored certificate: protocol code,
 * tax code and PIN, region and ASL codes, residence and availability addresses, issue, start, end,
 * receipt, cancellation and correction dates, diagnosis, errors, contact data and flags. Each
 * constant is the column text as written in the database. COLUMNS is a projection list that starts
 * with the BaseColumns row id, so a cursor built from it has _id at index 0.
 */
package com.jaldezo.medcert.db.model;

import android.provider.BaseColumns;

public interface Certificati extends BaseColumns {

    public static final String TABLE_NAME = "Certificati";
    /**
     * The Java name CODE maps to the column text Codice, unlike the CODE constants of Asl,
     * Province and Regioni, which map to Code.
     */
    public static final String CODE     = "Codice";
    public static final String CODICEFISCALE= "CodiceFiscale";
    public static final String PINCODE     = "PinCode";
    public static final String CODEREGIONE  = "CodeRegione";
    public static final String CODEASL      = "CodeAsl";
    public static final String RESIDENZAVIA = "ResidenzaVia";
    public static final String RESIDENZACIVICO = "ResidenzaCivico";
    public static final String RESIDENZACOMUNE = "ResidenzaComune";
    public static final String RESIDENZACAP = "ResidenzaCap";
    public static final String RESIDENZAPROV = "ResidenzaProv";
    public static final String REPERIBILITAVIA = "ReperibilitaVia";
    public static final String REPERIBILITACIVICO = "ReperibilitaCivico";
    public static final String REPERIBILITACOMUNE = "ReperibilitaComune";
    public static final String REPERIBILITACAP = "ReperibilitaCap";
    public static final String REPERIBILITAPROV = "ReperibilitaProv";
    public static final String DATARILASCIO = "DataRilascio";
    public static final String DATAINIZIO   = "DataInizio";
    public static final String DATAFINE     = "DataFine";
    public static final String RUOLOMEDICO  = "RuoloMedico";
    public static final String VISITA       = "Visita";
    public static final String TIPO         = "Tipo";
    public static final String CODICEDIAGNOSI = "CodiceDiagnosi";
    public static final String NOTEDIAGNOSI = "NoteDiagnosi";
    public static final String ERRORI       = "Errori";
    public static final String DATARICEZIONE = "DataRicezione";
    /**
     * COGNOME and COGNOMEPAZIENTE are two separate columns; NOMEPAZIENTE pairs with the latter.
     */
    public static final String COGNOME      = "Cognome";
    public static final String DATAANNULLAMENTO = "DataAnnullamento";
    public static final String DATARETTIFICA = "DataRettifica";
    public static final String NOMEPAZIENTE = "NomePaziente";
    public static final String COGNOMEPAZIENTE = "CognomePaziente";
    public static final String EMAIL        = "Email";
    public static final String MOBILE       = "Mobile";
    public static final String AGEVOLAZIONI = "Agevolazioni";
    public static final String TRAUMA = "Trauma";
    public static final String GIORNATALAVORATA = "GiornataLavorata";

    /**
     * Positions in this array are the column indexes of a cursor queried with it; inserting a name
     * shifts every index after it.
     */
    public static final String[] COLUMNS  = {_ID, CODE, CODICEFISCALE, PINCODE, CODEREGIONE, CODEASL, RESIDENZAVIA, RESIDENZACIVICO,
                                            RESIDENZACOMUNE, RESIDENZACAP, RESIDENZAPROV, REPERIBILITAVIA, REPERIBILITACIVICO, REPERIBILITACOMUNE,
                                            REPERIBILITACAP, REPERIBILITAPROV, REPERIBILITAPROV, DATARILASCIO, DATAINIZIO, DATAFINE, RUOLOMEDICO,
                                            VISITA, TIPO, CODICEDIAGNOSI, NOTEDIAGNOSI, ERRORI, DATARICEZIONE, COGNOME, DATAANNULLAMENTO,
                                            DATARETTIFICA, NOMEPAZIENTE, COGNOMEPAZIENTE, EMAIL, MOBILE, AGEVOLAZIONI, TRAUMA, GIORNATALAVORATA};
}
