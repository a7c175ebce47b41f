/*
 * Builds MainActivity, waits for its background list loading, then prints the action bar title and
 * each row's title and version. Each row is built by the adapter's getView with no recycled view,
 * the same way the tests read rows.
 */
package com.brasalio.packagetool;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way Android's launcher does, with Robolectric as Android, and prints the main
 * screen. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without this wait the list may still be empty when it is printed.
        MainActivityTest.finishBackgroundWork();

        System.out.println(activity.getSupportActionBar().getTitle());
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.listItemPKGTitle)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.listItemPKGVersion)).getText());
        }
    }
}
