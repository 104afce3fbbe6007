/*
 * Maps a printer's name or model string to a manufacturer by substring and prefix checks, falling
 * back to UNKNOWN when nothing matches. The checks run in a fixed order and the first match wins.
 */
package com.galralor.restaurantapp.printing;

public enum Manufacturer {
    EPSON,
    STAR,
    SEIKO,
    UNKNOWN;

    //returns epson for "EPSON PRINTER"
    public static Manufacturer getFromNameString(String name) {
        // Matching here is case-sensitive and runs in order, so a name containing both "EPSON" and
        // "STAR" yields EPSON, while "Epson TM" yields UNKNOWN.
        if (name.contains("EPSON")) {
            return Manufacturer.EPSON;
        } else if (name.contains("STAR")) {
            return Manufacturer.STAR;
        } else if (name.contains("SEIKO")) {
            return Manufacturer.SEIKO;
        }
        return Manufacturer.UNKNOWN;
    }

    //returns epson for "TM-T70"
    public static Manufacturer getFromModelNameString(String modelName) {
        // Lowercasing makes every check below case-insensitive, so "TSP100" and "tsp100" both give
        // STAR.
        modelName = modelName.toLowerCase();

        if (modelName.contains("tm-")) {
            return Manufacturer.EPSON;
        }
        // The Epson check runs first, so a model containing "tm-" is EPSON even if it also starts
        // with "sp".
        if (modelName.startsWith("tsp") ||
                modelName.startsWith("fvp") ||
                modelName.startsWith("tsp") ||
                modelName.startsWith("sp") ||
                modelName.contains("star")) {
            return Manufacturer.STAR;
        }
        if (modelName.startsWith("rp-") || modelName.startsWith("dpu-")) {
            return Manufacturer.SEIKO;
        }
        return Manufacturer.UNKNOWN;
    }
}
