/*
 * Writes an info-level line with the given tag to Android's log.
 */
package com.jalvalio.jalvalio_ads2;

import android.util.Log;

public class Debug {
	public static void i(String tag, String message) {
		Log.i(tag, message);
	}
}
