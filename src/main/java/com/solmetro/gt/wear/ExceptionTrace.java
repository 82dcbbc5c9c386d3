/*
 * Takes an exception and reads its stack trace, returning nothing.
 */
package com.solmetro.gt.wear;

public final class ExceptionTrace {

	public static void traceException(Exception e) {
		e.getStackTrace();
	}
}
