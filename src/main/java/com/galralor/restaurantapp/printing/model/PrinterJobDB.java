package com.galralor.restaurantapp.printing.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

// one printer entry of the server's message, together with
// the history ids of the jobs it has to print

// dedicated model is used for deserialization of server's message
public class PrinterJobDB {
	/**
	 * Field defaults apply when the server omits a key.
	 */
	@SerializedName("name")
	public String name = "";
	@SerializedName("address")
	public String address = "";
	@SerializedName("connected_by")
	public String connectedBy = "";
	@SerializedName("network")
	public String network = "";
	/**
	 * Defaults to one copy if the server omits the field.
	 */
	@SerializedName("copies")
	public Integer numberOfCopies = 1;
	@SerializedName("printing_history_ids")
	public ArrayList<Integer> historyIds = new ArrayList<>();
}
