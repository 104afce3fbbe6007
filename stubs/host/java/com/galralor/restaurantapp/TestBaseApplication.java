/*
 * Stand-in for the part of the device that Robolectric leaves out: before the application's onCreate,
 * Android starts the content providers that the manifest declares (Firebase's and androidx.startup's), and
 * the system's sticky battery broadcast is always there.
 * Robolectric takes this class in place of BaseApplication for the app's tests and its start.
 */
package com.galralor.restaurantapp;

import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.BatteryManager;

public class TestBaseApplication extends BaseApplication {
    @Override
    public void onCreate() {
        // Fixed reading of 80 of 100 on AC power, where a device reports live values.
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo info : providers) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
                provider.attachInfo(this, info);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
