/*
 * Pairs an ASL code and name for display in lists.
 */
package com.jaldezo.medcert.db;

public class AslData {

	public String codeRegione;
	
	public String code;
	public String name;
	
	private static final String SEPARATOR = " - ";
	private static final String SEPARATOR2 = " (";

	public String toString(){
		String ret = null;
		
		if (code != null){
			ret = this.code + SEPARATOR + this.name;
		}
		
		return ret;
	}
	
	/**
	 * Keeps the text before the first ' - ', then the text before the first ' (' within that. For
	 * example '120 (XY) - Name' gives '120'. A null item returns null.
	 */
	public static CharSequence getCodeFromItem(String itemValue){
		CharSequence ret = itemValue;
		
		if (itemValue != null){
			int end = itemValue.indexOf(SEPARATOR);
			
			String tmp = itemValue.subSequence(0, end).toString();
			end = tmp.indexOf(SEPARATOR2);
			
			ret = tmp.subSequence(0, end);
		}
		
		return ret;
	}
}
