package com.jaldezo.medcert.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHelper {

	/**
	 * The exception's message, or its class name when it has none.
	 */
	public static String message(Exception e) {
		String message = e.getMessage();
		return StringUtils.isNotBlank(message) ? message : e.getClass().getName();
	}

	public static String stackTraceToString(Exception e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
