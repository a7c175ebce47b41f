/*
 * List screen that shows every installed app, sorted by title, and opens a detail screen for the
 * tapped row. onActivityCreated starts PackageCollector, which builds a PKG for each app on a
 * background thread, including its icon, size label and formatted dates, and then sorts them. Its
 * onPostExecute runs on the UI thread, installs a PKGAdapter over the list and sets the activity
 * title to the count. A tap reads the PKG back from the adapter and copies its fields into intent
 * extras. The size helpers repeat those in MainActivity.
 */
package com.brasalio.packagetool;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MainActivityFragment extends ListFragment {

    /**
     * Filled by PackageCollector; pkgs is replaced with a new list on each run and pkgCount equals
     * its size when the run ends.
     */
    public PKGAdapter pkgAdapter;
    public int pkgCount;
    public ArrayList<PKG> pkgs;
    EditText searchTextbox;
    private PackageCollector pkgCollector;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A white divider one pixel high separates the rows.
        getListView().setDivider(ContextCompat.getDrawable(getActivity(),android.R.color.white));
        getListView().setDividerHeight(1);

        // Kept in a field so onDestroy can cancel it.
        pkgCollector = new PackageCollector();
        pkgCollector.execute();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A collection still running when the screen goes would end on a detached fragment.
        if (pkgCollector != null) pkgCollector.cancel(false);
    }

    @Override
    public void onListItemClick(ListView lv, View v, int pos, long id) {
        super.onListItemClick(lv, v, pos, id);

        launchPackageDetailActivity(pos);
    }

    /**
     * The position indexes the current adapter, so the PKG is the one shown in that row; every
     * text field is passed as a string extra, and the icon is not passed.
     */
    private void launchPackageDetailActivity(int position){
        PKG pkg = (PKG)getListAdapter().getItem(position);
        Intent i = new Intent(getActivity(), PKGDetailActivity.class);
        i.putExtra(MainActivity.PKG_TITLE_EXTRA, pkg.getTitle());
        i.putExtra(MainActivity.PKG_PKGNAME_EXTRA, pkg.getPkgName());
        i.putExtra(MainActivity.PKG_VERSION_EXTRA, pkg.getVersion());
        i.putExtra(MainActivity.PKG_CATEGORY_EXTRA, pkg.getCategory());
        i.putExtra(MainActivity.PKG_PUBLICDIR_EXTRA, pkg.getpublicSourceDir());
        i.putExtra(MainActivity.PKG_SIZE_EXTRA, pkg.getFile_size());
        i.putExtra(MainActivity.PKG_TARGETSDK_EXTRA, pkg.getTargetSDK());
        i.putExtra(MainActivity.PKG_MINSDK_EXTRA, pkg.getMinSDK());
        i.putExtra(MainActivity.PKG_DATEINSTALLED_EXTRA, pkg.getInstall_time());
        i.putExtra(MainActivity.PKG_LASTUPDATED_EXTRA, pkg.getLast_update());
        startActivity(i);
    }

    private class PackageCollector extends AsyncTask<String, String, Boolean> {

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        /**
         * Runs off the UI thread; the loop makes one PackageManager lookup per app, so the time
         * grows with the number of installed apps.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            // Reset at the start so a repeated run starts from zero instead of adding to earlier
            // results.
            pkgCount = 0;
            pkgs = new ArrayList<PKG>();
            Uri uri;

            // The fragment's context is read at the start; it is only available while the fragment
            // is attached.
            Context context = getContext();
            PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo appInfo : packages) {

                pkgCount++;

                uri = Uri.parse(appInfo.sourceDir); //setup pathpars

                File file = new File(uri.getPath()); //"file"
                String file_size = getFolderSizeLabel(file); //getsize

                String apktitle = "";
                String version_string = "";
                long install_date = 0;
                long update_time = 0;
                // When the lookup fails, the defaults remain: empty title and version, and 0 times
                // that format as the epoch date.
                try {
                    PackageInfo package_info = pm.getPackageInfo(appInfo.packageName, 0);
                    version_string = package_info.versionName;
                    apktitle = appInfo.loadLabel(pm).toString();
                    install_date = package_info.firstInstallTime;
                    update_time = package_info.lastUpdateTime;

                } catch (PackageManager.NameNotFoundException e) {
                }


                CharSequence apkcat = appInfo.getCategoryTitle(context,appInfo.category);
                String apkcategory = "";
                if (apkcat != null) {
                    apkcategory = apkcat.toString();
                }


                // Arguments follow the full PKG constructor order; the icon is loaded here as
                // well, so each row's image is ready before the list is shown.
                pkgs.add(new PKG( apktitle,
                        appInfo.packageName,
                        version_string,
                        apkcategory,
                        appInfo.publicSourceDir,
                        file_size,
                        String.valueOf(appInfo.targetSdkVersion),
                        String.valueOf(appInfo.minSdkVersion),
                        DateFormat.format("MM/dd/yyy", new Date(install_date)).toString(),
                        DateFormat.format("MM/dd/yyy", new Date(update_time)).toString(),
                        pm.getApplicationIcon(appInfo)));
            }

            //sort by default sort TITLE/NAME

            Collections.sort(pkgs, new Comparator<PKG>(){

                // String.compareTo is case sensitive, so for example "Zoo" sorts before "apple"
                // because uppercase letters come first.
                public int compare(PKG c1, PKG c2){

                    return c1.getTitle().compareTo(c2.getTitle());

                }

            });

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Runs on the UI thread, so the list can be set up here; the adapter receives the list
            // that was sorted above.
            pkgAdapter = new PKGAdapter(getActivity(), pkgs);
            setListAdapter(pkgAdapter);
            // For example, 212 installed apps give the title "212 Packages"; the cast assumes the
            // host activity is MainActivity.
            String title = pkgCount+" Packages";
            ((MainActivity) getActivity()).setActionBarTitle(title);

        }


    }
    /**
     * Same recursive byte count as MainActivity.getFolderSize.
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
     * Same truncating label as in MainActivity: below 1024 KB it reports Kb, otherwise whole Mb.
     */
    private static String getFolderSizeLabel(File f){
        long kbSize=getFolderSize(f)/1024;
        if(kbSize>=1024){
            return kbSize/1024 + " Mb";
        }

        return kbSize + " Kb";

    }

    }
