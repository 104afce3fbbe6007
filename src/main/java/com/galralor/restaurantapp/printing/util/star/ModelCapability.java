package com.galralor.restaurantapp.printing.util.star;

import com.starmicronics.starioextension.StarIoExt;

/**
 * Star printer models known by the start of their upper-case name (as "TSP143IIIW" from discovery
 * or "TSP143" from the server), with the emulation to build commands in and what they can print.
 * The model code is the index in the table; the first matching prefix wins.
 */
public class ModelCapability {

	/**
	 * Order matters. "TSP143IVUE" also starts with "TSP1", so the IV prefixes must come before it.
	 */
	private static final String[] PREFIXES = {"TSP100IV", "TSP143IV", "TSP1", "TSP6", "TSP7", "TSP8", "FVP10", "SP7"};

	private static final StarIoExt.Emulation[] EMULATIONS = {
		StarIoExt.Emulation.StarPRNT,      // TSP100IV
		StarIoExt.Emulation.StarPRNT,      // TSP143IV
		StarIoExt.Emulation.StarGraphic,   // TSP100 / TSP143 up to III: raster only
		StarIoExt.Emulation.StarLine,      // TSP650 / TSP654
		StarIoExt.Emulation.StarLine,      // TSP700 / TSP743
		StarIoExt.Emulation.StarLine,      // TSP800 / TSP847
		StarIoExt.Emulation.StarLine,      // FVP10
		StarIoExt.Emulation.StarDotImpact  // SP700 / SP742: text only
	};

	/**
	 * The four tables share one index, so a model added to PREFIXES needs an entry at the same
	 * position in EMULATIONS, TEXT and RASTER.
	 */
	private static final boolean[] TEXT = {true, true, false, true, true, true, true, true};

	private static final boolean[] RASTER = {true, true, true, true, true, true, true, false};

	/**
	 * Returns the model code for the upper-case model name, or -1 when no prefix matches.
	 */
	public static int getModel(String modelName) {
		for (int model = 0; model < PREFIXES.length; model++) {
			// modelName must be non-null and already upper case. "tsp143" matches nothing and
			// gives -1.
			if (modelName.startsWith(PREFIXES[model])) {
				return model;
			}
		}
		return -1;
	}

	public static StarIoExt.Emulation getEmulation(int model) {
		// -1, or any code past the table, throws ArrayIndexOutOfBoundsException here and in the
		// two getters below. Check getModel's result first.
		return EMULATIONS[model];
	}

	public static boolean canPrintText(int model) {
		return TEXT[model];
	}

	public static boolean canPrintRaster(int model) {
		return RASTER[model];
	}
}
