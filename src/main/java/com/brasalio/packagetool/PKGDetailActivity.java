/*
 * Sets only the activity_pkgdetail layout; onCreate reads no extras itself, so whatever the layout
 * holds fills the screen.
 */
package com.brasalio.packagetool;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts PKGViewFragment, which reads the package extras of this activity's intent.
 */
public class PKGDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pkgdetail);
    }
}
