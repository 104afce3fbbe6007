/*
 * Holder for a receipt's two URLs plus its content, as text and a bitmap, both set after
 * construction.
 */
package com.galralor.restaurantapp.printing;

import android.graphics.Bitmap;

public class Receipt {
    public String receiptUrl;
    public String uploadUrl;

    public String text;
    public Bitmap bitmap;

    public Receipt(String receiptUrl, String uploadUrl) {
        this.receiptUrl = receiptUrl;
        this.uploadUrl = uploadUrl;
    }
}
