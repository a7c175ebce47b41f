/*
 * Returns Build.SERIAL, the value InnoLoggerTest expects in the SerialNumber field of an upload.
 */
package com.brasalio.packagetool;

import android.os.Build;

/**
 * The device facts that InnoLogger sends with an upload.
 */
public class Device {

    /**
     * The serial number as Android reports it to the app.
     */
    @SuppressWarnings("deprecation")
    public static String getSerialNumber() {
        return Build.SERIAL;
    }
}
