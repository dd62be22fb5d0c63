package com.jaldezo.medcert.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

public class ApplicationUtils {

	/**
	 * Verifica se esiste una applicazione in esecuzione con il nome passato come parametro
	 * @param parent attivita corrente
	 * @param appName nome dell'applicazione da verificare
	 * @return true se esiste almeno una applicazione in esecuzione con il nome specificato
	 */
	public static boolean isRunning(Activity parent, String appName) {
		
		boolean ret = false;
		
		ActivityManager activityManager = (ActivityManager) parent.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		PackageManager packageManager = parent.getPackageManager();
		
		for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : processes) {
			try {
	            // The process name is looked up as a package name. Processes with no matching
	            // package throw here and are skipped by the empty catch.
	            CharSequence label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(runningAppProcessInfo.processName, PackageManager.GET_META_DATA));
	            // Matching is done on the visible application label, ignoring case.
	            ret = StringUtils.equalsIgnoreCase(appName, label.toString());
	            // Stop at the first match so that ret stays true.
	            if (ret) break;
	        } catch (Exception e) {}
		}		
		
		return ret;
	}
}
