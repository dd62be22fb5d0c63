package com.jaldezo.medcert.utils;

import android.content.Context;

import com.jaldezo.medcert.db.DatabaseHelper;
import com.jaldezo.medcert.db.PazientiData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class Backup {

	public static final String STATUS_OK = "ok";
	
	private static final String PAZIENTI_BCK_FILE = "MedCertPazienti.bck";

	private Context context;
	/**
	 * The message starts as STATUS_OK and only an error replaces it. It is never reset, so an
	 * earlier error stays visible after later calls.
	 */
	private String message = STATUS_OK;
	
	
	public Backup(Context context) {
		this.context = context;
	}
	
	
	public String getMessage() {
		return this.message;
	}
	
	
	/**
	 * Esegue la copia della tabella dei pazienti in un file di backup nel SDCard
	 * @return nome del file creato
	 */
	public String savePazienti() {
		
		StringBuilder backup = new StringBuilder();
		DatabaseHelper databaseHelper = new DatabaseHelper(this.context);
		List<PazientiData> pazienti = databaseHelper.getPazienti();
		
		// The header goes first because restorePazienti rejects a file whose first line is not
		// this header.
		backup.append(PazientiData.getHeader() + FileManager.LINE_SEPARATOR);
		
		for (PazientiData pazientiData : pazienti) {
			backup.append(pazientiData.toString() + FileManager.LINE_SEPARATOR);
		}
		
		String fileName = SDLocationUtil.getDirectory() + File.separator + PAZIENTI_BCK_FILE;
		
		try {
			FileManager.writeTextToFile(this.context, fileName, backup.toString());
		}
		catch (FileNotFoundException e) {
			this.message = "Errore generazione file di backup: " + ExceptionHelper.message(e);
		}
		catch (IOException e) {
			this.message = "Errore scritture file di backup: " + ExceptionHelper.message(e);
		}
		
		// The name is returned even when writing failed, so callers must check getMessage().
		return fileName;
		
	}
	
	
	/**
	 * Ripristina la tabella dei pazienti partendo da un file di backup specificato
	 * @param fileName nome del file che contiene l'archivio dei pazienti
	 */
	public void restorePazienti(String fileName) {
		
		DatabaseHelper databaseHelper = new DatabaseHelper(this.context);
		
		try {
			
			List<String> lines = FileManager.readTextLinesFromFile(fileName);
			
			// If the file is empty or its first line is not the header, nothing is restored and
			// only the message is set.
			if (!lines.isEmpty() && PazientiData.getHeader().equalsIgnoreCase(lines.get(0))) {
				
				for (String line : lines) {
					
					// The check compares content, so any line equal to the header is skipped, not
					// just the first.
					if ( ! PazientiData.getHeader().equalsIgnoreCase(line)) {
						// Each line is parsed back from the toString() format written by
						// savePazienti.
						PazientiData paziente = new PazientiData(line);
						databaseHelper.createOrUpdatePaziente(paziente);
					}
						
				}
								
			} else {
				this.message = "Formato file non compatibile";
			}
			
			
		}
		catch (FileNotFoundException e) {
			
			this.message = "File di backup non trovato: " + ExceptionHelper.message(e);
		}
		catch (IOException e) {
			this.message = "Errore lettura file di backup: " + ExceptionHelper.message(e);
		}
		
		
	}
	
}
