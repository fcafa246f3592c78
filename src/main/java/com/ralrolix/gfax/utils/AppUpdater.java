/*
 * Keeps the app's unpacked web resources in its files directory current. checkUpdate compares the
 * installed version code and build number against the values last recorded in the "user"
 * preferences. If either is newer, it extracts the bundled resource.zip. Otherwise it hands the
 * numbers to an UpdateTask, which calls downloadUpdate in the background to ask the server for a
 * newer bundle. Both paths go through unzip, record the new numbers only after extraction
 * finishes, and then broadcast UPDATE_JS_READY.
 */
package com.ralrolix.gfax.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.ralrolix.gfax.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class AppUpdater {
    private Context context;
    /**
     * Created once per instance, and an AsyncTask can run only once, so each AppUpdater can start
     * at most one server check.
     */
    AsyncTask updateTask;

    public AppUpdater(Context context) {
        updateTask = new UpdateTask(this);
        this.context = context;
    }

    private int getIntPref(String name, int defaultValue) {
        // MODE_MULTI_PROCESS makes each call reload the "user" file if another process changed it,
        // so version values written elsewhere are seen.
        SharedPreferences pref = context.getSharedPreferences("user", Context.MODE_MULTI_PROCESS);
        int value = pref.getInt(name, defaultValue);
        Log.e("FaxApp", name + " read to be " + value);
        return value;
    }

    private void saveIntPref(String name, int value) {
        SharedPreferences pref = context.getSharedPreferences("user", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(name, value);
        // commit writes synchronously, and its boolean, which is what gets logged, reports whether
        // the value reached storage.
        if (editor.commit())
            Log.e("FaxApp", name + " success set to " + value);
        else
            Log.e("FaxApp", name + " failed set to " + value);
        editor.apply();
    }

    @SuppressLint("NewApi")
    public String getDeviceInfo() {
        String device = Build.MODEL;
        String version = Build.VERSION.RELEASE;
        return device + "-" + version;
    }

    public int getVersionCode() {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 1;
        }
        return packageInfo.versionCode;
    }

    public int getMinorVersion() {
        int minorVersion = 0;
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // Takes the second dot-separated field: "2.5.31" splits into ["2","5","31"] and yields
            // 5, while a name with no dot keeps 0.
            if (!packageInfo.versionName.isEmpty()) {
                String[] tokens = packageInfo.versionName.split("\\.");
                if (tokens.length > 1) {
                    minorVersion = Integer.parseInt(tokens[1]);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return minorVersion;
    }

    public String getVersionName() {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return packageInfo.versionName;
    }

    public int getAppVersion() {
        return getIntPref("appversion", getVersionCode());
    }

    public int getJsVersion() {
        return getIntPref("jsversion", getBuildNumber());
    }

    public int getBuildNumber() {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        int buildNumber = 0;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            String version = packageInfo.versionName;
            // The build number is whatever follows the last dot: for "2.5.31", idx is 3 and "31"
            // parses to 31; a name without a dot gives 0.
            int idx = version.lastIndexOf(".");
            if (idx!=-1) {
                buildNumber = Integer.parseInt(version.substring(idx+1));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return buildNumber;
    }

    public void checkUpdate() {
        int versionCode = getVersionCode();
        String version = getVersionName();
        // Defaults of 0 mean a fresh install, with nothing stored, extracts the bundled zip
        // whenever its version code or build number is positive.
        int curAppVersion = getIntPref("appversion", 0);
        int buildNumber = getBuildNumber();
        int curJsVersion = getIntPref("jsversion", 0);
        if (versionCode > curAppVersion || buildNumber > curJsVersion) {

            Log.e("FaxApp", "版本号不一致，需要解压文件");
            ZipInputStream assetZip;
            try {
                assetZip = new ZipInputStream(context.getResources().getAssets()
                        .open("resource.zip"));
                unzip(assetZip);
                // Versions are saved only after unzip returns, so an extraction that throws leaves
                // the old numbers in place and is retried on the next call.
                saveIntPref("appversion", versionCode);
                saveIntPref("jsversion", buildNumber);
                Intent intent = new Intent("com.ralrolix.gfax.UPDATE_JS_READY");
                context.sendBroadcast(intent);
            } catch (ZipException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            // Sends the installed version code but the stored JS version, so the server is asked
            // relative to whatever was last extracted or downloaded.
            updateTask.execute(new Integer[]{versionCode, curJsVersion});
        }
    }

    void downloadUpdate(int curAppVersion, int curJsVersion) throws ZipException, IOException {
        HttpRequest request = new HttpRequest(null, null, 0);
        String rest = HttpHelper.withHost(context.getResources().getString(R.string.rest));
        // With app version 12 and JS version 31 the path is rest/updateVersion/android/12/31/
        // followed by the model-release string encoded as UTF-8, where a space becomes "+".
        String api = rest + "/updateVersion/android/" + curAppVersion + "/" + curJsVersion + "/" + URLEncoder.encode(getDeviceInfo(), "utf-8");
        String reply = request.fetchText(api);
        if (reply == null) {
            Log.e("FaxApp", "update data error:" + api);
        }
        else if (reply.startsWith("0")) {
            // up-to-date
        } else if (reply.startsWith("1")) {
            // The delimiter is a literal escaped for the regex: reply "1<[{CDATA2}]>42" splits
            // into ["1","42"], so replyJs is "42", which selects the data to fetch and becomes the
            // stored jsversion.
            String[] params = reply.split("<\\[\\{CDATA2\\}\\]>");
            String replyJs = params[1];
            String dataApi = rest + "/updateData/android/" + curAppVersion + "/" + replyJs;
            ZipInputStream zis = new ZipInputStream(request.openStream(dataApi));
            unzip(zis);
            saveIntPref("jsversion", Integer.parseInt(replyJs));
            Intent intent = new Intent("com.ralrolix.gfax.UPDATE_JS_READY");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Extracts every entry of zis under the app's files directory, copying file contents in 1 KB
     * chunks, and closes zis once getNextEntry runs out.
     */
    private void  unzip(ZipInputStream zis) throws IOException {
        File rootDir = context.getFilesDir();
        if( !rootDir.exists() ){
            rootDir.mkdirs();
        }
        String rootPath = rootDir.getAbsolutePath();
        if( !rootPath.endsWith("/") ){
            rootPath = rootPath + "/";
        }
        // The appended separator stops a sibling directory whose name merely starts with the same
        // text, such as files2 beside files, from passing the prefix check below.
        String canonicalRoot = new File(rootPath).getCanonicalPath() + File.separator;

        while( true ){
            ZipEntry ze = zis.getNextEntry();
            if( ze==null) {
                break;
            }
            // Entry names are joined to the root as given, so "js/app.js" becomes
            // <files>/js/app.js, while "../x" canonicalizes outside the root.
            File f = new File(rootPath + ze.getName());
            // skip entries that would land outside the files directory
            if (!f.getCanonicalPath().startsWith(canonicalRoot)) {
                Log.e("FaxApp", "skip entry outside target=" + ze.getName());
                zis.closeEntry();
                continue;
            }
            if (ze.isDirectory()) {
                f.mkdirs();
                Log.e("FaxApp", "unzip dir=" + f.getPath());
            } else {
                // canWrite is false for a file that does not exist yet, so this branch creates the
                // parent directories from the path up to its last '/', letting zips without
                // directory entries still extract.
                if (!f.canWrite()) {
                    Log.e("FaxApp", "can not create file=" + f.getPath());
                    String path = f.getPath();
                    path = path.substring(0, path.lastIndexOf('/'));
                    new File(path).mkdirs();
                    Log.e("FaxApp", "create dir=" + path);
                }
                // An existing file at this path is overwritten.
                FileOutputStream fos = new FileOutputStream(rootPath + ze.getName());
                try {
                    byte [] buffer = new byte[1024];
                    int count;
                    while ((count = zis.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                    }
                    fos.flush();
                } finally {
                    fos.close();
                }
            }
            zis.closeEntry();
            Log.e("FaxApp", "unzip file=" + f.getPath());
        }
        zis.close();
    }
}
