/*
 * Makes blocking HTTP calls with the Apache client: GET, form POST and multipart upload. All of
 * them go through execute, which carries the server's JSESSIONID between calls by storing it in
 * the "user" preferences. Failures are logged and turned into an empty string, so callers always
 * get text and must treat "" as no answer. MailSender reuses multipart with a client of its own.
 */
package com.ralrolix.gfax.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpHelper {

    // a fixed server address with its host replaced by the JVM property gfax.host, when that is set
    public static String withHost(String address) {
        String host = System.getProperty("gfax.host");
        return host == null ? address : address.replaceFirst("^(\\w+://)?[^/:]+", "$1" + host);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String get(Context context, String url) {
        try {
            // The body is decoded as UTF-8 unless the response names its own charset; a failed
            // call and an empty body both give "".
            return EntityUtils.toString(execute(context, new HttpGet(url)).getEntity(), "UTF-8");
        } catch (Exception e) {
            Log.e("HttpHelper", "get " + url, e);
            return "";
        }
    }

    public static String post(Context context, String url, Map<String, String> params) {
        // The short form encodes the form as ISO-8859-1.
        return post(context, url, params, false);
    }

    // utf8: the form is encoded as UTF-8 rather than ISO-8859-1
    public static String post(Context context, String url, Map<String, String> params, boolean utf8) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // The map's iteration order decides the order of the form fields.
        for (Map.Entry<String, String> param : params.entrySet()) {
            pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
        }
        try {
            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(pairs, utf8 ? "UTF-8" : "ISO-8859-1"));
            return EntityUtils.toString(execute(context, post).getEntity(), "UTF-8");
        } catch (Exception e) {
            Log.e("HttpHelper", "post " + url, e);
            return "";
        }
    }

    // returns the HTTP status
    public static String uploadFiles(Context context, String url, Map<String, String> params, List<String> files) {
        try {
            HttpResponse response = execute(context, multipart(url, params, files));
            // Consuming the body releases the connection; only the status code is reported, e.g.
            // "200", and "" when the request fails with an IOException.
            EntityUtils.consume(response.getEntity());
            return "" + response.getStatusLine().getStatusCode();
        } catch (IOException e) {
            Log.e("HttpHelper", "upload " + url, e);
            return "";
        }
    }

    /**
     * Every text field is sent as UTF-8 plain text and every file under the one part name "file".
     * Paths that do not exist are skipped without notice, so an upload can carry fewer files than
     * were asked for.
     */
    static HttpPost multipart(String url, Map<String, String> params, List<String> files) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.addTextBody(param.getKey(), param.getValue(), ContentType.create("text/plain", "UTF-8"));
        }
        for (String path : files) {
            File file = new File(path);
            if (file.exists()) {
                builder.addBinaryBody("file", file);
            }
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(builder.build());
        return post;
    }

    // sends the kept JSESSIONID and keeps the one the server sets
    private static HttpResponse execute(Context context, HttpUriRequest request) throws IOException {
        // MODE_MULTI_PROCESS makes the preferences reload from disk, so a session id saved by
        // another process of the app is seen here.
        SharedPreferences pref = context.getSharedPreferences("user", Context.MODE_MULTI_PROCESS);
        String sessionId = pref.getString("JSESSIONID", null);
        if (sessionId != null) {
            request.setHeader("Cookie", "JSESSIONID=" + sessionId);
        }
        // A new client per request, so its cookie store holds only what this response set; the
        // kept JSESSIONID is the only cookie carried from one call to the next.
        DefaultHttpClient client = new DefaultHttpClient();
        HttpResponse response = client.execute(request);
        for (Cookie cookie : client.getCookieStore().getCookies()) {
            if ("JSESSIONID".equals(cookie.getName())) {
                // commit writes synchronously, so the next request reads the new id.
                pref.edit().putString("JSESSIONID", cookie.getValue()).commit();
            }
        }
        return response;
    }
}
