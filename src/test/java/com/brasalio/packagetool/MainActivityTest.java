/*
 * Drives MainActivity under Robolectric against two packages installed before each test, plus the
 * app itself, which the package manager also lists. Most tests grant the storage permission and
 * wait for the list through startWithPermission. They then check the title, the rows, the menu
 * actions, the CSV export and the share intents. The static helpers install, finishBackgroundWork
 * and startWithPermission are also used by InnoLoggerTest, Launcher and PKGDetailActivityTest, so
 * changing them changes those tests too.
 */
package com.brasalio.packagetool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context context;

    @Before
    public void installPackages() throws Exception {
        // Robolectric gives each test a new application, so the packages are installed again
        // before every test.
        context = RuntimeEnvironment.getApplication();
        // 1.5 MiB is 1536 KB, which the size label truncates to "1 Mb".
        install("com.example.zeta", "Zeta", "2.0", 1536 * 1024, "android.permission.CAMERA");
        install("com.example.alpha", "Alpha", "1.1", 10);
    }

    /**
     * Writes apkSize zero bytes to a cache file and points both source paths at it, so a size read
     * from the APK path has a known value. Calling it again with the same name overwrites the
     * file.
     */
    static void install(String name, String label, String version, int apkSize, String... permissions) throws Exception {
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[apkSize]);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = version;
        info.firstInstallTime = 1583323200000L; // 2020-03-04 12:00 UTC
        info.lastUpdateTime = 1600603200000L; // 2020-09-20 12:00 UTC
        // No permissions become null, as Android reports for a package that requests none. The
        // detail screen's PERMISSIONS section relies on this.
        info.requestedPermissions = permissions.length > 0 ? permissions : null;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        // Registering the info through the shadow makes the activity's package queries return it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Waits for the app's AsyncTasks, which run one at a time, then runs what they posted. */
    static void finishBackgroundWork() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one after another, so this countDown runs only after every
        // task queued before it. The 20-second limit turns a stuck task into a failed assertion
        // instead of a hung run.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Results that finished tasks posted to the main thread run only when the paused main
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity startWithPermission() throws InterruptedException {
        // With the permission granted the activity goes straight to collecting the list. Without
        // it, it starts PermissionsActivity, as the last test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishBackgroundWork();
        return activity;
    }

    @Test
    public void listShowsPackagesSortedByTitle() throws Exception {
        MainActivity activity = startWithPermission();

        // Three packages: the two installed here and the app under test.
        assertEquals("3 Packages", activity.getSupportActionBar().getTitle().toString());
        ListView list = activity.findViewById(android.R.id.list);
        // Rows are sorted by title, not by install order, since Zeta was installed before Alpha.
        String[][] expected = {{"Alpha", "1.1"}, {"Package Tool", "1.0"}, {"Zeta", "2.0"}};
        assertEquals(expected.length, list.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.listItemPKGTitle)).getText().toString());
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.listItemPKGVersion)).getText().toString());
            // Every row has an icon, even for packages that were given none.
            assertNotNull(((ImageView) row.findViewById(R.id.listItemPKGIcon)).getDrawable());
        }
    }

    @Test
    public void aboutShowsTheAboutDialog() throws Exception {
        MainActivity activity = startWithPermission();

        shadowOf(activity).clickMenuItem(R.id.action_about);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.about_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.about_text), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void exportWritesTheListOnOpenAndFromTheMenu() throws Exception {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM operator name is part of the export's file name.
        shadowOf(telephony).setSimOperatorName("Carrier");
        MainActivity activity = startWithPermission();

        // Expected name: brand, model, OS release, SDK level, carrier, then today's date as
        // yyyy-MM-dd in the default locale.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String name = Build.BRAND + "_" + Build.MODEL + "_OS" + Build.VERSION.RELEASE + "_SDK" + Build.VERSION.SDK_INT
                + "_Carrier_" + day + ".csv";
        // The export already ran while the activity opened. Deleting its file makes the menu
        // export below prove that it writes the file again.
        File file = activity.fileSave;
        assertEquals(name, file.getName());
        assertEquals(android.os.Environment.getExternalStorageDirectory(), file.getParentFile());
        assertTrue(file.delete());

        shadowOf(activity).clickMenuItem(R.id.action_export2);

        assertEquals(activity.getString(R.string.exporting_message), ShadowToast.getTextOfLatestToast());
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals("Created by: INNOPROD Package Tool", lines.get(0));
        // The second CSV line is not checked, and the third is the column header.
        assertTrue(lines.get(2).startsWith("Application_Title, Package_Name, Version_Number, Category, "));
        // Three lines come before the rows, then one row per package, the app itself included.
        assertEquals(3 + 3, lines.size());
        ApplicationInfo zeta = context.getPackageManager().getApplicationInfo("com.example.zeta", 0);
        // Zeta's row holds an empty category, its source path, 1 Mb, target and min SDK from its
        // ApplicationInfo, then the install and update times as MM/dd/yyyy.
        assertTrue(lines.contains("Zeta, com.example.zeta, 2.0, , " + zeta.publicSourceDir + ", 1 Mb, "
                + zeta.targetSdkVersion + ", " + zeta.minSdkVersion + ", 03/04/2020, 09/20/2020"));
    }

    @Test
    public void eachShareItemSharesTheFreshExport() throws Exception {
        MainActivity activity = startWithPermission();

        // Each pass deletes the export first, so a share item must write a new file before sharing
        // it.
        for (int item : new int[]{R.id.action_share, R.id.action_share2}) {
            assertTrue(activity.fileSave.delete());
            shadowOf(activity).clickMenuItem(item);

            // Sharing starts a chooser that wraps an ACTION_SEND intent carrying the file as a
            // content URI under the app's provider authority.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("com.brasalio.packagetool.myprovider", uri.getAuthority());
            // Reading the URI through the ContentResolver must give exactly the bytes of the file
            // on disk.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                assertEquals(Files.readString(activity.fileSave.toPath()), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }

        // An export that can't be written is reported, not shared.
        assertTrue(activity.fileSave.delete() && activity.fileSave.mkdir());
        // A directory at the export path is what makes the write fail here.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("failed: "));
    }

    @Test
    public void closingBeforeTheListIsCollectedDoesNotCrash() {
        // Background tasks wait in a paused executor, so the activity is destroyed before its list
        // task has run.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Robolectric.buildActivity(MainActivity.class).setup().destroy();

        // Running the task and its posted result after destroy must not throw; that is the test's
        // only check.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startWithoutPermissionAsksForItAndClosesOnTheAnswer() {
        // No permission is granted here, so the activity asks for it by starting
        // PermissionsActivity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), started.getComponent().getClassName());

        // Building from the started intent runs what Android would launch, and PermissionsActivity
        // asks at once under request code 1.
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, started).setup().get();
        assertEquals(1, shadowOf(permissions).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // A denial still finishes the activity, since it ignores the answer.
        permissions.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(permissions.isFinishing());
    }
}
