/*
 * Keeps a local diagnostic log on the device and can post it to a remote endpoint. Every entry
 * goes both to logcat and to a row in the private SQLite database "InnoLog", whose log table is
 * created on demand by each write. TrimLog deletes the oldest rows once the table outgrows
 * MainActivity.TRIM_SIZE. UploadLog starts UploadTask, which reads every row in id order into one
 * text blob and POSTs it as JSON on a background thread. All methods share the one database and
 * log their own steps through Log, so each step adds further rows.
 */
package com.brasalio.packagetool;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class InnoLogger {

    /**
     * Tag used for this class's own entries; APPID is used as their second tag and is also sent as
     * the AppId field of the upload packet.
     */
    private static String TAG = "INNOLOGGER";
    private static String APPID = "PKG";

    /**
     * Opens and closes the database on every call, so it can be called from any context at any
     * time without setup, at the cost of one open per entry.
     */
    public static void Log(Context context, String tag1, String tag2, String msg) {
        Log.w(tag1, tag2 + ": " + msg);
        try {
            SQLiteDatabase sqlDB = context.openOrCreateDatabase("InnoLog", Context.MODE_PRIVATE, null);
            // Creating the table here means the first write on a fresh install succeeds; INTEGER
            // PRIMARY KEY makes SQLite assign ids that increase with insertion order, which
            // TrimLog and the upload rely on.
            sqlDB.execSQL("CREATE TABLE IF NOT EXISTS log (id INTEGER PRIMARY KEY, tag VARCHAR, tag2 VARCHAR, msg VARCHAR)");
            // Values are bound as parameters, so messages containing quotes or SQL text are stored
            // literally.
            sqlDB.execSQL("INSERT INTO log (tag, tag2, msg) VALUES (?, ?, ?)", new Object[]{tag1, tag2, msg});
            sqlDB.close();
        } catch (Exception e) {
            // Failures are only printed to logcat and never thrown, so callers cannot tell whether
            // the entry was stored.
            Log.w(TAG,APPID+":ERROR:"+e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Cuts the table down to roughly the newest TRIM_SIZE entries, based on the highest id rather
     * than the row count alone.
     */
    static void TrimLog(Context c) {
        int LOG_SIZE = MainActivity.TRIM_SIZE;
        // The marker row is inserted before counting, so it is itself included in the count and
        // survives the trim as the newest row.
        InnoLogger.Log(c, TAG, APPID, "TRIM_DATABASE");
        try {
            SQLiteDatabase sqlDB = c.openOrCreateDatabase("InnoLog", Context.MODE_PRIVATE, null);
            Cursor cursor = sqlDB.rawQuery("SELECT * FROM log ORDER BY id", null);
            int rowCount = cursor.getCount();
            int iId = cursor.getColumnIndex("id");
            if (rowCount > LOG_SIZE) {
                cursor.moveToLast();
                int lastId = cursor.getInt(iId);
                // Example with TRIM_SIZE 5000 and ids 1 to 5003: the row count 5003 exceeds 5000,
                // the last id is 5003, and rows with id < 3 are deleted, leaving ids 3 to 5003
                // (5001 rows); gaps in ids would leave fewer.
                sqlDB.execSQL("DELETE FROM log WHERE id < " + (lastId - LOG_SIZE ) );
            }
            cursor.close();
            sqlDB.close();
        } catch (Exception e) {
            InnoLogger.Log(c, TAG, APPID, "TRIM: SQLDB: ERROR WITH SQL DB "+e.toString());
        }

    }



    /**
     * The SENDING_DATABASE entry is written before the task reads the table, so it appears in the
     * uploaded text.
     */
    void UploadLog(Context context) {
        InnoLogger.Log(context,TAG,APPID,"SENDING_DATABASE");
        new UploadTask().execute(context);

    }

    /**
     * Result is the server's response body, an empty string when the status is not 200, or null
     * when building the log text, the JSON or the request fails.
     */
    public static class UploadTask extends AsyncTask<Context, Void, String> {
        @Override
        protected String doInBackground(Context... contexts) {

            // Only the first Context passed to execute is used.
            Context context = contexts[0];
            String logfile = "";
            //create string of database
            try {
                SQLiteDatabase sqlDB = context.openOrCreateDatabase("InnoLog", Context.MODE_PRIVATE, null);
                Cursor cursor = sqlDB.rawQuery("SELECT * FROM log ORDER BY id", null);
                // On an empty table the cursor is already after the last row, so the loop is
                // skipped and an empty LogFile is sent.
                cursor.moveToFirst();
                int indexId = cursor.getColumnIndex("id");
                int indexTag = cursor.getColumnIndex("tag");
                int indexTag2 = cursor.getColumnIndex("tag2");
                int indexMsg = cursor.getColumnIndex("msg");
                while (!cursor.isAfterLast()) {
                    logfile += cursor.getString(indexId) + ":";
                    logfile += cursor.getString(indexTag) + ":";
                    logfile += cursor.getString(indexTag2) + ":";
                    // Each row becomes id:tag:tag2:msg followed by <br>, for example
                    // 12:INNOLOGGER:PKG:TRIM_DATABASE<br>; entries logged later during this upload
                    // are not included.
                    logfile += cursor.getString(indexMsg) + "<br>";
                    cursor.moveToNext();
                }
                cursor.close();
                sqlDB.close();

                //create JSON packet
                String serialNumber = Device.getSerialNumber();
                JSONObject packet = new JSONObject();
                try {
                    packet.put("SerialNumber", serialNumber);
                    packet.put("LogFile", logfile);
                    packet.put("AppId", APPID);
                } catch (Exception e) {
                    InnoLogger.Log(context,TAG,APPID,"JSON: ERROR CREATING JSON");
                    return null;
                }

                //extract body
                StringBuilder sb = new StringBuilder();
                HttpURLConnection con;
                try {
                    InnoLogger.Log(context,TAG,APPID,"UPLOAD: HTTP Attempt");
                    // The innologger.url system property points the upload at another server.
                    URL url = new URL(System.getProperty("innologger.url", "https://logs.example/api/logs"));
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    con.setDoOutput(true);
                    con.setDoInput(true);

                    con.connect();
                    OutputStreamWriter os = new OutputStreamWriter(con.getOutputStream());
                    os.write(packet.toString());
                    os.flush();
                    os.close();

                    // The body is read only on HTTP 200; any other status leaves sb empty, so the
                    // task returns an empty string instead of null.
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        reader.close();
                    }
                    // Status and message are logged after the body, so these rows only reach the
                    // server with the next upload.
                    InnoLogger.Log(context,TAG,APPID,"UPLOAD: SB:"+sb.toString());
                    InnoLogger.Log(context,TAG,APPID,"UPLOAD: HTTP STATUS:"+con.getResponseCode());
                    InnoLogger.Log(context,TAG,APPID,"UPLOAD: HTTP MESSAGE:"+con.getResponseMessage());
                    return sb.toString();

                } catch (Exception e) {
                    InnoLogger.Log(context,TAG,APPID,"UPLOAD: ERROR UPLOADING FILE:"+e.toString());
                    return null;
                }
            } catch (Exception e) {
                InnoLogger.Log(context,TAG,APPID,"UPLOAD: SQLDB: ERROR WITH SQL DB:"+e.toString());
                return null;
            }
        }
    }
}
