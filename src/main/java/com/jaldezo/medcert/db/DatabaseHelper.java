/*
 * Keeps the app's SQLite data in a file under the directory given by
 * SDLocationUtil.getDirectory("db"). The data is patient rows, certificate rows and the lookup
 * tables Regioni, Province, Comuni and Asl. onCreate builds all six tables and seeds the lookup
 * tables from hard-coded calls and string-array resources, while onUpgrade adds columns, appends
 * one Comuni row and rebuilds Asl. Read methods query a table, copy each cursor row into a data
 * object by column name and then call closeCursor, which closes both the cursor and the database,
 * so the next call reopens it through getReadableDatabase. Writes convert input-field dates with
 * DateUtils and key certificates by Codice and patients by CodiceFiscale.
 */
package com.jaldezo.medcert.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.ArrayAdapter;

import com.jaldezo.medcert.R;
import com.jaldezo.medcert.db.model.Asl;
import com.jaldezo.medcert.db.model.Certificati;
import com.jaldezo.medcert.db.model.Pazienti;
import com.jaldezo.medcert.db.model.Province;
import com.jaldezo.medcert.db.model.Regioni;
import com.jaldezo.medcert.utils.DateUtils;
import com.jaldezo.medcert.utils.SDLocationUtil;
import com.jaldezo.medcert.utils.StringUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Needed by onCreate to load the province and comuni resource arrays; each constructor sets it
	 * before the first database open.
	 */
	private Context context;
	private static final String DATABASE_NAME = "medcert.db";
	/**
	 * A file with a lower version makes SQLiteOpenHelper call onUpgrade on the next open;
	 * onUpgrade does not look at the version pair, so the same steps run for any jump.
	 */
	private static final int SCHEMA_VERSION = 24;
	
	/**
	 * This flag is static, so only the first helper built in the process runs synchronousOffMode.
	 * Later instances skip it even though each one is a separate helper.
	 */
	private static boolean init = false;

	/**
	 * Builds the same helper as the one-argument constructor: the path under
	 * SDLocationUtil.getDirectory("db") and SCHEMA_VERSION are passed to the superclass, and the
	 * name, factory and version arguments play no part.
	 */
	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		  super(context, SDLocationUtil.getDirectory("db") + "/" + DATABASE_NAME, null, SCHEMA_VERSION);
		  // context is assigned before synchronousOffMode because that method opens the database,
		  // which can run onCreate, and onCreate reads resource arrays through context.
		  this.context = context;
		  synchronousOffMode();
		  init = true;
	}
	
	public DatabaseHelper(Context context) {
		super(context, SDLocationUtil.getDirectory("db") + "/" + DATABASE_NAME, null, SCHEMA_VERSION);
		this.context = context;
		synchronousOffMode();
		init = true;
	}
	
	/**
	 * Runs every migration step on each upgrade without checking oldVersion or newVersion. Each
	 * ALTER TABLE sits in its own try, so a column that already exists only makes that one step
	 * fail and the later steps still run. After the column steps it appends one Comuni row and
	 * then drops and rebuilds Asl, so the rows in Asl afterwards are the ones initAsl writes.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql;
		
		// Le colonne gia' presenti fanno fallire l'ALTER: l'errore viene ignorato
		try {
			// MessageFormat puts the table in {0} and the column in {1}, giving for example ALTER
			// TABLE Certificati ADD COLUMN CognomePaziente VARCHAR(256);
			sql = "ALTER TABLE {0} ADD COLUMN {1} VARCHAR(256);";
			db.execSQL(MessageFormat.format(sql, "Certificati", "CognomePaziente"));
		} catch(SQLiteException e) {
			
		}
		
		try {
			sql = "ALTER TABLE {0} ADD COLUMN {1} VARCHAR(252);";
			db.execSQL(MessageFormat.format(sql, "Certificati", "Email"));
		} catch(SQLiteException e) {
			
		}
		
		try {
			sql = "ALTER TABLE {0} ADD COLUMN {1} VARCHAR(25);";
			db.execSQL(MessageFormat.format(sql, "Certificati", "Mobile"));
		} catch(SQLiteException e) {
			
		}
		
		try {
			sql = "ALTER TABLE {0} ADD COLUMN {1} VARCHAR(50);";
			db.execSQL(MessageFormat.format(sql, "Certificati", "ResidenzaCivico"));
		} catch(SQLiteException e) {
			
		}
		
		try {
			sql = "ALTER TABLE {0} ADD COLUMN {1} VARCHAR(50);";
			db.execSQL(MessageFormat.format(sql, "Certificati", "ReperibilitaCivico"));
		} catch(SQLiteException e) {
			
		}

		try {
			sql = "ALTER TABLE {0} ADD COLUMN {1} VARCHAR(1);";
			db.execSQL(MessageFormat.format(sql, "Certificati", "RuoloMedico"));
		} catch(SQLiteException e) {
			
		}
		
		try {
			sql = "ALTER TABLE {0} ADD COLUMN {1} VARCHAR(50);";
			db.execSQL(MessageFormat.format(sql, "Pazienti", "Civico"));
		} catch(SQLiteException e) {
			
		}
		
		try {
			sql = "ALTER TABLE {0} ADD COLUMN {1} VARCHAR(1024);";
			db.execSQL(MessageFormat.format(sql, "Pazienti", "Hash"));
		} catch(SQLiteException e) {
			
		}
		
		try {
			// Istat is UNIQUE in Comuni, so running this on a database that already holds this row
			// cannot add a second row with the same code.
			ComuneData comune = new ComuneData();
			comune.istat = "037061";
			comune.comune = "Valsamoggia";
			comune.provincia = "BO";
			comune.regione = "EMR";
			comune.prefisso = "051";
			comune.cap = "40053";
			comune.codfisco = "M320";
			comune.abitanti = "30149";
			comune.link = "http://www.comuni-italiani.it/037/061/";
			
			insertComune(db, comune);
		} catch(SQLiteException e) {
			
		}
		
		try {
			// A bare VARCHAR with no length still gets TEXT affinity in SQLite, the same as the
			// sized columns above.
			sql = "ALTER TABLE {0} ADD COLUMN {1} VARCHAR;";
			db.execSQL(MessageFormat.format(sql, "Certificati", "Agevolazioni"));
		} catch(SQLiteException e) {
			
		}
		
		try {
			sql = "ALTER TABLE {0} ADD COLUMN {1} VARCHAR;";
			db.execSQL(MessageFormat.format(sql, "Certificati", "Trauma"));
		} catch(SQLiteException e) {
			
		}
		
		try {
			sql = "ALTER TABLE {0} ADD COLUMN {1} VARCHAR;";
			db.execSQL(MessageFormat.format(sql, "Certificati", "GiornataLavorata"));
		} catch(SQLiteException e) {
			
		}
		
		// Unlike the column steps, the drop and re-create are not wrapped in a try, so an
		// SQLiteException here leaves onUpgrade.
		sql = "DROP TABLE {0};";
		db.execSQL(MessageFormat.format(sql, "Asl"));
		
		// Same Asl definition as onCreate, so upgraded and new databases end up with the same
		// table.
		sql = "CREATE  TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} VARCHAR(3) NOT NULL , {3} VARCHAR(20) NOT NULL  UNIQUE , {4} VARCHAR(150) NOT NULL );";
		db.execSQL(MessageFormat.format(sql, "Asl", "_id", "CodeRegione", "Code", "Name"));
		initAsl(db);
	}

	/**
	 * Esegue la query di definizione per il DB.
	 * 
	 * @param db Database da inizializzare
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper runs this once, when the file is new, during the first database open.
		// It creates Pazienti, Asl, Certificati, Province, Comuni and Regioni in that order and
		// seeds each lookup table right after creating it.
		String sql;
		
		// CodiceFiscale is NOT NULL and UNIQUE: getPaziente, createOrUpdatePaziente and
		// deletePaziente all find a patient by it.
		sql = "CREATE  TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} VARCHAR NOT NULL UNIQUE, {3} VARCHAR, {4} VARCHAR, {5} VARCHAR, {6} VARCHAR, {7} VARCHAR, {8} VARCHAR, {9} VARCHAR, {10} VARCHAR, {11} VARCHAR, {12} VARCHAR(25), {13} VARCHAR(1024));";
		db.execSQL(MessageFormat.format(sql, "Pazienti", "_id", "CodiceFiscale", "Cognome", "Nome",
				"Indirizzo", "Civico", "Citta", "Provincia", "Cap", "Email", "Telefono",
				"Mobile", "Hash"));
		
		sql = "CREATE  TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} VARCHAR(3) NOT NULL , {3} VARCHAR(20) NOT NULL  UNIQUE , {4} VARCHAR(150) NOT NULL );";
		db.execSQL(MessageFormat.format(sql, "Asl", "_id", "CodeRegione", "Code", "Name"));
		initAsl(db);
		
		// Certificati has 35 columns after _id, including those that onUpgrade adds, so a new
		// database already has them. Codice is UNIQUE but nullable. These names must stay in step
		// with the ones read in initCertificato and written in createOrUpdateCertificato.
		sql = "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} VARCHAR  UNIQUE, {3} VARCHAR, {4} VARCHAR, {5} VARCHAR, {6} VARCHAR, {7} VARCHAR, {8} VARCHAR, {9} VARCHAR, {10} VARCHAR, {11} VARCHAR, {12} VARCHAR, {13} VARCHAR, {14} VARCHAR, {15} VARCHAR, {16} VARCHAR, {17} DATETIME, {18} DATETIME, {19} DATETIME, {20} VARCHAR, {21} VARCHAR, {22} VARCHAR,{23} VARCHAR,{24} VARCHAR,{25} VARCHAR,{26} DATETIME,{27} VARCHAR,{28} DATETIME,{29} DATETIME,{30} VARCHAR,{31} VARCHAR,{32} VARCHAR,{33} VARCHAR,{34} VARCHAR,{35} VARCHAR,{36} VARCHAR);";
		db.execSQL(MessageFormat.format(sql, "Certificati", "_id", "Codice", "CodiceFiscale", "PinCode", "CodeRegione",
				"CodeAsl", "ResidenzaVia", "ResidenzaCivico", "ResidenzaComune", "ResidenzaCap",
				"ResidenzaProv", "ReperibilitaVia", "ReperibilitaCivico", "ReperibilitaComune", "ReperibilitaCap",
				"ReperibilitaProv", "DataRilascio", "DataInizio", "DataFine", "RuoloMedico",
				"Visita", "Tipo", "CodiceDiagnosi", "NoteDiagnosi", "Errori", "DataRicezione",
				"Cognome", "DataAnnullamento", "DataRettifica", "NomePaziente", "CognomePaziente", "Email", "Mobile",
				"Agevolazioni", "Trauma", "GiornataLavorata"));
		
		// Code is limited to two characters and must be unique across provinces.
		sql = "CREATE  TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} VARCHAR(2) NOT NULL  UNIQUE , {3} VARCHAR(30));";
		db.execSQL(MessageFormat.format(sql, "Province", "_id", "Code", "Value"));
	
		initProvince(db);
		
		// Istat is the only unique key; getComuni searches by Provincia and getCap by Comune.
		sql = "CREATE  TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} VARCHAR(6) NOT NULL  UNIQUE , {3} VARCHAR(50) , {4} VARCHAR(2) , {5} VARCHAR(3) , {6} VARCHAR(3) , {7} VARCHAR(5) , {8} VARCHAR(4) , {9} VARCHAR(7) , {10} VARCHAR(50));";
		db.execSQL(MessageFormat.format(sql, "Comuni", "_id", "Istat", "Comune", "Provincia", "Regione", "Prefisso",
				"CAP", "CodFisco", "Abitanti", "Link"));
		
		initComuni(db);
		
		sql = "CREATE  TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} VARCHAR(3) NOT NULL  UNIQUE , {3} VARCHAR(30));";
		db.execSQL(MessageFormat.format(sql, "Regioni", "_id", "Code", "Value"));
		
		initRegioni(db);
		
	}
	
	/**
	 * Each entry of R.array.province is passed whole to the ProvinciaData string constructor, and
	 * the code and value it yields become one Province row; the ArrayAdapter serves only to read
	 * the array.
	 */
	private void initProvince(SQLiteDatabase db) {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.province, android.R.layout.simple_spinner_item);
		for(int i = 0; i < adapter.getCount(); i ++) {
			CharSequence line = adapter.getItem(i);
			ProvinciaData provincia = new ProvinciaData(line.toString());
			insertProvincia(db, provincia);
		}
	}
	
	private void insertProvincia(SQLiteDatabase db, ProvinciaData provincia) {
		ContentValues v = new ContentValues();
		v.put("Code", provincia.code);
		v.put("Value", provincia.value);
		db.insert("Province", null, v);
	}
	

	/**
	 * Same pattern as initProvince over R.array.comuni; an entry whose Istat repeats an earlier
	 * one breaks the UNIQUE constraint, and db.insert returns -1 for that row instead of adding
	 * it.
	 */
	private void initComuni(SQLiteDatabase db) {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.comuni, android.R.layout.simple_spinner_item);
		for(int i = 0; i < adapter.getCount(); i ++) {
			CharSequence line = adapter.getItem(i);
			ComuneData comune = new ComuneData(line.toString());
			insertComune(db, comune);
		}
	}
	
	/**
	 * Copies ComuneData fields onto Comuni columns by name; onCreate uses it for resource entries
	 * and onUpgrade for one hand-built row.
	 */
	private void insertComune(SQLiteDatabase db, ComuneData comune) {
		ContentValues v = new ContentValues();
		v.put("Istat", comune.istat);
		v.put("Comune", comune.comune);
		v.put("Provincia", comune.provincia);
		v.put("Regione", comune.regione);
		v.put("Prefisso", comune.prefisso);
		v.put("CAP", comune.cap);
		v.put("CodFisco", comune.codfisco);
		v.put("Abitanti", comune.abitanti);
		v.put("Link", comune.link);
		db.insert("Comuni", null, v);
	}
	
	/**
	 * Seeds Asl in groups by CodeRegione, whose values match the Code values seeded in Regioni,
	 * for example "010" for Regione Piemonte; getAsl filters on it. Code is UNIQUE across all
	 * regions, so numbers that repeat between regions stay distinct through the province suffix:
	 * "201 (TO)" under "010" and "201 (BZ)" under "041".
	 */
	private void initAsl(SQLiteDatabase db) {
		insertAsl(db, "010", "201 (TO)", "TO1 VIA S.SECONDO 29 TORINO");
		insertAsl(db, "010", "202 (TO)", "TO2 CORSO SVIZZERA 164 TORINO");
		insertAsl(db, "010", "203 (TO)", "TO3 VIA MARTIRI XXX APRILE 30 COLLEGNO");
		insertAsl(db, "010", "204 (TO)", "TO4 VIA ALDISIO 2   IVREA");
		insertAsl(db, "010", "205 (TO)", "TO5 VIA SAN DOMENICO 21 CHIERI");
		insertAsl(db, "010", "206 (VC)", "VC C.SO MARIO ABBIATE 21 VERCELLI");
		insertAsl(db, "010", "207 (BI)", "BI VIA MARCONI 23  BIELLA");
		insertAsl(db, "010", "208 (NO)", "NO VIA DEI MILLE 2 NOVARA");
		insertAsl(db, "010", "209 (VB)", "VCO VIA MAZZINI 117 OMEGNA");
		insertAsl(db, "010", "210 (CN)", "CN1 VIA OSPEDALI 14 SAVIGLIANO");
		insertAsl(db, "010", "211 (CN)", "CN2 VIA VIDA 10 ALBA");
		insertAsl(db, "010", "212 (AT)", "AT VIA ORFANATROFIO 15/17 ASTI");
		insertAsl(db, "010", "213 (AL)", "AL VIALE GIOLITTI 2    CASALE MONFERRATO");
		
		// Names keep their padding spaces as written, and getAsl returns them unchanged.
		insertAsl(db, "020", "101 (AO)", "AOSTA VIA GUIDO REY 1 AOSTA   ");
		
		insertAsl(db, "030", "301 (BG)", "A.S.L. DELLA PROVINCIA DI BERGAMO VIA GALLICOCIOLI, 4 BERGAMO ");
		insertAsl(db, "030", "302 (BS)", "A.S.L. DELLA PROVINCIA DI BRESCIA VIA DELLA VALLE, 40 BRESCIA ");
		insertAsl(db, "030", "303 (CO)", "A.S.L. DELLA PROVINCIA DI COMO VIA PESSINA, 6  COMO ");
		insertAsl(db, "030", "304 (CR)", "A.S.L. DELLA PROVINCIA DI CREMONA VIALE PO, 12    CREMONA ");
		insertAsl(db, "030", "305 (LC)", "A.S.L. DELLA PROVINCIA DI LECCO VIA TONALE, 26  LECCO   ");
		insertAsl(db, "030", "306 (LO)", "A.S.L. DELLA PROVINCIA DI LODI P.ZZA OSPEDALE, 1   LODI ");
		insertAsl(db, "030", "307 (MN)", "A.S.L. DELLA PROVINCIA DI MANTOVA VIA TRENTO, 6   MANTOVA ");
		insertAsl(db, "030", "308 (MI)", "A.S.L. DELLA CITTA` DI MILANO C.SO ITALIA, 19 MILANO  ");
		insertAsl(db, "030", "309 (MI)", "A.S.L. DELLA PROVINCIA DI MILANO 1 VIA CANDIANI, 2 MILANO  ");
		insertAsl(db, "030", "310 (MI)", "A.S.L. DELLA PROVINCIA DI MILANO 2 VIA VIII GIUGNO, 69 MILANO  ");
		insertAsl(db, "030", "311 (MI)", "A.S.L. DELLA PROVINCIA DI MILANO 3 VIA BOITO, 2    MILANO  ");
		insertAsl(db, "030", "312 (PV)", "A.S.L. DELLA PROVINCIA DI PAVIA VIALE INDIPENDENZA, 3 PAVIA   ");
		insertAsl(db, "030", "313 (SO)", "A.S.L. DELLA PROVINCIA DI SONDRIO VIA NAZARIO SAURO, 33 SONDRIO ");
		insertAsl(db, "030", "314 (VA)", "A.S.L. DELLA PROVINCIA DI VARESE VIA OTTORINO ROSSI, 9 VARESE  ");
		insertAsl(db, "030", "315 (BS)", "A.S.L. DI VALLECAMONICA-SEBINO VIA NISSOLINA 2 BRENO   ");
		
		insertAsl(db, "041", "201 (BZ)", "AZIENDA SANITARIA DELLA P.A. DI BOLZANO VIA CASSA DI RISPARMIO, 4 BOLZANO");
		
		insertAsl(db, "042", "101 (TN)", "TRENTO VIA DE GASPERI, 79  TRENTO  ");
		
		insertAsl(db, "050", "101 (BL)", "BELLUNO VIA FELTRE 57   BELLUNO ");
		insertAsl(db, "050", "102 (BL)", "FELTRE VIA C.RIZZARDA 21   FELTRE  ");
		insertAsl(db, "050", "103 (VI)", "BASSANO DEL GRAPPA VIA CARDUCCI 2  BASSANO DEL GRAPPA  ");
		insertAsl(db, "050", "104 (VI)", "THIENE VIA RASA 9 THIENE  ");
		insertAsl(db, "050", "105 (VI)", "ARZIGNANO VIA TRENTO 4    ARZIGNANO     ");
		insertAsl(db, "050", "106 (VI)", "VICENZA V.LE RODOLFI 37 VICENZA ");		
		insertAsl(db, "050", "107 (TV)", "PIEVE DI SOLIGO VIA LUBIN 22    PIEVE DI SOLIGO   ");
		insertAsl(db, "050", "108 (TV)", "ASOLO VIA FORESTUZZO 19-C/O OSPED    ASOLO   ");
		insertAsl(db, "050", "109 (TV)", "TREVISO BORGO CAVALLI 42    TREVISO ");
		insertAsl(db, "050", "110 (VE)", "S. DONA` DI PIAVE P.ZZA DE GASPERI 5  SAN DONA` DI PIAVE  ");
		insertAsl(db, "050", "112 (VE)", "VENEZIANA VIA OSPEDALE 9  MESTRE  ");
		insertAsl(db, "050", "113 (VE)", "MIRANO VIA CASTELLANTICO 21  MIRANO  ");
		insertAsl(db, "050", "114 (VE)", "CHIOGGIA VIA PEGASO 17   CHIOGGIA ");
		insertAsl(db, "050", "115 (PD)", "CITTADELLA VIA CASA DI RICOVERO 40  CITTADELLA    ");
		insertAsl(db, "050", "116 (PD)", "PADOVA VIA E. DEGLI SCROVEGNI 14 PADOVA  ");
		insertAsl(db, "050", "117 (PD)", "ESTE VIA SALUTE 14/B ESTE ");
		insertAsl(db, "050", "118 (RO)", "ROVIGO V.LE DELLA PACE 5   ROVIGO  ");
		insertAsl(db, "050", "119 (RO)", "ADRIA VIA BADINI 23   ADRIA   ");
		insertAsl(db, "050", "120 (VR)", "VERONA VIA VALVERDE, 42    VERONA  ");
		insertAsl(db, "050", "121 (VR)", "LEGNAGO VIA GIANELLA 1  LEGNAGO ");
		insertAsl(db, "050", "122 (VR)", "BUSSOLENGO VILLA SPINOLA   BUSSOLENGO    ");
		
		insertAsl(db, "060", "101 (TS)", "TRIESTINA VIA DEL FARNETO 3   TRIESTE ");
		insertAsl(db, "060", "102 (GO)", "ISONTINA VIA VITTORIO VENETO 24   GORIZIA ");
		insertAsl(db, "060", "103 (UD)", "ALTO FRIULI P.ZA PORTUZZA, 1    GEMONA DEL FRIULI ");
		insertAsl(db, "060", "104 (UD)", "MEDIO FRIULI VIA COLUGNA 50  UDINE   ");		
		insertAsl(db, "060", "105 (UD)", "BASSA FRIULANA VIA NATISONE-FRAZ. JALMICCO    PALMANOVA     ");		
		insertAsl(db, "060", "106 (PN)", "FRIULI OCCIDENTALE VIA DELLA VECCHIA CERAMICA     PORDENONE     ");
		
		insertAsl(db, "070", "101 (IM)", "IMPERIESE VIA AURELIA, 97 BUSSANA ");
		insertAsl(db, "070", "102 (SV)", "SAVONESE VIA PALEOCAPA 22    SAVONA  ");
		insertAsl(db, "070", "103 (GE)", "GENOVESE VIA G. MAGGIO 6 GENOVA  ");
		insertAsl(db, "070", "104 (GE)", "CHIAVARESE VIA C.B.GHIO 9  CHIAVARI ");
		insertAsl(db, "070", "105 (SP)", "SPEZZINO VIA XXIV MAGGIO 139 LA SPEZIA     ");

		insertAsl(db, "080", "101 (PC)", "PIACENZA VIA TAVERNA, 49 PIACENZA ");
		insertAsl(db, "080", "102 (PR)", "PARMA VIALE CONFORTI 21   PARMA   ");
		insertAsl(db, "080", "103 (RE)", "REGGIO EMILIA VIA AMENDOLA 2  REGGIO EMILIA ");
		insertAsl(db, "080", "104 (MO)", "MODENA VIA S.G.DEL CANTONE 23   MODENA  ");
		insertAsl(db, "080", "105 (BO)", "BOLOGNA VIA CASTIGLIONE 29  BOLOGNA ");
		insertAsl(db, "080", "106 (BO)", "IMOLA VIA AMENDOLA 2  IMOLA   ");
		insertAsl(db, "080", "109 (FE)", "FERRARA VIA A.CASSOLI 30    FERRARA ");
		insertAsl(db, "080", "110 (RA)", "RAVENNA VIA A. DE GASPERI 8 RAVENNA ");
		insertAsl(db, "080", "111 (FC)", "FORLI` CORSO REPUBBLICA 171/D   FORLI   ");
		insertAsl(db, "080", "112 (FC)", "CESENA C.SO GARIBALDI 12   CESENA  ");
		insertAsl(db, "080", "113 (RN)", "RIMINI VIA DUCALE 5    RIMINI  ");

		insertAsl(db, "090", "101 (MS)", "MASSA CARRARA VIA DON MINZONI 3   CARRARA ");
		insertAsl(db, "090", "102 (LU)", "LUCCA V. PER S.ALESSIO M.S. QUIRI    LUCCA   ");
		insertAsl(db, "090", "103 (PT)", "PISTOIA VIALE MATTEOTTI 35  PISTOIA ");
		insertAsl(db, "090", "104 (PO)", "PRATO VIALE DELLA REPUBBLICA 240     PRATO   ");
		insertAsl(db, "090", "105 (PI)", "PISA VIA ZAMENHOF 1  PISA ");
		insertAsl(db, "090", "106 (LI)", "LIVORNO VIA MONTEROTONDO 49 LIVORNO ");
		insertAsl(db, "090", "107 (SI)", "SIENA VIA ROMA 75/76  SIENA   ");
		insertAsl(db, "090", "108 (AR)", "AREZZO VIA FONTE VENEZIANA 8 AREZZO  ");		
		insertAsl(db, "090", "109 (GR)", "GROSSETO VIA MONTELEONI 6/B  GROSSETO ");
		insertAsl(db, "090", "110 (FI)", "FIRENZE P.ZZA S.MARIA NUOVA 1 FIRENZE ");
		insertAsl(db, "090", "111 (FI)", "EMPOLI P.ZZA XXIV LUGLIO 1 EMPOLI  ");		
		insertAsl(db, "090", "112 (LU)", "VERSILIA VIA VETRAIA 5   VIAREGGIO     ");
		insertAsl(db, "090", "701 (FI)", "ESTAV CENTRO TOSCANA VIALE MICHELANGIOLO 41 FIRENZE");
		insertAsl(db, "090", "702 (PI)", "ESTAV NORD OVEST TOSCANA VIA ZAMENHOF 1 PISA");
		insertAsl(db, "090", "703 (SI)", "ESTAV SUD EST TOSCANA STRADA LE SCOTTE 14 SIENA");
		
		insertAsl(db, "100", "201 (PG)", "AZIENDA UNITA' SANITARIA LOCALE UMBRIA N. 1");
		insertAsl(db, "100", "202 (PG-TR)", "AZIENDA UNITA' SANITARIA LOCALE UMBRIA N. 2");
		
		insertAsl(db, "110", "201 (AN)", "ASUR VIA CADUTI DEL LAVORO, 40 ANCONA");
		
		insertAsl(db, "120", "101 (RM)", "RM/A VIA ARIOSTO 3   ROMA ");
		insertAsl(db, "120", "102 (RM)", "RM/B VIA F. MEDA 35  ROMA ");
		insertAsl(db, "120", "103 (RM)", "RM/C VIA AMBA ARADAM 9   ROMA ");
		insertAsl(db, "120", "104 (RM)", "RM/D VIA PORTUENSE 332   ROMA ");
		insertAsl(db, "120", "105 (RM)", "RM/E B.GO S. SPIRITO 3   ROMA ");
		insertAsl(db, "120", "106 (RM)", "RM/F VIA TERME DI TRAIANO  CIVITAVECCHIA ");
		insertAsl(db, "120", "107 (RM)", "RM/G VIA PARROZZANI 3    TIVOLI  ");
		insertAsl(db, "120", "108 (RM)", "RM/H B.GO GARIBALDI 12   ALBANO LAZIALE    ");
		insertAsl(db, "120", "109 (VT)", "VITERBO VIA SAN LORENZO 101 VITERBO ");
		insertAsl(db, "120", "110 (RI)", "RIETI VIA MATTEUCCI 9 RIETI   ");
		insertAsl(db, "120", "111 (LT)", "LATINA L.GO A. CELLI 8 LATINA  ");		
		insertAsl(db, "120", "112 (FR)", "FROSINONE VIALE A. FABI   FROSINONE     ");
		
		insertAsl(db, "130", "201 (AQ)", "AVEZZANO-SULMONA-L'AQUILA C.SO UMBERTO I 35   L'AQUILA");
		insertAsl(db, "130", "202 (CH)", "LANCIANO-VASTO-CHIETI V. DEI MARTIRI LANCIANESI 1    CHIETI");
		insertAsl(db, "130", "203 (PE)", "PESCARA V.LE CAPPUCCINI 43 PESCARA ");
		insertAsl(db, "130", "204 (TE)", "TERAMO VIA XX SETTEMBRE 26 TERAMO  ");
		
		insertAsl(db, "140", "201 (CB)", "ASREM VIA PETRELLA 1 CAMPOBASSO");
		
		insertAsl(db, "150", "201 (AV)", "ASL AVELLINO Via degli Imbimbo 10/12 AVELLINO");
		insertAsl(db, "150", "202 (BN)", "ASL BENEVENTO VIA ODERISIO 1 BENEVENTO     ");
		insertAsl(db, "150", "203 (CE)", "ASL CASERTA VIA UNITA' ITALIANA 28 CASERTA ");
		insertAsl(db, "150", "204 (NA)", "NUOVA ASL NAPOLI 1 CENTRO Centro Direzionale Isola F/9 NAPOLI  ");
		insertAsl(db, "150", "205 (NA)", "NUOVA ASL NAPOLI 2 NORD Via Corrado Alvaro 8 POZZUOLI ");
		insertAsl(db, "150", "206 (NA)", "NUOVA ASL NAPOLI 3 SUD C.so Alcide De Gasperi 167 CASTELLAMMARE");
		insertAsl(db, "150", "207 (SA)", "ASL SALERNO VIA NIZZA 146 SALERNO");
		
		insertAsl(db, "160", "106 (BR)", "AZIENDA-USL BR VIA DALMAZIA 13 BRINDISI ");
		insertAsl(db, "160", "112 (TA)", "AZIENDA-USL TA VIALE VIRGILIO 31   TARANTO ");
		insertAsl(db, "160", "113 (BA)", "AZIENDA-USL BAT VIA FORNACI, 201 ANDRIA");
		insertAsl(db, "160", "114 (BA)", "AZIENDA-USL BA LUNGOMARE STARITA, 6 BARI");
		insertAsl(db, "160", "115 (FG)", "AZIENDA-USL FG PIAZZA LIBERTA', 1 FOGGIA");
		insertAsl(db, "160", "116 (LE)", "AZIENDA-USL LE VIA MIGLIETTA, 5 LECCE");
		
		insertAsl(db, "170", "201 (PZ)", "AZIENDA SANITARIA LOCALE DI POTENZA ASP VIA TORRACA 2 POTENZA");
		insertAsl(db, "170", "202 (MT)", "AZIENDA SANITARIA LOCALE DI MATERA ASM VIA MONTESCAGLIOSO 20 MATERA");
		
		insertAsl(db, "180", "201 (CS)", "A.S.P. COSENZA VIALE DEGLI ALIMENA 8 COSENZA");
		insertAsl(db, "180", "202 (KR)", "A.S.P. CROTONE VIA CORIGLIANO 1 CROTONE");
		insertAsl(db, "180", "203 (CZ)", "A.S.P. CATANZARO VIA VINICIO CORTESE 25   CATANZARO");
		insertAsl(db, "180", "204 (VV)", "A.S.P. VIBO VALENTIA VIA DANTE ALIGHIERI 1 VIBO VALENTIA");
		insertAsl(db, "180", "205 (RC)", "A.S.P. REGGIO CALABRIA VIA SANT'ANNA II TRONCO 18/P REGGIO DI CALABRIA");
		
		insertAsl(db, "190", "201 (AG)", "ASP AGRIGENTO VIA MANZONI 140 AGRIGENTO     ");
		insertAsl(db, "190", "202 (CL)", "ASP CALTANISSETTA VIA CUSMANO     CALTANISSETTA ");
		insertAsl(db, "190", "203 (CT)", "ASP CATANIA VIA S. MARIA LA GRANDE 5 CATANIA ");
		insertAsl(db, "190", "204 (EN)", "ASP ENNA VIALE DIAZ 23   ENNA ");
		insertAsl(db, "190", "205 (ME)", "ASP MESSINA VIA DEL VESPRO 289  MESSINA ");
		insertAsl(db, "190", "206 (PA)", "ASP PALERMO VIA G. CUSMANO 24   PALERMO ");
		insertAsl(db, "190", "207 (RG)", "ASP RAGUSA P.ZZA IGEA 1    RAGUSA  ");
		insertAsl(db, "190", "208 (SR)", "ASP SIRACUSA C.SO GELONE 17  SIRACUSA ");
		insertAsl(db, "190", "209 (TP)", "ASP TRAPANI VIA MAZZINI 1   TRAPANI ");
		
		insertAsl(db, "200", "101 (SS)", "SASSARI VIA ZANFARINO 44    SASSARI ");
		insertAsl(db, "200", "102 (SS)", "OLBIA VIALE ALDO MORO OLBIA   ");
		insertAsl(db, "200", "103 (NU)", "NUORO VIA A. DEMURTAS 1   NUORO   ");
		insertAsl(db, "200", "104 (NU)", "LANUSEI VIA PISCINAS 5  LANUSEI ");
		insertAsl(db, "200", "105 (OR)", "ORISTANO VIA CARDUCCI    ORISTANO ");
		insertAsl(db, "200", "106 (CA)", "SANLURI VIA C. FELICE   GUSPINI ");
		insertAsl(db, "200", "107 (CA)", "CARBONIA VIA DALMAZIA    IGLESIAS ");
		insertAsl(db, "200", "108 (CA)", "CAGLIARI VIA LO FRASSO 11    CAGLIARI ");
		

	}
	
	/**
	 * One Asl row per call; a repeated Code is refused by the UNIQUE constraint.
	 */
	private void insertAsl(SQLiteDatabase db, String codeRegione, String code, String name) {
		ContentValues v = new ContentValues();
		v.put("CodeRegione", codeRegione);
		v.put("Code", code);
		v.put("Name", name);
		db.insert("Asl", null, v);
		
	}
	
	/**
	 * These Code values are the keys that Asl.CodeRegione refers to. getRegions reads them with no
	 * ORDER BY.
	 */
	private void initRegioni(SQLiteDatabase db) {
		insertRegione(db, "010", "Regione Piemonte");
		insertRegione(db, "020", "Regione Val D\"Aosta");
		insertRegione(db, "030", "Regione Lombardia");
		insertRegione(db, "041", "Provincia di Bolzano");
		insertRegione(db, "042", "Provincia di Trento");
		insertRegione(db, "050", "Regione Veneto");
		insertRegione(db, "060", "Regione Friuli Venezia Giulia");
		insertRegione(db, "070", "Regione Liguria");
		insertRegione(db, "080", "Regione Emilia Romagna");
		insertRegione(db, "090", "Regione Toscana");
		insertRegione(db, "100", "Regione Umbria");
		insertRegione(db, "110", "Regione Marche");
		insertRegione(db, "120", "Regione Lazio");
		insertRegione(db, "130", "Regione Abruzzo");
		insertRegione(db, "140", "Regione Molise");
		insertRegione(db, "150", "Regione Campania");
		insertRegione(db, "160", "Regione Puglia");
		insertRegione(db, "170", "Regione Basilicata");
		insertRegione(db, "180", "Regione Calabria");
		insertRegione(db, "190", "Regione Sicilia");
		insertRegione(db, "200", "Regione Sardegna");
	}
	
	private void insertRegione(SQLiteDatabase db, String code, String value) {
		ContentValues v = new ContentValues();
		v.put("Code", code);
		v.put("Value", value);
		db.insert("Regioni", null, v);
	}
	
	private void synchronousOffMode() {
		 if(!init) {
			 // This can be the helper's first database open, so onCreate or onUpgrade runs here
			 // when the file is new or has an older version.
			 getReadableDatabase().execSQL("PRAGMA synchronous = 0;");
		 
			 Cursor c = getReadableDatabase().rawQuery("PRAGMA synchronous;", null);
			 closeCursor(c);
		 }
	}
	
	/**
	 * Recupera tutti i certificati salvati.
	 * @return
	 */
	public List<CertificatoData> getCertificates() {
		// Returns an empty list, not null, when there are no certificates. Rows are sorted by
		// Codice descending as text, so temporary codes starting with '_' come before codes
		// starting with a digit or capital letter.
		List<CertificatoData> ret = new ArrayList<CertificatoData>();
		
		Cursor c = getReadableDatabase().query("Certificati", Certificati.COLUMNS, null, null, null, null, "Codice desc");
		
		while(c.moveToNext()) {
			CertificatoData certificatoData = initCertificato(c);
			ret.add(certificatoData);
		}
		
		closeCursor(c);
		return ret;
	}
	
	/**
	 * Recupera una lista dei pazienti.
	 * @return
	 */
	public List<PazientiData> getPazienti() {
		// Sorted by Cognome, then Nome; an empty table gives an empty list.
		List<PazientiData> ret = new ArrayList<PazientiData>();
		
		Cursor c = getReadableDatabase().query("Pazienti", Pazienti.COLUMNS, null, null, null, null, "Cognome, Nome");
		
		while(c.moveToNext()) {
			PazientiData pazientiData = initPaziente(c);
			ret.add(pazientiData);
		}
		
		closeCursor(c);
		return ret;
	}

	/**
	 * Cancello gli oggetti di sistema utilizzati per le operazioni sul DB.
	 * @param c
	 */
	private void closeCursor(Cursor c) {
		if(c != null) {
			c.close();
		}
		
		SQLiteDatabase db = getReadableDatabase();
		if(db != null) {
			db.close();
		}
	}

	/**
	 * Recupera le informazioni di un certificato, dato il suo codice.
	 * @param code Codice certificato
	 * @return <code>CertificatoData</code>
	 */
	public CertificatoData getCertificate(String code) {
		
		CertificatoData certificatoData = null;
		// Codice is UNIQUE, so at most one row matches; the method returns null when none does.
		Cursor c = getReadableDatabase().query("Certificati", Certificati.COLUMNS, "Codice = ?", new String[]{code}, null, null, null);		  
		
		if(c.moveToNext()) {
			certificatoData = initCertificato(c);
		}
		
		closeCursor(c);
		
		return certificatoData;
	}

	/**
	 * Crea un oggetto <code>PazientiData</code>, con le informazioni contenute nel <code>Cursor</code>
	 * passato come parametro.
	 * 
	 * @param c
	 * @return
	 */
	private PazientiData initPaziente(Cursor c) {
		// Columns are read by name, so their order in Pazienti.COLUMNS does not matter, but each
		// name must be among them or getColumnIndex returns -1. _id and Hash are not copied.
		PazientiData pazientiData = new PazientiData();
		pazientiData.cap = c.getString(c.getColumnIndex("Cap"));
		pazientiData.citta = c.getString(c.getColumnIndex("Citta"));
		pazientiData.codiceFiscale = c.getString(c.getColumnIndex("CodiceFiscale"));
		pazientiData.cognome = c.getString(c.getColumnIndex("Cognome"));
		pazientiData.email = c.getString(c.getColumnIndex("Email"));
		pazientiData.via = c.getString(c.getColumnIndex("Indirizzo"));
		pazientiData.civico = c.getString(c.getColumnIndex("Civico"));
		pazientiData.mobile = c.getString(c.getColumnIndex("Mobile"));
		pazientiData.nome = c.getString(c.getColumnIndex("Nome"));
		pazientiData.provincia = c.getString(c.getColumnIndex("Provincia"));
		pazientiData.telefono = c.getString(c.getColumnIndex("Telefono"));
		return pazientiData;
	}

	/**
	 * Crea un oggetto <code>CertificatoData</code>, con le informazioni contenute nel <code>Cursor</code>
	 * passato come parametro.
	 * 
	 * @param c
	 * @return
	 */
	private CertificatoData initCertificato(Cursor c) {
		// Column Cognome fills reperibilitaCognome, while CognomePaziente fills cognome, and
		// createOrUpdateCertificato writes them back the same way. Date columns pass through
		// DateUtils.reverseDate on read, while writes store DateUtils.formatAsDate of the parsed
		// input field.
		CertificatoData certificatoData = new CertificatoData();
		certificatoData.codice = c.getString(c.getColumnIndex("Codice"));
		certificatoData.dataRicezione = DateUtils.reverseDate(c.getString(c.getColumnIndex("DataRicezione")));
		certificatoData.codiceFiscale = c.getString(c.getColumnIndex("CodiceFiscale"));
		certificatoData.pinCode = c.getString(c.getColumnIndex("PinCode"));
		certificatoData.codeRegione = c.getString(c.getColumnIndex("CodeRegione"));
		certificatoData.codeAsl = c.getString(c.getColumnIndex("CodeAsl"));
		certificatoData.email = c.getString(c.getColumnIndex("Email"));
		certificatoData.mobile = c.getString(c.getColumnIndex("Mobile"));
		certificatoData.residenzaVia = c.getString(c.getColumnIndex("ResidenzaVia"));
		certificatoData.residenzaCivico = c.getString(c.getColumnIndex("ResidenzaCivico"));
		certificatoData.residenzaComune = c.getString(c.getColumnIndex("ResidenzaComune"));
		certificatoData.residenzaCap = c.getString(c.getColumnIndex("ResidenzaCap"));
		certificatoData.residenzaProv = c.getString(c.getColumnIndex("ResidenzaProv"));
		certificatoData.reperibilitaCognome = c.getString(c.getColumnIndex("Cognome"));
		certificatoData.reperibilitaVia = c.getString(c.getColumnIndex("ReperibilitaVia"));
		certificatoData.reperibilitaCivico = c.getString(c.getColumnIndex("ReperibilitaCivico"));
		certificatoData.reperibilitaComune = c.getString(c.getColumnIndex("ReperibilitaComune"));
		certificatoData.reperibilitaCap = c.getString(c.getColumnIndex("ReperibilitaCap"));
		certificatoData.reperibilitaProv = c.getString(c.getColumnIndex("ReperibilitaProv"));
		certificatoData.dataRilascio = DateUtils.reverseDate(c.getString(c.getColumnIndex("DataRilascio")));
		certificatoData.dataInizio= DateUtils.reverseDate(c.getString(c.getColumnIndex("DataInizio")));
		certificatoData.dataFine = DateUtils.reverseDate(c.getString(c.getColumnIndex("DataFine")));
		certificatoData.ruoloMedico = c.getString(c.getColumnIndex("RuoloMedico"));
		certificatoData.visita = c.getString(c.getColumnIndex("Visita"));
		certificatoData.giornataLavorata = c.getString(c.getColumnIndex("GiornataLavorata"));
		certificatoData.trauma = c.getString(c.getColumnIndex("Trauma"));
		certificatoData.agevolazioni = c.getString(c.getColumnIndex("Agevolazioni"));
		certificatoData.tipo = c.getString(c.getColumnIndex("Tipo"));
		certificatoData.codiceDiagnosi = c.getString(c.getColumnIndex("CodiceDiagnosi"));
		certificatoData.noteDiagnosi = c.getString(c.getColumnIndex("NoteDiagnosi"));
		// Errori goes through setErrori rather than a field, mirroring getErrori on write.
		certificatoData.setErrori(c.getString(c.getColumnIndex("Errori")));
		certificatoData.nome = c.getString(c.getColumnIndex("NomePaziente"));
		certificatoData.cognome = c.getString(c.getColumnIndex("CognomePaziente"));
		certificatoData.dataAnnullamento = DateUtils.reverseDate(c.getString(c.getColumnIndex("DataAnnullamento")));
		certificatoData.dataRettifica = DateUtils.reverseDate(c.getString(c.getColumnIndex("DataRettifica")));
		
		
		return certificatoData;
	}

	/**
	 * Unlike getCertificates, returns null rather than an empty list when the table has no rows,
	 * since the list is only created on the first row; callers must check for null.
	 */
	public List<RegioniData> getRegions() {
		List<RegioniData> ret = null;
		Cursor c = getReadableDatabase().query("Regioni", Regioni.COLUMNS, null, null, null, null, null);
		
		while(c.moveToNext()) {
			if(ret == null) {
				ret = new ArrayList<RegioniData>();
			}
			
			RegioniData regione = new RegioniData();
			regione.code = c.getString(c.getColumnIndex("Code"));
			regione.value = c.getString(c.getColumnIndex("Value"));
			ret.add(regione);
		}
		
		closeCursor(c);
		return ret;
	}

	/**
	 * Recupera una lista di ASL valida per la regione passata come parametro.
	 * @param codeFromItem Regione di cui interessano le ASL
	 * @return <code>List<AslData></code> 
	 */
	public List<AslData> getAsl(CharSequence codeFromItem) {
		// codeFromItem must not be null, because toString is called on it. It is matched against
		// CodeRegione, so "080" returns the eleven rows seeded under that code, and a code with no
		// rows returns null.
		List<AslData> ret = null;
		Cursor c = getReadableDatabase().query("Asl", Asl.COLUMNS, 
				"CodeRegione = ?", new String[]{codeFromItem.toString()}, null, null, null);
		while(c.moveToNext()) {
			if(ret == null) {
				ret = new ArrayList<AslData>();
			}
			
			AslData asl = new AslData();
			asl.code = c.getString(c.getColumnIndex("Code"));
			asl.name = c.getString(c.getColumnIndex("Name"));
			asl.codeRegione = c.getString(c.getColumnIndex("CodeRegione"));
			ret.add(asl);
		}
		closeCursor(c);
		return ret;
	}
	
	/**
	 * Recupera tutte le province.
	 * @return <code>List<ProvinciaData></code>
	 */
	public List<ProvinciaData> getProvince() {
		List<ProvinciaData> ret = null;
		
		// Sorted by Value; returns null when the table is empty.
		Cursor c = getReadableDatabase().query("Province", Province.COLUMNS, null, null, null, null, "Value");
		while(c.moveToNext()) {
			if(ret == null) {
				ret = new ArrayList<ProvinciaData>();
			}
			
			ProvinciaData provincia = new ProvinciaData();
			provincia.code = c.getString(c.getColumnIndex("Code"));
			provincia.value = c.getString(c.getColumnIndex("Value"));
			ret.add(provincia);
		}
		closeCursor(c);
		return ret;
	}

	/**
	 * Recupera una lista di nomi di comuni appartenenti alla provincia passata come parametro.
	 * 
	 * @param provincia Provincia di cui si cerca l'elenco dei comuni.
	 * @return <code>List<String></code> comuni
	 */
	public List<String> getComuni(CharSequence provincia) {
		List<String> ret = null;
		
		// A null province skips the query and returns null, and a province with no towns also
		// returns null; names come back sorted by Comune.
		if(provincia != null) {
			Cursor c = getReadableDatabase().query("Comuni", new String[] { "Comune" } , 
					"Provincia = ?", new String[]{provincia.toString()}, null, null, "Comune");
			while(c.moveToNext()) {
				if(ret == null) {
					ret = new ArrayList<String>();
				}
				ret.add(c.getString(c.getColumnIndex("Comune")));
			}
			closeCursor(c);
		}
		return ret;
	}

	/**
	 * Recupero il valore CAP di un comune.
	 * 
	 * @param comune Comune di cui si cerca il CAP
	 * @return <code>String</code> CAP
	 */
	public String getCap(CharSequence comune) {
		String ret = null;
		if(comune != null) {
			Cursor c = getReadableDatabase().query("Comuni", new String[]{ "CAP" }, "Comune = ?",
					new String[] {comune.toString()}, null, null, null);
			// Only the first matching row is read, and no ORDER BY is given, so if several towns
			// share a name this query does not fix which CAP comes back.
			if(c.moveToNext()) {
				ret = c.getString(c.getColumnIndex("CAP"));
			}
			closeCursor(c);
		}
		return ret;
	}

	/**
	 * Aggiorna un certificato dopo l'invio.
	 * 
	 * @param oldCode Valore ID (temporaneo) del certificato
	 * @param newCode Nuovo valore ID
	 * @param dataTypeField Data type field (ricezione, annullamento, rettifica)
	 * @param dataValueField Data 
	 * @param cognome 
	 * @param nome 
	 * @return <code>boolean</code> true se tutto ok
	 */
	public boolean updateSentCertificato(String oldCode, String newCode, String dataTypeField, String dataValueField, String cognome, String nome) {
		// dataTypeField is used directly as a column name, so it must be one of Certificati's date
		// columns, such as DataRicezione, DataAnnullamento or DataRettifica. The value is parsed
		// from the input-field format and stored with formatAsDate, like the other dates.
		String data = DateUtils.formatAsDate(DateUtils.getDateFromInputField(dataValueField));
		ContentValues v = new ContentValues();
		v.put("Codice", newCode);
		v.put(dataTypeField, data);
		v.put("CognomePaziente", cognome);
		v.put("NomePaziente", nome);
		// Renames the row from oldCode to newCode in the same update that sets the date and names;
		// returns true only when exactly one row matched.
		int rows = getReadableDatabase().update("Certificati", v, "Codice = ?", new String[] {oldCode});
		return rows == 1;
	}
	
	/**
	 * Cancella un certificato.
	 * 
	 * @param code Id certificato.
	 * @return <code>boolean</code> true se ok
	 */
	public boolean deleteCertificato(String code) {
		// Codice is UNIQUE, so at most one row is removed; returns false when none matched.
		int rows = getReadableDatabase().delete("Certificati", "Codice = ?", new String[] {code});
		return rows == 1;
	}

	/**
	 * Crea o altera i dati relativi ad un certificato.
	 * 
	 * @param certificatoData Dati certificato
	 * @return <code>boolean</code> true in caso di successo
	 */
	public boolean createOrUpdateCertificato(CertificatoData certificatoData) {
		// Builds one ContentValues holding every column, then branches on codice. A non-empty code
		// updates the matching row; an empty code inserts a new row and gives it a temporary code.
		// A non-empty code with no stored row is neither inserted nor updated, and the method
		// returns false.
		boolean ret = false;
		
		// Each date is parsed from its input-field form and stored in the formatAsDate form that
		// initCertificato turns back with reverseDate.
		String dRilascio = DateUtils.formatAsDate(DateUtils.getDateFromInputField(certificatoData.dataRilascio));
		String dInizio = DateUtils.formatAsDate(DateUtils.getDateFromInputField(certificatoData.dataInizio));
		String dFine = DateUtils.formatAsDate(DateUtils.getDateFromInputField(certificatoData.dataFine));
		String dRettifica = DateUtils.formatAsDate(DateUtils.getDateFromInputField(certificatoData.dataRettifica));
		String dAnnullamento = DateUtils.formatAsDate(DateUtils.getDateFromInputField(certificatoData.dataAnnullamento));
		String dRicezione = DateUtils.formatAsDate(DateUtils.getDateFromInputField(certificatoData.dataRicezione));
		
		ContentValues v = new ContentValues();
		
		v.put("Codice", certificatoData.codice);
		v.put("DataRicezione", dRicezione);
		v.put("CodiceFiscale", certificatoData.codiceFiscale);
		v.put("PinCode", certificatoData.pinCode);
		v.put("CodeRegione", certificatoData.codeRegione);
		v.put("CodeAsl", certificatoData.codeAsl);
		v.put("Mobile", certificatoData.mobile);
		v.put("Email", certificatoData.email);
		v.put("ResidenzaVia", certificatoData.residenzaVia);
		v.put("ResidenzaCivico", certificatoData.residenzaCivico);
		v.put("ResidenzaComune", certificatoData.residenzaComune);
		v.put("ResidenzaCap", certificatoData.residenzaCap);
		v.put("ResidenzaProv", certificatoData.residenzaProv);
		v.put("Cognome", certificatoData.reperibilitaCognome);
		v.put("ReperibilitaVia", certificatoData.reperibilitaVia);
		v.put("ReperibilitaCivico", certificatoData.reperibilitaCivico);
		v.put("ReperibilitaComune", certificatoData.reperibilitaComune);
		v.put("ReperibilitaCap", certificatoData.reperibilitaCap);
		v.put("ReperibilitaProv", certificatoData.reperibilitaProv);
		v.put("DataRilascio", dRilascio);
		v.put("DataInizio", dInizio);
		v.put("DataFine", dFine);
		v.put("RuoloMedico", certificatoData.ruoloMedico);
		v.put("Visita", certificatoData.visita);
		v.put("Tipo", certificatoData.tipo);
		v.put("CodiceDiagnosi", certificatoData.codiceDiagnosi);
		v.put("NoteDiagnosi", certificatoData.noteDiagnosi);
		v.put("Errori", certificatoData.getErrori());
		v.put("DataAnnullamento", dAnnullamento);
		v.put("DataRettifica", dRettifica);
		v.put("NomePaziente", certificatoData.nome);
		v.put("CognomePaziente", certificatoData.cognome);
		v.put("Agevolazioni", certificatoData.agevolazioni);
		v.put("Trauma", certificatoData.trauma);
		v.put("GiornataLavorata", certificatoData.giornataLavorata);
		
		if(!StringUtils.isEmpty(certificatoData.codice)) {
			// getCertificate closes the database through closeCursor, and the getReadableDatabase
			// call below opens it again.
			CertificatoData proto = getCertificate(certificatoData.codice);
			if(proto != null) {
				int rows = getReadableDatabase().update("Certificati", v, "Codice = ?", new String[] { certificatoData.codice });
				if(rows == 1) {
					ret = true;
				} else {
					ret = false;
				}
			}
		} else {
			// The row goes in with whatever empty value codice holds, and that value is replaced
			// just below once the row id is known.
			long id = getReadableDatabase().insert("Certificati", null, v);
			if(id != -1L) {
				if(StringUtils.isEmpty(certificatoData.codice)) {
					// Codice provvisorio derivato dall'id della riga
					ContentValues v1 = new ContentValues();
					// Adding 10000 and dropping the first digit pads the id to four digits: id 7
					// gives 10007, then "0007", so the code is "_0007"; id 42 gives "_0042".
					String newCode = "_" + String.valueOf(10000L + id).substring(1);
					v1.put("Codice", newCode);
					getReadableDatabase().update("Certificati", v1, "_id = ?", new String[] { String.valueOf(id) });
					// The new code is written back into the caller's object so that later calls
					// can find the stored row by it.
					certificatoData.codice = newCode;
				}
				ret = true;
			}
		}
		
		return ret;
	}

	/**
	 * Crea o aggiorna i dati del paziente associato al certificato.
	 * 
	 * @param pazienteData
	 * @return <code>boolean</code>
	 */
	public boolean createOrUpdatePaziente(PazientiData pazienteData) {
		
		// Looks up the patient by CodiceFiscale first: no row means insert, and a found row means
		// update of that row. Address fields are always taken from the input, even when empty,
		// while on update an empty Cognome, Nome, Email, Telefono or Mobile keeps the stored
		// value.
		PazientiData paziente = getPaziente(pazienteData.codiceFiscale);
		
		ContentValues v = new ContentValues();
		v.put("CodiceFiscale", pazienteData.codiceFiscale);
		v.put("Indirizzo", pazienteData.via);
		v.put("Civico", pazienteData.civico);
		v.put("Citta", pazienteData.citta);
		v.put("Provincia", pazienteData.provincia);
		v.put("Cap", pazienteData.cap);
		
		// Holds either the row id from insert, which is -1 on failure, or the number of updated
		// rows, so the rows > 0 test below covers both paths.
		long rows;
		
		// Email, Telefono and Mobile are left out of a new row when empty, so they stay NULL.
		if(paziente == null) {
			v.put("Cognome", pazienteData.cognome);
			v.put("Nome", pazienteData.nome);
			
			if(!StringUtils.isEmpty(pazienteData.telefono)) {
				v.put("Telefono", pazienteData.telefono);
			}
			
			if(!StringUtils.isEmpty(pazienteData.email)) {
				v.put("Email", pazienteData.email);
			}
			
			if(!StringUtils.isEmpty(pazienteData.mobile)) {
				v.put("Mobile", pazienteData.mobile);
			}
			
			rows = getReadableDatabase().insert("Pazienti", null, v);
		} else {
			
			if(StringUtils.isEmpty(pazienteData.cognome)) {
				v.put("Cognome", paziente.cognome);
			} else {
				v.put("Cognome", pazienteData.cognome);
			}
			
			if(StringUtils.isEmpty(pazienteData.nome)) {
				v.put("Nome", paziente.nome);
			} else {
				v.put("Nome", pazienteData.nome);
			}
			
			// An email can be changed here but not cleared: an empty input writes back the stored
			// one, and Telefono and Mobile below follow the same rule.
			if(StringUtils.isEmpty(pazienteData.email)) {
				v.put("Email", paziente.email);
			} else {
				v.put("Email", pazienteData.email);
			}
			
			
			if(StringUtils.isEmpty(pazienteData.telefono)) {
				v.put("Telefono", paziente.telefono);
			} else {
				v.put("Telefono", pazienteData.telefono);
			}
			
			if(StringUtils.isEmpty(pazienteData.mobile)) {
				v.put("Mobile", paziente.mobile);
			} else {
				v.put("Mobile", pazienteData.mobile);
			}
			
			rows = getReadableDatabase().update("Pazienti", v, "CodiceFiscale = ?", new String[] {pazienteData.codiceFiscale});
		}
		
		boolean ret;
		if(rows > 0) {
			ret = true;
		} else {
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Cancello un paziente.
	 * 
	 * @param cf Codice fiscale paziente
	 * @return <code>boolean</code> true in caso di successo
	 */
	public boolean deletePaziente(String cf) {
		// CodiceFiscale is UNIQUE, so at most one row is removed; returns false when no patient
		// has this code.
		int rows = getReadableDatabase().delete("Pazienti", "CodiceFiscale = ?", new String[] {cf});
		boolean ret;
		if(rows == 1) {
			ret = true;
		} else {
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Calcola il numero di certificati spediti al sistema sanitario.
	 * @return <code>int</code> numero di certificati con data di ricezione
	 */
	public int countSendCertificate() {
		// Counts rows whose DataRicezione is set, which updateSentCertificato does when given
		// "DataRicezione" as the field. count(*) always yields exactly one row, so moveToFirst
		// needs no check.
		Cursor mCount= getReadableDatabase().rawQuery("select count(*) from Certificati where DataRicezione is not null", null);
		mCount.moveToFirst();
		int count= mCount.getInt(0);
		mCount.close();
		return count;
	}

	/**
	 * Recupera un paziente dato il Codice Fiscale.
	 * @param cf Codice Fiscale
	 * @return <code>PazientiData</code>
	 */
	public PazientiData getPaziente(String cf) {
		// Returns null when no patient has this code; createOrUpdatePaziente uses that null to
		// choose insert over update.
		PazientiData ret = null;
		
		Cursor c = getReadableDatabase().query("Pazienti", Pazienti.COLUMNS, "CodiceFiscale = ?",
				new String[]{cf}, null, null, null);
		
		if(c.moveToNext()) {
			ret = initPaziente(c);
		}
		
		closeCursor(c);
		
		return ret;
	}	
	
	
	
}
