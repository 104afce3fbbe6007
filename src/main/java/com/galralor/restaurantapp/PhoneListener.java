/*
 * Turns cell signal reports into a single percentage and stores it with
 * Utils.saveCellSignalStrength, or -1 when no SignalStrength is given. GSM readings in ASU 0 to 31
 * are scaled to 0 to 100, and the unknown code 99 is stored as 0. Non-GSM readings pass the CDMA
 * dBm value to WifiManager.calculateSignalLevel with 100 levels, which returns 0 to 99.
 */
package com.galralor.restaurantapp;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.galralor.restaurantapp.utils.Utils;

public class PhoneListener extends PhoneStateListener
{
    static final int UNKNOW_CODE = 99;
    static final int MAX_SIGNAL_ASU_VALUE = 31;

    private Context mContext = null;

    public PhoneListener(Context context) {
        super();
        // Keeps the application context, so no Activity is referenced by the listener.
        mContext = context.getApplicationContext();
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);

        // propagate the signal strength to the whole app
        int signalStrengthMapped = -1;
        if (signalStrength != null) {
            if (signalStrength.isGsm()) {
                int gsmSignalStrength = UNKNOW_CODE;
                // 99 means the GSM signal strength is unknown
                if (signalStrength.getGsmSignalStrength() != UNKNOW_CODE) {
                    gsmSignalStrength = signalStrength.getGsmSignalStrength();
                    signalStrengthMapped = calculateSignalStrengthInPercent(gsmSignalStrength);
                } else
                    signalStrengthMapped = 0;

            } else {
                signalStrengthMapped = WifiManager.calculateSignalLevel(signalStrength.getCdmaDbm(), 100);
            }
            Utils.saveCellSignalStrength(mContext, signalStrengthMapped);
        }
        else
            Utils.saveCellSignalStrength(mContext, -1);
    }

    /**
     * Truncating cast. Example: ASU 15 gives 15 / 31 * 100 = 48.39, stored as 48, while ASU 31
     * gives 100.
     */
    private int calculateSignalStrengthInPercent(int signalStrength)
    {
        // between min (0) and max (31)
        return (int)(((float)signalStrength / (float)MAX_SIGNAL_ASU_VALUE) * 100);
    }
}
