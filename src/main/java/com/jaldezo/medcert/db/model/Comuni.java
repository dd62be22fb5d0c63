/*
 * Names the Comuni table and its columns: ISTAT code, name, province, region, dialling prefix,
 * CAP, tax code, population and link, with COLUMNS as the projection order starting at _id.
 */
package com.jaldezo.medcert.db.model;

import android.provider.BaseColumns;

public interface Comuni extends BaseColumns {

    public static final String TABLE_NAME = "Comuni";
    public static final String ISTAT = "Istat";
    public static final String COMUNE       = "Comune";
    public static final String PROVINCIA       = "Provincia";
    public static final String REGIONE       = "Regione";
    public static final String PREFISSO       = "Prefisso";
    public static final String CAP       = "CAP";
    public static final String CODFISCO       = "CodFisco";
    public static final String ABITANTI       = "Abitanti";
    public static final String LINK       = "Link";

    public static final String[] COLUMNS  = {_ID, ISTAT, COMUNE, PROVINCIA, REGIONE, PREFISSO, CAP, CODFISCO, ABITANTI, LINK};
}
