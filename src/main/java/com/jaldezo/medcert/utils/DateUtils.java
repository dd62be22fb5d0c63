/*
 * Static helpers that format the current time or a given Date with Android's DateFormat patterns,
 * and convert between the dd-MM-yyyy input form and yyyy-MM-dd or Date by splitting on "-".
 */
package com.jaldezo.medcert.utils;

import android.text.format.DateFormat;

import java.util.Date;

public class DateUtils
{
	public static final String	DATE_SEPARATOR	= "-";
	/**
	 * Evaluates to "dd-MM-yyyy", the form that reverseDate and getDateFromInputField expect.
	 */
	public static final String	DATE_FORMAT		= "dd" + DATE_SEPARATOR
														+ "MM" + DATE_SEPARATOR + "yyyy";

	public static CharSequence getTimeStamp()
	{
		CharSequence s = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()
				.getTime());
		return s;
	}

	public static String getDate()
	{
		CharSequence s = DateFormat.format("yyyy-MM-dd", new Date().getTime());
		return s.toString();
	}

	public static CharSequence getTimeStampWithoutSpaces()
	{
		CharSequence s = DateFormat.format("yyyy-MM-dd_kk.mm.ss", new Date()
				.getTime());
		return s;
	}

	public static String formatAsTimeStamp(Date d)
	{
		CharSequence s = DateFormat
				.format("yyyy-MM-dd kk:mm:ss", d.getTime());
		return s.toString();
	}
	
	public static String formatAsDate(Date d) 
	{
		String date = null;
		if(d != null) {
			CharSequence s = DateFormat
					.format("yyyy-MM-dd", d.getTime());
			date = s.toString();
		}
		return date;
	}
	
	/**
	 * Unboxing a null millis throws NullPointerException.
	 */
	public static String formatDate(Long millis) 
	{
		Date d = new Date(millis);
		return formatAsTimeStamp(d);
	}

	/* Receive dd-MM-yyyy and invert year and days */
	public static String reverseDate(String date)
	{
		String ret = null;

		if (StringUtils.isNotBlank(date))
		{
			String[] dateParts = date.split(DATE_SEPARATOR);
			// Any input without exactly three parts returns null; "a-b-c" becomes "c-b-a".
			if (dateParts.length == 3)
			{
				ret = dateParts[2] + DATE_SEPARATOR
						+ dateParts[1] + DATE_SEPARATOR + dateParts[0];
			}
		}
		return ret;
	}

	public static String getMonthYear()
	{
		CharSequence s = DateFormat.format("MMM-yyyy", new Date().getTime());
		return s.toString();
	}
	
	public static Date getDateFromInputField(String date) 
    {
    	Date d = null;
    	
    	if(StringUtils.isNotBlank(date)) 
    	{
    		String[] dateParts = date.split(DateUtils.DATE_SEPARATOR);
    		if(dateParts.length == 3)
    		{
    			// Starts from the current instant, so the result keeps today's time of day.
    			d = new Date();
    			// Avoid day-of-month overflow while year and month are changed
    			d.setDate(1);
    			// Date.setYear takes years since 1900, and setMonth is zero-based; parts d, m, y
    			// give setYear(y-1900) and setMonth(m-1). A non-numeric part throws
    			// NumberFormatException.
    			d.setYear(Integer.parseInt(dateParts[2])-1900);
    			d.setMonth(Integer.parseInt(dateParts[1])-1);
    			d.setDate(Integer.parseInt(dateParts[0]));
    		}
    	}
    	
    	
    	return d;
    }
	
}
