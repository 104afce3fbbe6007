/*
 * Checks the launcher path: the launch intent targets LoginActivity, logging in reaches
 * MainActivity whose drawer opens, and a second LoginActivity started from the same launcher
 * intent goes straight to MainActivity because the first login stored its token.
 */
package com.galralor.restaurantapp;

import android.content.Intent;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {
    @Test
    public void launcherLogsInThenGoesStraightOnWithStoredToken() {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());

        MainActivity main = logInToMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so isDrawerOpen is already true on the
        // next line.
        drawer.openDrawer(main.findViewById(R.id.left_drawer), false);
        assertTrue(drawer.isDrawerOpen(main.findViewById(R.id.left_drawer)));

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
