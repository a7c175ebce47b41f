/*
 * Builds a detail screen for one installed package. It fills labelled text views from string
 * extras on the hosting activity's intent. It then queries PackageManager for that package's
 * application info, requested permissions, icon, version and install times, adds device build and
 * telephony values, and shows the whole report in one text view. A banner ad is loaded on the same
 * screen. The package name extra is kept in thisPackage so the options menu can open the system
 * app-details settings screen for it, which relies on onCreateView having run first.
 */
package com.brasalio.packagetool;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

public class PKGViewFragment extends Fragment {

    /**
     * Starts empty and is set in onCreateView from the PkgName extra; onOptionsItemSelected turns
     * it into a package: URI, so a selection made before that would carry an empty package name.
     */
    public String thisPackage="";
    private AdView mAdView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this the fragment would not receive onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true);

        // Layout for this Fragment
        final View rootView = inflater.inflate(
                R.layout.fragment_pkgview, container, false);

        // TITLE
        final TextView PkgTitle = rootView
                .findViewById(R.id.viewPackageTitle);

        // DETAILS
        final TextView PkgDetails = rootView.findViewById(R.id.viewPackageDetails);

        // ICON
        final ImageView PkgIcon = rootView
                .findViewById(R.id.viewPackageIcon);

        final TextView tVersion = rootView.findViewById(R.id.pkg_version);
        final TextView tVersionTop = rootView.findViewById(R.id.pkg_version_top);

        final TextView tPkgName = rootView.findViewById(R.id.pkg_pkgName);
        final TextView tCategory = rootView.findViewById(R.id.pkg_category);

        final TextView tPubSource = rootView.findViewById(R.id.pkg_publicSourceDir);
        final TextView tSize = rootView.findViewById(R.id.pkg_size);
        final TextView tTargetSDK = rootView.findViewById(R.id.pkg_targetSDK);
        final TextView tMinSDK = rootView.findViewById(R.id.pkg_minSDK);
        final TextView tDateInstalled = rootView.findViewById(R.id.pkg_firstInstalled);
        final TextView tLastUpdated = rootView.findViewById(R.id.pkg_lastUpdate);


        // Every value on this screen comes from this intent's extras, keyed by
        // "com.brasalio.packagetool." strings, so the activity must be started with an extras
        // bundle; getExtras() returning null would throw on the next line.
        Intent voIntent = getActivity().getIntent();
        // TITLE
        PkgTitle.setText(voIntent.getExtras().getString(
                "com.brasalio.packagetool.Title"));


        // Each label is a string resource, a space, then the extra's value, e.g. the version label
        // followed by " 2.1"; string concatenation turns a missing extra into the text "null".
        String sVersion = getString(R.string.pkg_version)+" " +voIntent.getExtras().getString(
                "com.brasalio.packagetool.Version");
        String sPkgName = getString(R.string.pkg_pkg_name)+" "+voIntent.getExtras().getString(
                "com.brasalio.packagetool.PkgName");
        thisPackage = voIntent.getExtras().getString(
                "com.brasalio.packagetool.PkgName");
        String sCategory = getString(R.string.pkg_category)+" "+voIntent.getExtras().getString(
                "com.brasalio.packagetool.Category");
        String sPublicSource = getString(R.string.pkg_publicSourceDir)+" "+voIntent.getExtras().getString(
                "com.brasalio.packagetool.PublicDir");
        String sSize = getString(R.string.pkg_size)+ " "+voIntent.getExtras().getString(
                "com.brasalio.packagetool.Size");
        String sTargetSDK = getString(R.string.pkg_targetSDK) +" " +voIntent.getExtras().getString(
                "com.brasalio.packagetool.TargetSDK");
        String sMinSDK = getString(R.string.pkg_minSDK)+" "+voIntent.getExtras().getString(
                "com.brasalio.packagetool.MinSDK");
        String sDateInstalled = getString(R.string.pkg_firstInstalled)+" "+voIntent.getExtras().getString(
                "com.brasalio.packagetool.DateInstalled");
        String sLastUpdated = getString(R.string.pkg_lastUpdate)+" "+voIntent.getExtras().getString(
                "com.brasalio.packagetool.LastUpdated");


        tVersion.setText(sVersion);
        // The top version view shows the raw extra without the label prefix.
        tVersionTop.setText(voIntent.getExtras().getString(
                "com.brasalio.packagetool.Version"));
        tPkgName.setText(sPkgName);
        tCategory.setText(sCategory);
        tPubSource.setText(sPublicSource);
        tSize.setText(sSize);
        tTargetSDK.setText(sTargetSDK);
        tMinSDK.setText(sMinSDK);
        tDateInstalled.setText(sDateInstalled);
        tLastUpdated.setText(sLastUpdated);

        // The completion listener does nothing, and the ad request below is made right away
        // without waiting for initialization to finish.
        MobileAds.initialize(getContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        mAdView = rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        // These live lookups give raw fields for the report text, while the extras above came in
        // already formatted.
        PackageManager pmNew = getActivity().getPackageManager();
        ApplicationInfo appInfoNew;


        StringBuilder sb = new StringBuilder();

            sb.append("---------------\n");
            sb.append("APP DETAILS\n");
            sb.append("---------------\n");

        // The permissions header is always shown, even when no permissions could be read
        StringBuilder sbPermissions = new StringBuilder();
            sbPermissions.append("---------------\n");
            sbPermissions.append("PERMISSIONS\n");
            sbPermissions.append("---------------\n");
        // If the package cannot be found, every application line, the permission lines and the
        // icon are skipped; the two section headers are still emitted.
        try {
            appInfoNew = pmNew.getApplicationInfo(voIntent.getExtras().getString(
                    "com.brasalio.packagetool.PkgName"), 0);
            sb.append("name: ").append(appInfoNew.loadLabel(pmNew)).append("\n");


            sb.append("package name: ").append(appInfoNew.name).append("\n");

            sb.append("className: ").append(appInfoNew.className).append("\n");

                sb.append("dataDir: ").append(appInfoNew.dataDir).append("\n");

                sb.append("packageName: ").append(appInfoNew.packageName).append("\n");

                sb.append("storageUuid: ").append(appInfoNew.storageUuid).append("\n");

                sb.append("uid: ").append(appInfoNew.uid).append("\n");

                sb.append("processName: ").append(appInfoNew.processName).append("\n");

                sb.append("nativeLibraryDir: ").append(appInfoNew.nativeLibraryDir).append("\n");

                sb.append("manageSpaceActivityName: ").append(appInfoNew.manageSpaceActivityName).append("\n");


                sb.append("permission: ").append(appInfoNew.permission).append("\n");
                sb.append("publicSourceDir: ").append(appInfoNew.publicSourceDir).append("\n");
                sb.append("sourceDir: ").append(appInfoNew.sourceDir).append("\n");
                sb.append("targetSdkVersion: ").append(appInfoNew.targetSdkVersion).append("\n");
                sb.append("minSdkVersion: ").append(appInfoNew.minSdkVersion).append("\n");
                sb.append("category: ").append(appInfoNew.category).append("\n");
                sb.append("categoryTitle: ").append(ApplicationInfo.getCategoryTitle(getContext(), appInfoNew.category)).append("\n");
                sb.append("enabled: ").append(appInfoNew.enabled).append("\n");
                sb.append("splitNames: ").append(Arrays.toString(appInfoNew.splitNames)).append("\n");

                // isVirtualPreload only exists from API level 27 (O_MR1), so older devices omit
                // this line.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    sb.append("Preload?: ").append(appInfoNew.isVirtualPreload()).append("\n");
                }

                // sourceDir is parsed as a URI and its path taken; for a plain APK file path this
                // is the file itself, whose length getFolderSizeLabel reports.
                sb.append("File Size: ").append(getFolderSizeLabel(new File(Uri.parse(appInfoNew.sourceDir).getPath()))).append("\n");

                // PERMISSIONS
            try {
                // GET_PERMISSIONS is needed to fill requestedPermissions, which is null for a
                // package that requests none, hence the check below; the inner try keeps a failure
                // here from skipping the icon.
                String [] pPermissions = pmNew.getPackageInfo(appInfoNew.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;

                if (pPermissions != null) {
                    for( String s : pPermissions ) {
                        sbPermissions.append("Permission: ").append(s).append("\n");
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
            // ICON
            try {
                // On failure the icon view keeps whatever image the layout gave it.
                PkgIcon.setImageDrawable(pmNew.getApplicationIcon( appInfoNew.packageName ));
            } catch (PackageManager.NameNotFoundException e) {
            }



        } catch (PackageManager.NameNotFoundException e) {
        }
        // This lookup by package name is separate from the one above, so if it fails, only the
        // version and date lines are left out.
        try {
                PackageInfo pInfo = pmNew.getPackageInfo(voIntent.getExtras().getString(
                        "com.brasalio.packagetool.PkgName"), 0);


            sb.append("versionName: ").append(pInfo.versionName).append("\n");
            sb.append("packageName: ").append(pInfo.packageName).append("\n");
            // Install and update times are milliseconds since the epoch, wrapped in a Date and
            // formatted with this pattern.
            sb.append("firstInstallTime: ").append(DateFormat.format("MM/dd/yyy", new Date( pInfo.firstInstallTime ) )).append("\n");
            sb.append("lastUpdateTime: ").append(DateFormat.format("MM/dd/yyy", new Date( pInfo.lastUpdateTime ))).append("\n");

        } catch (PackageManager.NameNotFoundException e) {
        }
        // Permissions are appended only now, so the report order is app details, version and
        // dates, permissions, then device.
        sb.append(sbPermissions);

        // DEVICE DETAILS
        sb.append("---------------\n");
        sb.append("DEVICE\n");
        sb.append("---------------\n");

        sb.append("MODEL: ").append(Build.MODEL).append("\n");
        sb.append("BRAND: ").append(Build.BRAND).append("\n");
        sb.append("DEVICE: ").append(Build.DEVICE).append("\n");
        sb.append("ID: ").append(Build.ID).append("\n");
        sb.append("MANUFACTURER: ").append(Build.MANUFACTURER).append("\n");
        sb.append("BASE_OS: ").append( Build.VERSION.BASE_OS).append("\n");
        sb.append("RELEASE: ").append(Build.VERSION.RELEASE).append("\n");
        sb.append("CODENAME: ").append(Build.VERSION.CODENAME).append("\n");
        sb.append("SDK: ").append(Build.VERSION.SDK_INT).append("\n");
        sb.append("OS Version: ").append(System.getProperty("os.version")).append("\n");
        // The system service is cast to TelephonyManager and used unchecked for the two
        // operator-name lines.
        TelephonyManager telephonyManager = (TelephonyManager)
                getContext().getSystemService(Context.TELEPHONY_SERVICE);


            sb.append("OperatorName: ").append(telephonyManager.getNetworkOperatorName()).append("\n");
            sb.append("SimOperatorName: ").append(telephonyManager.getSimOperatorName()).append("\n");

        // The whole report is built first and set once, so the text view is updated a single time.
        PkgDetails.setText(sb.toString());



        return rootView;
    }

    /**
     * Integer division truncates at each step: 3,500,000 bytes gives 3417 KB, which is at least
     * 1024, so 3417/1024 gives "3 Mb"; 500,000 bytes gives "488 Kb", and anything under 1024 bytes
     * gives "0 Kb".
     */
    private static String getFolderSizeLabel(File f) {
        long size=getFolderSize(f) / 1024;
        if (size>=1024) {
            return (size/1024)+" Mb";
        } else {
            return size+" Kb";
        }
    }
    /**
     * Recurses into directories and sums file lengths; a plain file returns its own length, so an
     * APK path is sized directly.
     */
    private static long getFolderSize(File f) {
        long size = 0;
        if (f.isDirectory()) {
            for (File file : f.listFiles()) {
                size += getFolderSize(file);
            }
        } else {
            size=f.length();
        }
        return size;
    }

    // MENU ITEMS
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Uses the activity's menu inflater rather than the passed one; both inflate details_menu
        // into the same menu.
        getActivity().getMenuInflater().inflate(R.menu.details_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

        @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens the system settings page for thisPackage through a package: URI, e.g.
        // "package:com.example.app"; FLAG_ACTIVITY_NEW_TASK starts it in a new task.
        if (id == R.id.action_app_settings) {

            Toast.makeText(this.getActivity(), "PACKAGE SETTINGS", Toast.LENGTH_LONG).show();

            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", thisPackage, null);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.setData(uri);
            startActivity(intent);
            //APPSETTINGS INTENT
        } else if (id == R.id.action_about) {
            // The about item only shows a toast.
            Toast.makeText(this.getActivity(), "ABOUT", Toast.LENGTH_LONG).show();
        }
        // The base result is returned for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

}
