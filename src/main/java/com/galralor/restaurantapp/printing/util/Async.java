/*
 * Sleeps the current thread, logging instead of rethrowing when the sleep is interrupted.
 */
package com.galralor.restaurantapp.printing.util;

import android.util.Log;

public class Async {
	
	public static void sleepWithoutException(Integer ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Log.i("PRINTING", "ASYNC_UTIL: Thread sleep interrupted: " + e.getMessage());
		}
	}
}
