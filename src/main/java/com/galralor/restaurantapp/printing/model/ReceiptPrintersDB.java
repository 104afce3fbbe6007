/*
 * Holds the deserialized endpoint response and flattens it into print jobs, one Job per history id
 * of each printer entry, all sharing a single Receipt built from the preview and upload URLs.
 */
package com.galralor.restaurantapp.printing.model;

import com.galralor.restaurantapp.printing.Job;
import com.galralor.restaurantapp.printing.Printer;
import com.galralor.restaurantapp.printing.Receipt;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

// wrapper for the JSON returned by the endpoint
public class ReceiptPrintersDB {
	@SerializedName("printers")
	private ArrayList<PrinterJobDB> printerJobList = new ArrayList<>();

	@SerializedName("preview_url")
	private String receiptUrl = "";

	@SerializedName("upload_url")
	private String uploadUrl = "";

	// internal function - translates from deserialized structure to
	// our internal job list structure
	private Receipt mReceipt = null;
	private ArrayList<Job> mJobList = null;
	/**
	 * Built lazily on the first call and cached, so later calls return the same Job objects. For
	 * example, a printer with two history ids yields two jobs sharing one Printer, and an empty
	 * printers list yields an empty list.
	 */
	public ArrayList<Job> getJobList() {
		if (mReceipt == null) {
			mReceipt = new Receipt(receiptUrl, uploadUrl);
		}

		if(mJobList == null) {
			mJobList = new ArrayList<>();
			for (PrinterJobDB printerJob : printerJobList) {
				Printer printer = new Printer(printerJob);
				for (Integer historyId : printerJob.historyIds) {
					mJobList.add(new Job(mReceipt, printer, historyId));
				}
			}
		}

		return mJobList;
	}
}
