package com.jaldezo.medcert.utils;

import android.text.Editable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() <= 0;
	}

	public static boolean equalsIgnoreCase(String s1, String s2) {
		// Two nulls count as equal; null against non-null does not.
		return s1 == null && s2 == null || s1 != null && s1.equalsIgnoreCase(s2);
	}

	public static boolean isNotBlank(TextView view) {
		return view != null ? isNotBlank(view.getText()) : false;
	}

	public static boolean isNotBlank(CharSequence seq) {
		return seq != null ? isNotBlank(seq.toString()) : false;
	}

	public static boolean isNotBlank(String s) {
		return !isEmpty(s) && s.trim().length() > 0;
	}

	public static String ifBlank(String s, String substitute) {
		return !isEmpty(s) ? s : substitute;
	}

	public static String getValue(Editable obj) {
		return obj != null ? obj.toString() : null;
	}

	/**
	 * Blank or null input gives a one-element array holding s itself. Empty pieces before and
	 * between tokens are kept but a trailing one is dropped: ";a;;b;" gives ["", "a", "", "b"].
	 * An empty token does not split.
	 */
	public static String[] split(String s, String token) {

		List<String> ret = new ArrayList<String>();
		
		if (isNotBlank(s)) {
			int index  = s.indexOf(token);
			int start = 0;
			while (index >= 0 && token.length() > 0) {
				ret.add(s.substring(start, index));
				start = index + token.length();
				index = s.indexOf(token, start);
			}
			
			if (start < s.length()) 
				ret.add(s.substring(start));
		} else {
			ret.add(s);
		}
		
		String[] r = new String[ret.size()];
		return ret.toArray(r);
	}
}
