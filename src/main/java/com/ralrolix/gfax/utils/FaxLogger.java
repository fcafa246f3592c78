/*
 * Writes each message to logcat under the tag allcomlog. When writeToFile is true, it also appends
 * the message to myfax.log in external storage, with a bracketed timestamp prefix and a CRLF
 * ending.
 */
package com.ralrolix.gfax.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FaxLogger {
    static public SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]", Locale.US);
    private static boolean writeToFile=false;

    static public void log(String log) {
        FileOutputStream fos = null;
        try {
            Log.e("allcomlog", log);

            if (writeToFile) {
                File file = new File(Environment.getExternalStorageDirectory(), "myfax.log");
                fos = new FileOutputStream(file, true);
                fos.write(dateFormat.format(new Date()).getBytes());
                fos.write(log.getBytes());
                fos.write("\r\n".getBytes());
                fos.flush();
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // This close covers a write that throws midway; after the normal close above, closing
            // again does nothing.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
