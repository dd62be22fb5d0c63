/*
 * Passes text and certificate to RSAtools.Cifra_cf2, then Base64-encodes the bytes it leaves in
 * ekey[0].
 */
package com.jaldezo.medcert.utils;

import CifraRSA.RSAtools;

import android.util.Base64;

public class SanitelCypherUtil {

	public static String encode(String input, String cert) throws Exception {
		RSAtools rsa = new RSAtools();
		byte ekey[][] = new byte[1][1];
		rsa.Cifra_cf2(input, ekey, cert);
		// DEFAULT breaks long output into lines, unlike NO_WRAP in UtilityCF.
		byte[] ret = Base64.encode(ekey[0], Base64.DEFAULT);
		return new String(ret);
	}
}
