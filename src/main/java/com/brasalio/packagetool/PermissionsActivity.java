/*
 * Requests WRITE_EXTERNAL_STORAGE under request code 1 as soon as it is created. It then finishes
 * on any answer, granted or denied, and never checks requestCode or grantResults.
 */
package com.brasalio.packagetool;

import android.Manifest;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Asks for the storage permission that the export needs, and closes once it is answered.
 */
public class PermissionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Finishing whatever the answer returns the user to the activity that started this one.
        finish();
    }
}
