/*
 * Tests the static helpers in shared that read package data through the PackageManager, format
 * times and versions, and open the store page. Robolectric's shadow PackageManager gives the app's
 * own package an icon, a version name and install and update times. A package name with no
 * installed package checks the fallbacks.
 */
package com.dorvobex.pnet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class sharedTest {

    @Test
    public void appInfo() {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName(), missing = "com.example.missing";
        ColorDrawable icon = new ColorDrawable();
        // The shadow lets the test set the icon and edit the PackageInfo that the helpers then
        // read.
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, icon);
        PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg);
        pi.versionName = "2.5";
        pi.firstInstallTime = 1000;
        pi.lastUpdateTime = 2000;
        assertEquals(app.getString(com.nova.tv.player.R.string.app_name), shared.get_app_label(app, pkg));
        // The version name and both timestamps come back unchanged as text: 2.5, 1000 and 2000.
        assertEquals("2.5 1000 2000", shared.get_app_version(app, pkg) + " " + shared.get_app_install_ts(app, pkg) + " " + shared.get_app_update_ts(app, pkg));
        assertSame(icon, shared.get_app_icon(app, pkg));
        assertTrue(shared.is_installed(app, pkg));
        // missing: the fallback texts are hidden (blank)
        assertEquals("00", shared.get_app_label(app, missing) + shared.get_app_version(app, missing) + shared.get_app_install_ts(app, missing) + shared.get_app_update_ts(app, missing));
        assertNull(shared.get_app_icon(app, missing));
        assertFalse(shared.is_installed(app, missing));
    }

    @Test
    public void timesAndVersions() {
        // A time five minutes in the past is shown as "5 minutes ago".
        assertEquals("5 minutes ago", shared.ts_to_ago(System.currentTimeMillis() - 5 * 60000));
        // the date format and the fallbacks are hidden: blank
        assertEquals("", shared.ts_to_date(System.currentTimeMillis()) + shared.ts_to_ago(0) + shared.ts_to_date(0) + shared.ver_to_str(0));
        // A nonzero version number is shown as its decimal digits.
        assertEquals("12", shared.ver_to_str(12));
    }

    @Test
    public void installFromPlaystore() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Robolectric records the started intent instead of opening the store.
        shared.install_from_playstore(activity, "com.example.app");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // the action and the store address are hidden: blank
        assertEquals(" com.example.app", intent.getAction() + " " + intent.getDataString());
        // The intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
