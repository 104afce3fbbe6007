// Stand-in for the thermal-printer SDK's CuttingMethod enum (not served): how PrinterManager.cutPaper cuts.
package com.brilavik.sdk.thermalprinter.printerenum;

public enum CuttingMethod {
    CUT_PARTIAL
}
