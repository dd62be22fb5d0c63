/*
 * Holds a province code and name, shown as 'code - value' and built from a 'code;value' line.
 */
package com.jaldezo.medcert.db;

public class ProvinciaData {

	public String code;
	public String value;
	
	private static final String SEPARATOR = " - ";

	public String toString(){
		String ret = null;
		
		if (code != null){
			ret = this.code + SEPARATOR + this.value;
		}
		
		return ret;
	}
	
	/**
	 * Returns the text before the first ' - ', so 'RM - Roma' gives 'RM'. A null item returns
	 * null.
	 */
	public static CharSequence getCodeFromItem(String itemValue){
		CharSequence ret = itemValue;
		
		if (itemValue != null){
			int end = itemValue.indexOf(SEPARATOR);
			
			ret = itemValue.subSequence(0, end);
		}
		
		return ret;
	}
	
	public ProvinciaData(){
		
	}
	
	public ProvinciaData(String line){
		String[] token = line.split(";");
		
		if (token.length == 2){
			this.code = token[0];
			this.value = token[1];
			
		}
	}
}
