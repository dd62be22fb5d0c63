/*
 * Static file helpers that read text files into one buffer or a list of lines, write text or a
 * stream out, resolve names inside the app-private files directory to a File, Uri or URL, and map
 * content or file Uris to a filesystem path. readTextFromFile, readTextLinesFromFile and
 * writeTextToFile open fileName as a path exactly as given. writeToFile, getFileDir, getFileUri
 * and getFileURL instead treat it as a name inside the app's files directory, so callers must pass
 * the right kind.
 */
package com.jaldezo.medcert.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FileManager {

	public static final String			LINE_SEPARATOR	= System.getProperty("line.separator");

	public static final String		FIELD_SEPARATOR	= "???";

	public static StringBuffer readTextFromFile(Context context, String fileName) throws
			FileNotFoundException, IOException {
		StringBuffer content = new StringBuffer("");
		// A null name or context returns an empty buffer without touching the disk; context is not
		// otherwise used.
		if (fileName != null && context != null) {
			FileInputStream inputFile = new FileInputStream(new File(fileName));
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(inputFile));
				String line;
				while ((line = br.readLine()) != null) {
					// Every line, including the last, gets the platform separator, so a file
					// holding "a" and "b" yields "a"+sep+"b"+sep.
					content.append(line).append(LINE_SEPARATOR);
				}
			} finally {
				// Closing the underlying stream in finally releases the file even if a read
				// throws; the reader wrapping it is left to the garbage collector.
				inputFile.close();
			}
		}
		return content;
	}
	
	public static List<String> readTextLinesFromFile(String fileName) throws
	FileNotFoundException, IOException {
		List<String> content = new ArrayList<String>();
		if (fileName != null) {
			FileInputStream inputFile = new FileInputStream(new File(fileName));
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(inputFile));
				String line;
				while ((line = br.readLine()) != null) {
					content.add(line);
				}
			} finally {
				inputFile.close();
			}
		}
		return content;
	}

	public static Uri getFileUri(Context context, String fileName) {
		Uri uri = null;
		if (fileName != null && context != null) {
			// getFileDir resolves the name in the app's private files directory, giving a file:
			// Uri.
			uri = Uri.fromFile(getFileDir(context, fileName));
		}
		return uri;
	}

	public static URL getFileURL(Context context, String fileName) {
		URL retFile = null;
		if (fileName != null && context != null) {
			Uri fileUri = Uri.fromFile(getFileDir(context, fileName));
			try {
				// A file: Uri string is a valid URL, so the catch only runs on unexpected input
				// and then yields null.
				retFile = new URL(fileUri.toString());
			} catch (MalformedURLException e) {
				retFile = null;
			}
		}
		return retFile;
	}

	public static File getFileDir(Context context, String fileName) {
		File fileDir = null;
		if (fileName != null && context != null) {
			fileDir = context.getFileStreamPath(fileName);
		}
		return fileDir;
	}

	public static void writeTextToFile(Context context, String fileName, String text) throws
			FileNotFoundException, IOException {

		if (fileName != null && context != null) {
			// Truncates the file, then writes the text in the platform default charset; a null
			// text throws NullPointerException.
			FileOutputStream fos = new FileOutputStream(new File(fileName));
			try {
				fos.write(text.getBytes());
				fos.flush();
			} finally {
				fos.close();
			}
		}
	}

	/**
	 * Overwrites the app-private file byte by byte and closes the caller's input stream, also
	 * when reading or writing fails.
	 */
	public static void writeToFile(Context context, String fileName, InputStream inputStream)
			throws
			FileNotFoundException, IOException {

		if (fileName != null && context != null) {
			int c;

			// MODE_PRIVATE replaces any existing file of that name with one readable only by this
			// app.
			FileOutputStream outputFile = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				// Copies one byte per read call until read returns -1 at end of stream.
				c = inputStream.read();
				while (c >= 0) {
					outputFile.write(c);
					c = inputStream.read();
				}

				outputFile.flush();
			} finally {
				inputStream.close();
				outputFile.close();
			}
		}
	}

	public static String getFileDir(Context context) {
		// Absolute path of the app's files directory; a null context throws NullPointerException.
		return context.getFilesDir().getAbsolutePath();

	}

	public static String getPath(Context context, Uri uri) {
		String ret = null;
		// content: Uris are resolved through the "_data" column; any exception, such as a missing
		// column, leaves the result null.
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] projection = { "_data" };
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, projection, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow("_data");
				if (cursor.moveToFirst()) {
					ret = cursor.getString(column_index);
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			// Other schemes return null.
			ret = uri.getPath();
		}

		return ret;
	}
}
