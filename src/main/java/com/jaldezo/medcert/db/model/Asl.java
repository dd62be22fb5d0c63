/*
 * Names the Asl table and its columns; COLUMNS gives the projection order: row id, region code,
 * code, name.
 */
package com.jaldezo.medcert.db.model;

import android.provider.BaseColumns;

public interface Asl extends BaseColumns {

    public static final String TABLE_NAME = "Asl";
    public static final String CODE       = "Code";
    public static final String NAME       = "Name";
    public static final String CODEREGIONE       = "CodeRegione";

    public static final String[] COLUMNS  = {_ID, CODEREGIONE, CODE, NAME};
}
