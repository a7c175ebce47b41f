/*
 * Main screen that loads a banner ad and exports a list of all installed apps to a CSV file in
 * external storage, which it can also share. ExportPackageList queries PackageManager for each
 * installed application, builds one comma-separated line per app, and writes the whole text to a
 * file named after the device and date. onCreate runs an export as soon as the screen opens, and
 * each export or share menu action exports again, so fileSave always points at the latest file or
 * is null after a failed write. shareFile hands that file to other apps through a FileProvider
 * URI. The public extra keys and TRIM_SIZE are read from other classes.
 */
package com.brasalio.packagetool;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Intent extra keys, shared with the list fragment that fills them and the detail screen that
     * reads them back.
     */
    public static final String PKG_TITLE_EXTRA = "com.brasalio.packagetool.Title";
    public static final String PKG_PKGNAME_EXTRA = "com.brasalio.packagetool.PkgName";
    public static final String PKG_VERSION_EXTRA = "com.brasalio.packagetool.Version";
    public static final String PKG_CATEGORY_EXTRA = "com.brasalio.packagetool.Category";
    public static final String PKG_PUBLICDIR_EXTRA = "com.brasalio.packagetool.PublicDir";
    public static final String PKG_SIZE_EXTRA = "com.brasalio.packagetool.Size";
    public static final String PKG_TARGETSDK_EXTRA = "com.brasalio.packagetool.TargetSDK";
    public static final String PKG_MINSDK_EXTRA = "com.brasalio.packagetool.MinSDK";
    public static final String PKG_DATEINSTALLED_EXTRA = "com.brasalio.packagetool.DateInstalled";
    public static final String PKG_LASTUPDATED_EXTRA = "com.brasalio.packagetool.LastUpdated";

    /**
     * Row limit read by InnoLogger.TrimLog.
     */
    public static final int TRIM_SIZE = 5000;
    private Context context;

    private final int SPLASH_DISPLAY_LENGTH = 3000;
    private int[] grantResults;
    private int requestCode;
    public int pkgCount;
    private ArrayList<PKG> pkgList;
    private AdView mAdView;
    public File fileSave;
    public String exportFilePath = "";
    public String exportFileName = "";
    EditText searchTextbox;
    PKGAdapter pkgAdapter;
    boolean searchVisible=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Kept so other members can reach the activity as a Context.
        context = this;

        // When storage write permission is missing, the permission screen is started but onCreate
        // carries on, so the export on the next line can fail and leave fileSave null.
        int permissionCheck = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if( permissionCheck != PackageManager.PERMISSION_GRANTED ) {
            Intent i = new Intent(getApplicationContext(), PermissionsActivity.class);
            startActivity(i);
        }
        // Runs on the main thread and walks every installed package, so opening the screen waits
        // for the whole export.
        fileSave = ExportPackageList(); //attempt to export on opening
        searchTextbox = findViewById(R.id.searchTextbox);
        // The completion listener does nothing, and the ad request below is sent without waiting
        // for initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both share entries do the same work; each export or share action rebuilds the file first
        // so that it reflects the current set of installed apps.
        switch (item.getItemId()) {
            case R.id.action_export2:
                fileSave = ExportPackageList();

                Toast.makeText(getApplicationContext(),getString(R.string.exporting_message),Toast.LENGTH_LONG).show();
                return true;
            case R.id.action_share:
                fileSave = ExportPackageList();
                shareFile();
                return true;
            case R.id.action_share2:
                fileSave = ExportPackageList();
                shareFile();
                return true;
            case R.id.action_about:
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle(getString(R.string.about_title));
                ad.setMessage(getString(R.string.about_text));
                ad.setPositiveButton("OK", null);
                ad.show();
                return true;


        }
        // Returning false lets the framework handle any menu item not matched above.
        return false;
    }

    /**
     * Shares the file from the last export as a text/plain attachment through the system chooser.
     */
    private void shareFile() {
        Uri contentUri = null;
        try {
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
            // The authority string must match the FileProvider declared for this app; if fileSave
            // is null or outside the provider's paths, the exception is caught below and shown in
            // a toast.
            contentUri = FileProvider.getUriForFile(this, "com.brasalio.packagetool.myprovider", fileSave);
            i.putExtra(Intent.EXTRA_STREAM, contentUri);
            i.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_body));
            // Grants the receiving app access to the content URI, since it cannot open the file
            // path directly.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivity(Intent.createChooser(i, getString(R.string.action_export)));
        } catch (Throwable t) {
            Toast.makeText(this, "failed: " + t.toString(), Toast.LENGTH_LONG).show();
            Log.e("URI: ",String.valueOf(contentUri));
        }
    }


    /**
     * Handles request code 1 only, treating the first grant result as the storage permission.
     */
    public void onRequestPermissionResult(final int requestCode, final String permissions[], final int[] grantResults) {

        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("permission", "granted");
                } else {
                    // Permission request was denied.
                    Toast.makeText(MainActivity.this, "Permission denied to read your External storage",
                            Toast.LENGTH_SHORT).show();
                    this.onDestroy();
                }

            }
        }
    }
    /**
     * Builds the CSV text for all installed apps, writes it to external storage, records the path
     * and name in exportFilePath and exportFileName, and returns the file or null if writing
     * fails.
     */
    public File ExportPackageList() {

        String exportString = "";

        PackageManager pm = this.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo appInfo : packages) {

            //compute file sizes
            Uri uri = Uri.parse(appInfo.sourceDir); //setup pathpars
            File file = new File(uri.getPath()); //"file"
            String file_size = getFolderSizeLabel(file); //getsize

            String apktitle = "";
            long install_date = 0;
            long update_time = 0;
            String version_string = "";
            // If the package lookup fails, the title and version stay empty and both times stay 0,
            // so the date columns show the 1970 epoch date.
            try {
                PackageInfo package_info = pm.getPackageInfo(appInfo.packageName, 0);
                version_string = package_info.versionName;
                apktitle = appInfo.loadLabel(pm).toString();
                install_date = package_info.firstInstallTime;
                update_time = package_info.lastUpdateTime;
            } catch (PackageManager.NameNotFoundException e) {
            }

            // Category titles are only available for some apps, so a null result becomes an empty
            // column.
            CharSequence apkcat = appInfo.getCategoryTitle(this,appInfo.category);
            String apkcategory = "";
            if (apkcat != null) {
                apkcategory = apkcat.toString();
            }

            // Fields are joined with a comma and a space in the same order as the header line
            // below, one app per line.
            exportString +=  apktitle+", "+
                    appInfo.packageName+", "+
                    version_string+", "+
                    apkcategory+", "+
                    appInfo.publicSourceDir+", "+
                    file_size+", "+
                    String.valueOf(appInfo.targetSdkVersion)+", "+
                    String.valueOf(appInfo.minSdkVersion)+", "+
                    DateFormat.format("MM/dd/yyy", new Date(install_date)).toString()+", "+
                    DateFormat.format("MM/dd/yyy", new Date(update_time)).toString()+"\n";
        }


        // Two credit lines followed by the column header line are written before the app rows.
        String app_co = "Created by: INNOPROD Package Tool\n"+
        "https://play.google.com/store/apps/details?id=com.brasalio.packagetool\n"+
                "Application_Title, Package_Name, Version_Number, Category, Source_Directory, File_Size, Target_SDK, Minimum_SDK, Date_Installed, Date_Updated\n";

        String exportDataString = app_co+exportString;
        //save to file
        File extStore = Environment.getExternalStorageDirectory();

        // Creates the storage root if it does not exist.
        if (!extStore.exists()) extStore.mkdirs();

        // The SIM operator name becomes part of the file name; with no SIM it is empty, giving two
        // underscores in a row.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperatorName = manager.getSimOperatorName();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String dateString = sdf.format(new Date());

        // Example: brand Acme, model X1, Android 11, SDK 30 and operator Net give
        // Acme_X1_OS11_SDK30_Net_ followed by the date in yyyy-MM-dd form and .csv.
        String file_name = Build.BRAND
                +"_"+Build.MODEL
                +"_OS"+Build.VERSION.RELEASE
                +"_SDK"+Build.VERSION.SDK_INT
                +"_"+networkOperatorName
                +"_"+dateString+".csv";
        Log.e("FILE:",extStore+"-"+file_name);
        exportFilePath = extStore+"/"+file_name;
        exportFileName = file_name;
        // The name changes only once a day, so a second export on the same day writes to the same
        // file.
        File file = new File(extStore, file_name);
        try {
            // createNewFile does nothing when the file exists; opening FileOutputStream without
            // append then truncates it, so the old contents are replaced.
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(exportDataString);
            // Closing the writer flushes the text out through fOut before the stream is closed.
            myOutWriter.close();
            fOut.flush();
            fOut.close();

        } catch (IOException e) {
            Log.e("EXCEPTION", "FILE WRITE FAILED"+e.toString());
            // No file is returned when the write failed, so sharing reports the failure.
            return null;
        }
        return file;
    }

    /**
     * Returns the byte length of a file, or for a directory the sum over every file below it,
     * found by recursion.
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

    /**
     * Sizes are truncated by integer division: 1,536,000 bytes gives 1500 KB, which is at least
     * 1024, so the label is 1 Mb; 1,047,552 bytes gives 1023 Kb.
     */
    private static String getFolderSizeLabel(File f){
        long kbSize=getFolderSize(f)/1024;
        if(kbSize>=1024){
            return kbSize/1024 + " Mb";
        }

        return kbSize + " Kb";

    }

    /**
     * Called by the list fragment once loading finishes, to show the package count.
     */
    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }


}
