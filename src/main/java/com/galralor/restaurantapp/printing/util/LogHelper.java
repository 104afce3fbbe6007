package com.galralor.restaurantapp.printing.util;

import com.galralor.restaurantapp.LogMng;
import com.galralor.restaurantapp.printing.Job;
import com.galralor.restaurantapp.printing.Manager;

import java.util.ArrayList;
import java.util.HashMap;

public class LogHelper {

	public static void i(Job job, String text) {
		// Requires job, its printer and connectivity to be non-null, since the prefix reads them.
		text = getPrefix(job) + " " + text;

		LogMng.addNewLog(
				View.getActivityContext(),
				text
		);
	}

	/**
	 * The "message" entry, when present, is a list of strings; each is followed by a comma,
	 * including the last.
	 */
	public static void e(Job job, HashMap<String, Object> errorMessage) {
		String text = "";

		// convert the list to string; exceptions other than PrintException carry no list
		Object messages = errorMessage.get("message");
		for (String msg: messages == null ? new ArrayList<String>() : (ArrayList<String>) messages){
			text += msg + ",";
		}

		text = getPrefix(job) + "ERROR: " + text;

		LogMng.addNewLog(
				View.getActivityContext(),
				text
		);
	}

	private static String getPrefix(Job job) {
		// Example output: "PRINTING:42:<name>:BLUETOOTH:<address>:wifi <ssid>:".
		String text = "PRINTING:";
		// history id of the job
		text += job.historyId + ":";

		// printer name, connectivity, address and current wifi network
		text += job.printer.getFullName() + ":";
		text += job.printer.connectivity.toString() + ":";
		text += job.printer.address + ":";
		text += "wifi " + Manager.getWifiName() + ":";

		return text;
	}
}
