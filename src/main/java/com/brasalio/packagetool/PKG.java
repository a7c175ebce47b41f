/*
 * Holds the details of one installed app, as strings already formatted for display plus its icon,
 * for the list and the detail screen. The fields are set only by the constructors and read through
 * getters.
 */
package com.brasalio.packagetool;

import android.graphics.drawable.Drawable;

public class PKG {
    private String title;
    private String pkgName;
    private String version;
    private String category;
    private String publicSourceDir;
    private String file_size;
    private String targetSDK;
    private String minSDK;
    private String install_time;
    private String last_update;
    /**
     * Set to true by both constructors and changed only through setVisible; no getter reads it
     * here.
     */
    private boolean isVisible;
    private Drawable icon;

    /**
     * Sets only title and version; every other field, including the icon, is null, so getters
     * other than those two return null for such an object.
     */
    public PKG(String title, String version) {
        this.title = title;
        this.version = version;

        //initialize others to null values
        this.pkgName = null;
        this.icon = null;
        this.category = null;
        this.publicSourceDir = null;
        this.file_size = null;
        this.targetSDK = null;
        this.minSDK = null;
        this.install_time = null;
        this.last_update = null;

        this.isVisible = true;
    }
    /**
     * Argument order matters because most arguments are Strings: title, package name, version,
     * category, source dir, size label, target SDK, min SDK, install date, update date, then the
     * icon.
     */
    public PKG(String title, String pkgName, String version, String category, String publicSourceDir, String file_size, String targetSDK, String minSDK, String install_time, String last_update, Drawable icon ) {
        this.title =title;
        this.pkgName =pkgName;
        this.version =version;
        this.icon = icon;
        this.category = category;
        this.publicSourceDir = publicSourceDir;
        this.file_size = file_size;
        this.targetSDK = targetSDK;
        this.minSDK = minSDK;
        this.install_time = install_time;
        this.last_update = last_update;
        this.isVisible = true;

    }
    public String getTitle() {
        return title;
    }
    public String getPkgName() {
        return pkgName;
    }
    public String getVersion() { return version; }
    public String getCategory() {
        return category;
    }
    public String getpublicSourceDir() {
        return publicSourceDir;
    }
    public String getFile_size() {
        return file_size;
    }
    public String getTargetSDK() {
        return targetSDK;
    }
    public String getMinSDK() {
        return minSDK;
    }
    public String getInstall_time() {
        return install_time;
    }
    public String getLast_update() {
        return last_update;
    }
    public Drawable getIcon() {return icon;}

    /**
     * For example, the title Maps with version 1.2 gives "Package: Maps Version: 1.2"; other
     * fields are left out.
     */
    @Override
    public String toString() {
        return "Package: " + title + " Version: " + version;
    }

    public void setVisible(Boolean tf) {
        this.isVisible = tf;
    }

}
