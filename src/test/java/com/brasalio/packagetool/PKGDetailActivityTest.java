/*
 * Opens the detail screen the way a user does, by tapping a row on the main list. It checks what
 * the screen shows for a package with permissions and for one without, and what its two menu items
 * do. tap installs its own packages and replays the started intent into a new PKGDetailActivity,
 * so these tests also prove that the main list passes the tapped package along.
 */
package com.brasalio.packagetool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PKGDetailActivityTest {

    /** Taps the row with the given title on the main list and opens the detail screen it starts. */
    private static PKGDetailActivity tap(String title) throws Exception {
        // A 2048-byte APK is what gives the "Size: 2 Kb" asserted below.
        MainActivityTest.install("com.example.zeta", "Zeta", "2.0", 2048, "android.permission.CAMERA");
        MainActivityTest.install("com.example.alpha", "Alpha", "1.1", 10);
        // A plain colour drawable gives Zeta a known icon for the detail screen to show.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setApplicationIcon("com.example.zeta", new ColorDrawable(Color.BLUE));
        MainActivity main = MainActivityTest.startWithPermission();
        ListView list = main.findViewById(android.R.id.list);
        // Titles are unique here, so only one row is clicked, and getNextStartedActivity returns
        // the intent it started.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((PKG) list.getAdapter().getItem(i)).getTitle().equals(title)) {
                // The position is passed as the row id too.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PKGDetailActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PKGDetailActivity.class, started).setup().get();
    }

    private static String text(PKGDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tapOnTheListShowsThatPackage() throws Exception {
        PKGDetailActivity activity = tap("Zeta");

        assertEquals("Zeta", text(activity, R.id.viewPackageTitle));
        assertEquals("2.0", text(activity, R.id.pkg_version_top));
        assertEquals("Version: 2.0", text(activity, R.id.pkg_version));
        assertEquals("Package name: com.example.zeta", text(activity, R.id.pkg_pkgName));
        assertEquals("Size: 2 Kb", text(activity, R.id.pkg_size));
        // 03/04/2020 is the firstInstallTime set by install, shown as MM/dd/yyyy.
        assertEquals("First installed: 03/04/2020", text(activity, R.id.pkg_firstInstalled));
        assertNotNull(((ImageView) activity.findViewById(R.id.viewPackageIcon)).getDrawable());
        String details = text(activity, R.id.viewPackageDetails);
        // Only the start of the details text and the part up to the DEVICE header are checked, so
        // the device lines may vary.
        assertTrue(details, details.startsWith("---------------\nAPP DETAILS\n---------------\nname: Zeta\n"));
        assertTrue(details, details.contains("versionName: 2.0\npackageName: com.example.zeta\nfirstInstallTime: 03/04/2020\n"
                + "lastUpdateTime: 09/20/2020\n---------------\nPERMISSIONS\n---------------\n"
                + "Permission: android.permission.CAMERA\n---------------\nDEVICE\n"));
    }

    @Test
    public void packageWithoutPermissionsShowsTheHeaderAlone() throws Exception {
        String details = text(tap("Alpha"), R.id.viewPackageDetails);

        assertTrue(details, details.contains("versionName: 1.1\npackageName: com.example.alpha\n"));
        // With null requestedPermissions, the PERMISSIONS header is followed directly by the
        // DEVICE section's divider.
        assertTrue(details, details.contains("---------------\nPERMISSIONS\n---------------\n---------------\nDEVICE\n"));
    }

    @Test
    public void menuOpensAppSettingsAndAbout() throws Exception {
        PKGDetailActivity activity = tap("Zeta");

        shadowOf(activity).clickMenuItem(R.id.action_app_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent names the package as a package: URI.
        assertEquals("package:com.example.zeta", settings.getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_about);
        // About on this screen shows an ABOUT toast, not the dialog the main screen opens.
        assertEquals("ABOUT", ShadowToast.getTextOfLatestToast());
    }
}
