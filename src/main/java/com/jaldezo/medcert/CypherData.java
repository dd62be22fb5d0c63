/*
 * Holds a PIN and a cf and, on submit, encodes both with SanitelCypherUtil using the given
 * keystore.
 */
package com.jaldezo.medcert;

import com.jaldezo.medcert.utils.SanitelCypherUtil;
import com.jaldezo.medcert.utils.StringUtils;

public class CypherData {
	private String pin;	
	private String cf;
	
	private String encodedPin;
	private String encodedCf;
	
	public CypherData(String pin, String cf) {
		this.pin = pin;
		this.cf = cf;
	}
	
	/**
	 * Encrypts data (pin and cf)
	 * 
	 * @param sanitelKeystore
	 * @throws Exception
	 */
	public void submit(String sanitelKeystore) throws Exception {
		// Both values must be non-empty; otherwise nothing is encoded and the getters return their
		// previous values, which is null if submit never encoded.
		if(!StringUtils.isEmpty(pin) && !StringUtils.isEmpty(cf)) {
			this.encodedPin = SanitelCypherUtil.encode(pin, sanitelKeystore);
			this.encodedCf = SanitelCypherUtil.encode(cf, sanitelKeystore);
		}
	}

	/**
	 * Return encrypted pin
	 */
	public String getEncodedPin() {
		return encodedPin;
	}

	/**
	 * Return encrypted cf
	 */
	public String getEncodedCf() {
		return encodedCf;
	}	
}
