/*
 * Prints one Job through the SDK's PrinterManager. print sets timeouts and character settings and
 * connects according to the printer's connectivity. It then sends either the receipt bitmap as PNG
 * slices written to external storage or the receipt text, cuts the paper unless the model is one
 * of two excluded numbers, waits two seconds and disconnects. If sending fails, the connection is
 * closed before the exception is rethrown.
 */
package com.galralor.restaurantapp.printing.adapter;

import android.graphics.Bitmap;
import android.os.Environment;

import com.galralor.restaurantapp.printing.Job;
import com.galralor.restaurantapp.printing.Printer;
import com.galralor.restaurantapp.printing.util.Async;
import com.galralor.restaurantapp.printing.util.View;
import com.brilavik.sdk.thermalprinter.PrinterManager;
import com.brilavik.sdk.thermalprinter.printerenum.CuttingMethod;

import java.io.File;
import java.io.FileOutputStream;

public class SeikoPrint {
    /**
     * Tallest slice, in pixel rows, sent as one file. For example, a 3200-row bitmap goes out as
     * slices 0, 1 and 2 with 1500, 1500 and 200 rows.
     */
    private static final int SEIKO_BMP_MAX_HEIGHT = 1500;

    public void print(Job job) throws Exception {
        PrinterManager manager = new PrinterManager();
        manager.setSendTimeout(20000);
        manager.setReceiveTimeout(20000);
        manager.setInternationalCharacter(0);
        manager.setCodePage(1);

        // Computed before connecting because every connect variant takes the model number.
        int modelNumber = getModelNumber(job.printer);

        switch (job.printer.connectivity) {
            case TCP:
                manager.connect(modelNumber, job.printer.address);
                break;
            case BLUETOOTH:
                manager.connect(modelNumber, job.printer.address, false);
                break;
            case USB:
                manager.connect(modelNumber, View.getActivityContext());
                break;
            default:
                throw new Exception("Connectivity type not supported: " + job.printer.connectivity.toString());
        }

        try {
            if (job.receipt.bitmap != null) {
                int slice = 0;
                // send the bitmap in slices of at most SEIKO_BMP_MAX_HEIGHT rows
                while (slice * SEIKO_BMP_MAX_HEIGHT < job.receipt.bitmap.getHeight()) {
                    // Each slice overwrites the same file and is sent before the next slice is
                    // written.
                    manager.sendDataFile(getBitmapFilePath(slice, job.receipt.bitmap));
                    slice++;
                }
            } else {
                manager.sendText(job.receipt.text);
            }
            // These are the numbers getModelNumber gives for dpu-s245 and dpu-s445 names. Unknown
            // names also get 284, so they skip the cut as well.
            if (modelNumber != 284
                    && modelNumber != 281) {
                manager.cutPaper(CuttingMethod.CUT_PARTIAL);
            }
        } catch (Exception e) {
            // The port is released before the failure goes on to the caller.
            try {
                manager.disconnect();
            } catch (Exception ignored) {
            }
            throw e;
        }

        // The fixed 2000 ms pause runs only on success, before the final disconnect.
        Async.sleepWithoutException(2000);
        manager.disconnect();
    }

    /**
     * Matches lowercase substrings, and the first match wins. Names matching none keep the default
     * 284, the same as dpu-s245.
     */
    private int getModelNumber(Printer printer) {
        String modelName = printer.name;
        int modelNumber = 284;
        if (modelName.toLowerCase().contains("dpu-s245")) {
            modelNumber = 284;
        } else if (modelName.toLowerCase().contains("dpu-s445")) {
            modelNumber = 281;
        } else if (modelName.toLowerCase().contains("rp-d")) {
            modelNumber = 295;
        } else if (modelName.toLowerCase().contains("rp-e")) {
            modelNumber = 291;
        }
        return modelNumber;
    }

    /**
     * Crops rows y to y+height and writes them as PNG to printing/seikoReceipt.png under external
     * storage, then returns the absolute path. For example, index 2 of a 3200-row image gives y
     * 3000 and height min(1500, 200) = 200.
     */
    private String getBitmapFilePath(int index, Bitmap bitmap) throws Exception {
        int fullHeight = bitmap.getHeight();
        int y = index * SEIKO_BMP_MAX_HEIGHT;
        int height = Math.min(SEIKO_BMP_MAX_HEIGHT, fullHeight - y);
        bitmap = Bitmap.createBitmap(bitmap, 0, y, bitmap.getWidth(), height);

        String dirName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/printing/";
        File file = new File(dirName);
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(file, "seikoReceipt.png");
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            // A false result from compress becomes an exception. try-with-resources closes the
            // stream in either case.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
                throw new Exception("Seiko generate bitmap on disk failed.");
            }
        }
        return file.getAbsolutePath();
    }
}
