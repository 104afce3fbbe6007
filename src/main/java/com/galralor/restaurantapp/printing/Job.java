/*
 * Pairs a receipt with the printer that prints it and a history id.
 */
package com.galralor.restaurantapp.printing;

public class Job {
    public Receipt receipt;
    public Printer printer;
    public Integer historyId;

    public Job(Receipt receipt, Printer printer, Integer historyId) {
        this.receipt = receipt;
        this.printer = printer;
        this.historyId = historyId;
    }

    /**
     * Used when Manager logs the job list: history id followed by the printer's full name.
     */
    @Override
    public String toString() {
        return historyId + " " + printer.getFullName();
    }
}
