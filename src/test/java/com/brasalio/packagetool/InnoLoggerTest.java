/*
 * Exercises InnoLogger against its InnoLog SQLite database and reads the rows back with plain SQL.
 * The ids asserted from 1 upward rely on Robolectric giving each test a new application with empty
 * data. The upload tests point InnoLogger at a local LogServer through the innologger.url system
 * property, and clearServerSetting removes it after every test. Uploads run as background tasks,
 * so those tests wait with MainActivityTest.finishBackgroundWork before reading the result.
 */
package com.brasalio.packagetool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import logserver.LogServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InnoLoggerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clearServerSetting() {
        // Only the upload tests set this property, and clearing it keeps one test's port out of
        // the next.
        System.clearProperty("innologger.url");
    }

    /** Each row of the log as id:tag:tag2:msg, in id order. */
    private List<String> rows() {
        // Opens the database under the same name InnoLogger uses, so the rows are seen without
        // going through InnoLogger.
        SQLiteDatabase db = context.openOrCreateDatabase("InnoLog", Context.MODE_PRIVATE, null);
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT id, tag, tag2, msg FROM log ORDER BY id", null)) {
            while (c.moveToNext()) {
                rows.add(c.getInt(0) + ":" + c.getString(1) + ":" + c.getString(2) + ":" + c.getString(3));
            }
        }
        return rows;
    }

    private String lastRow() {
        List<String> rows = rows();
        // On an empty log, get(-1) throws and fails the test.
        return rows.get(rows.size() - 1);
    }

    @Test
    public void logKeepsRowsInOrder() {
        InnoLogger.Log(context, "MAIN", "PKG", "first");
        InnoLogger.Log(context, "MAIN", "PKG", "second");

        assertEquals(List.of("1:MAIN:PKG:first", "2:MAIN:PKG:second"), rows());
    }

    @Test
    public void trimLogKeepsOnlyTheNewestRowsOnceOverTheLimit() {
        InnoLogger.Log(context, "MAIN", "PKG", "old");
        // On a one-row log TrimLog removes nothing but adds its own TRIM_DATABASE row, which gives
        // the count of 2.
        InnoLogger.TrimLog(context);
        assertEquals(2, rows().size());

        SQLiteDatabase db = context.openOrCreateDatabase("InnoLog", Context.MODE_PRIVATE, null);
        // One transaction keeps the TRIM_SIZE inserts fast. These rows take ids 3 through
        // TRIM_SIZE + 2.
        db.beginTransaction();
        for (int i = 0; i < MainActivity.TRIM_SIZE; i++) {
            db.execSQL("INSERT INTO log (tag, tag2, msg) VALUES ('MAIN', 'PKG', ?)", new Object[]{"row " + i});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        InnoLogger.TrimLog(context);

        List<String> rows = rows();
        // With rows 1 and 2 plus TRIM_SIZE inserted rows, the second trim marker gets id TRIM_SIZE
        // + 3. Keeping TRIM_SIZE + 1 rows means the oldest left has id lastId - TRIM_SIZE, which
        // is 3, so both earlier rows are gone.
        int lastId = MainActivity.TRIM_SIZE + 3;
        assertEquals(lastId + ":INNOLOGGER:PKG:TRIM_DATABASE", rows.get(rows.size() - 1));
        assertTrue(rows.get(0), rows.get(0).startsWith((lastId - MainActivity.TRIM_SIZE) + ":"));
        assertEquals(MainActivity.TRIM_SIZE + 1, rows.size());
    }

    @Test
    public void uploadLogDeliversTheWholeLog() throws Exception {
        File uploads = File.createTempFile("uploads", ".log");
        // Port 0 lets LogServer take any free port, which the URL below reads back from the server
        // address.
        HttpServer server = LogServer.start(0, uploads.toPath());
        try {
            System.setProperty("innologger.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/logs");
            InnoLogger.Log(context, "MAIN", "PKG", "opened");

            new InnoLogger().UploadLog(context);
            MainActivityTest.finishBackgroundWork();
        } finally {
            // Stopping in finally frees the port even when the upload or the wait fails.
            server.stop(0);
        }

        List<String> received = Files.readAllLines(uploads.toPath());
        assertEquals(1, received.size());
        JSONObject upload = new JSONObject(received.get(0));
        // The upload carries rows as id:tag:tag2:msg, each followed by <br>. It includes the
        // SENDING_DATABASE row written before sending, but not the rows written after it.
        assertEquals("1:MAIN:PKG:opened<br>2:INNOLOGGER:PKG:SENDING_DATABASE<br>", upload.getString("LogFile"));
        assertEquals("PKG", upload.getString("AppId"));
        assertEquals(Build.SERIAL, upload.getString("SerialNumber"));
        List<String> rows = rows();
        // Row 3 is not checked. Rows 4 and 5 log the server's reply, which counted the two <br>
        // markers as 2 rows, and then the HTTP status.
        assertEquals("4:INNOLOGGER:PKG:UPLOAD: SB:received 2 rows", rows.get(3));
        assertEquals("5:INNOLOGGER:PKG:UPLOAD: HTTP STATUS:200", rows.get(4));
    }

    @Test
    public void failedUploadIsLogged() throws Exception {
        int closedPort;
        // A ServerSocket on port 0 yields a free port, and closing it leaves nothing listening
        // there, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("innologger.url", "http://127.0.0.1:" + closedPort + "/api/logs");

        new InnoLogger().UploadLog(context);
        MainActivityTest.finishBackgroundWork();

        // UploadLog writes two rows before it tries to connect, so the error is logged as row 3.
        assertTrue(lastRow(), lastRow().startsWith("3:INNOLOGGER:PKG:UPLOAD: ERROR UPLOADING FILE:java.net.ConnectException"));
    }
}
