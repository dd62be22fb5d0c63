package com.jaldezo.medcert.utils;

import android.os.Environment;

import java.io.File;

public class SDLocationUtil {

	/**
	 * Returns the MedCert folder, creating it when needed, or null when external storage is
	 * missing or not writable.
	 */
	public static String getDirectory() {
		String ret = null;
		File sdMainDirectory = Environment.getExternalStorageDirectory();
		if (sdMainDirectory.exists() && sdMainDirectory.canWrite()) {
			File dir = new File(sdMainDirectory.getAbsolutePath() + File.separator + "MedCert");
			dir.mkdirs();
			ret = dir.toString();
		}
		return ret;
	}

	/**
	 * Returns the child folder of the MedCert folder, creating it when needed, or null, as
	 * getDirectory, when external storage is missing or not writable.
	 */
	public static String getDirectory(String childDir) {
		String parent = getDirectory();
		if (parent == null) {
			return null;
		}
		File dir = new File(parent + File.separator + childDir);
		dir.mkdirs();
		return dir.toString();
	}

	/**
	 * Returns null when the platform gives no Downloads directory.
	 */
	public static String getDownloadDirectory() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		String ret = null;
		if (dir != null)
			ret = dir.toString();

		return ret;
	}

	public static boolean isSDActive() {
		File sdMainDirectory = Environment.getExternalStorageDirectory();
		return sdMainDirectory.exists() && sdMainDirectory.canWrite();
	}

}
