/*
 * Manages the fax cache directory, which sits on external storage when it is mounted and in the
 * app cache otherwise. The inbox, outbox and temp subdirectories must be created by
 * prepareDirectories before files are saved into them. downloadFile fetches a URL through
 * openUrlStream, which keeps the JSESSIONID cookie for mailapi requests in the "user" preferences
 * and records any Content-Disposition filename. saveStream then copies the body to disk under the
 * server's filename when one was given, and under the caller's name otherwise.
 */
package com.ralrolix.gfax.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.params.CookieSpecPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FileCache {
    private File cacheDir;
    /**
     * Static, so the last session id seen is shared by every FileCache instance.
     */
    private static String sessionId;
    private Context context;
    final int bufferSize = 1024;
    /**
     * Set by parseFileName during openUrlStream and read by downloadFile.
     */
    public String fileName;

    public FileCache(Context context) {
        this.context = context;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            cacheDir =
                new File(android.os.Environment
                    .getExternalStorageDirectory(),
                    "myfax_cache");
        else
            cacheDir = context.getCacheDir();
        if (!cacheDir.exists())
            cacheDir.mkdirs();
    }

    private void makeSubDir(String subdir) {
        File subDir = new File(cacheDir.getAbsolutePath() + "/" + subdir);
        if (!subDir.exists()) {
            subDir.mkdir();
        }
    }

    public void prepareDirectories() {
        makeSubDir("inbox");
        makeSubDir("outbox");
        makeSubDir("temp");

        // clean temporary directory
        File tempDir = new File(cacheDir.getAbsolutePath() + "/temp");
        File[] files = tempDir.listFiles();
        // listFiles returns null if temp cannot be read, so an empty array stands in; only plain
        // files are deleted and subdirectories stay.
        for (File f : files == null ? new File[0] : files) {
            if (f.isFile())
                f.delete();
        }
    }

    public String getTempDir() {
        return cacheDir.getAbsolutePath() + "/temp";
    }

    public String tempFilePath(String extname) {
        // Names come from the clock, e.g. tempFilePath("tif") at time 123456 gives
        // .../temp/temp_123456.tif, and two calls in the same millisecond get the same path.
        return cacheDir.getAbsolutePath() + "/temp/temp_" + System.currentTimeMillis()
                + "." + extname;
    }

    /**
     * Returns the saved path, or null when the source file is missing or the copy throws.
     */
    public String saveLocalFile(String srcfile, String picturename, String subdir) {
        File file = new File(srcfile);
        if (file.exists())
            try {
                return saveStream(new FileInputStream(file), picturename, subdir);
            } catch (Exception e) {
                return null;
            }
        return null;
    }

    public String downloadFile(String url, String picturename, String subdir) {
        // Resetting first keeps a name from an earlier response from being reused when this
        // response carries no Content-Disposition filename.
        fileName = "";
        InputStream is = openUrlStream(url);
        String path;
        if (is == null) {
            path = null;
        } else if (fileName.isEmpty()) {
            path = saveStream(is, picturename, subdir);
        } else {
            path = saveStream(is, fileName, subdir);
        }
        return path;
    }

    public InputStream openUrlStream(String url) {
        // 300000 ms, five minutes, applies both to connecting and to waiting on reads.
        int faxTimeout = 300000;
        InputStream is = null;

        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, faxTimeout);
        HttpConnectionParams.setSoTimeout(params, faxTimeout);

        client.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
        client.getParams().setParameter(CookieSpecPNames.SINGLE_COOKIE_HEADER, true);

        HttpGet get = new HttpGet(url);
        SharedPreferences pref = context.getSharedPreferences("user", Context.MODE_MULTI_PROCESS);
        // A stored session is sent only to URLs containing "mailapi".
        if (pref.getString("JSESSIONID", null) != null && url.contains("mailapi")) {
             sessionId = pref.getString("JSESSIONID", null);
             get.setHeader("Cookie", "JSESSIONID=" + sessionId);
        }
        try {
            HttpResponse response = client.execute(get);

            StatusLine statusLine = response.getStatusLine();
            // Any status other than 200 drops the stored session, so the next mailapi request
            // starts without a cookie, and the caller gets null.
            if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                System.err.println("Method failed: " + statusLine.getReasonPhrase());
                SharedPreferences.Editor editor = pref.edit();
                editor.remove("JSESSIONID");
                editor.commit();
                client.getConnectionManager().shutdown();
                return null;
            }
            else {
                List<Cookie> cookies = client.getCookieStore().getCookies();
                if (cookies.isEmpty()) {
                    Log.i("AppStore", "-------Cookie NONE---------");
                } else {
                    if(url.contains("mailapi")) {//只有mailapi执行
                        for (int i = 0; i < cookies.size(); i++) {
                            Log.i("AppStore", "cookie " + cookies.get(i).getName());
                            // Any JSESSIONID the server set is persisted for later mailapi
                            // requests.
                            if ("JSESSIONID".equals(cookies.get(i).getName())) {
                                sessionId = cookies.get(i).getValue();
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("JSESSIONID", sessionId);
                                editor.commit();
                                Log.i("AppStore", "JSESSIONID stored");
                            }
                        }
                    }
                }
            }
            is = response.getEntity().getContent();
            // parseFileName only reads headers, so the body is still unread when returned, and the
            // caller must close it, as saveStream does.
            parseFileName(response);
        } catch (Exception e) {
            e.printStackTrace();
            client.getConnectionManager().shutdown();
            is = null;
        }

        return is;
    }

    public String saveStream(InputStream is, String picturename, String subdir) {
        FileOutputStream os = null;
        // The target subdirectory must already exist; otherwise opening the output throws and null
        // is returned.
        String fileName = cacheDir.getAbsolutePath() + "/" + subdir + "/" + picturename;
        try {
            os = new FileOutputStream(fileName);
            byte[] data = new byte[bufferSize];
            int length;

            while ((length = is.read(data)) != -1) {
                os.write(data, 0, length);
            }
            os.flush();
        } catch (IOException e) {
            Log.w("AppStore", "IOException");
            fileName = null;
        } finally {
            try {
                // is is closed in every case, so callers hand ownership of the stream to this
                // method.
                is.close();
            } catch (IOException e) {
                Log.w("AppStore", "IOException");
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.w("AppStore", "IOException");
                }
            }
        }
        return fileName;
    }

    public String parseFileName(HttpResponse response) {
        String fileName = null;
        Header header = response.getFirstHeader("Content-Disposition");
        if (header != null) {
            HeaderElement[] values = header.getElements(); // Content-Disposition
            // Only a header with exactly one element is used, e.g. attachment;
            // filename="C:\fax\page.tif", whose filename parameter baseName reduces to page.tif.
            if (values.length == 1) {
                NameValuePair param = values[0].getParameterByName("filename");
                if (param != null) {
                    try {
                        fileName = baseName(param.getValue());
                        if (fileName != null) {
                            this.fileName = fileName;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return fileName;
    }

    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        // Backslashes become slashes so Windows-style paths are also cut to their last segment:
        // "..\..\x.pdf" and "../../x.pdf" both give x.pdf, so the saved file lands directly in the
        // chosen subdirectory.
        String base = new File(name.replace('\\', '/')).getName();
        // Names with no usable last segment, such as "" or "..", yield null, which leaves the
        // fileName field empty so downloadFile falls back to the caller's name.
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            return null;
        }
        return base;
    }

}
