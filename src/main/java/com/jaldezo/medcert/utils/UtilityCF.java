/*
 * Base64-encodes, on one line, the bytes RSAtools.Cifra_cf2 leaves in an array slot for each text,
 * using the stored certificate.
 */
package com.jaldezo.medcert.utils;

import CifraRSA.RSAtools;

import android.util.Base64;

public class UtilityCF {
	/**
	 * Static, so each constructor call replaces the instance shared by all UtilityCF objects.
	 */
	private static RSAtools cf = null;

	private String cert = null;

	public UtilityCF() {
		cf = new RSAtools();
	}

	public UtilityCF(String cert) {
		this.cert = cert;
		cf = new RSAtools();
	}

	public String cifraCF(String testo) throws Exception {
		byte[][] testocifrato = new byte[1][1];
		cf.Cifra_cf2(testo, testocifrato, cert);

		byte[] encodedStr = Base64.encode(testocifrato[0], Base64.NO_WRAP);
		
		return new String(encodedStr);
	}
}
