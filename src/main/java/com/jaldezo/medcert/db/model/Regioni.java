/*
 * Names the Regioni table, a code and value pair per row, with COLUMNS as its projection.
 */
package com.jaldezo.medcert.db.model;

import android.provider.BaseColumns;

public interface Regioni extends BaseColumns {

    public static final String TABLE_NAME = "Regioni";
    public static final String CODE     = "Code";
    public static final String VALUE= "Value";

    public static final String[] COLUMNS  = {_ID, CODE, VALUE};
}
