/*
 * Holds a region code and name for lists, shown as 'code - value' once code is set.
 */
package com.jaldezo.medcert.db;

public class RegioniData {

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
	 * Cuts off everything from the first ' - ' onward, recovering the code from toString's text.
	 */
	public static CharSequence getCodeFromItem(String itemValue){
		CharSequence ret = itemValue;
		
		if (itemValue != null){
			int end = itemValue.indexOf(SEPARATOR);
			
			ret = itemValue.subSequence(0, end);
		}
		
		return ret;
	}
}
