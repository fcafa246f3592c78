/*
 * Opens URL streams with connect and read timeouts and, when a user is set, a Basic Authorization
 * header built from user:password. fetchText builds on this to read a whole body into a string.
 */
package com.ralrolix.gfax.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class HttpRequest {
    private String user;
    private String password;
    private int timeout;

    public HttpRequest(String user, String password, int timeout) {
        this.user = user;
        this.password = password;
        this.timeout = timeout;
    }

    public InputStream openStream(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // Both timeouts are in milliseconds; 0 means wait without limit.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        if (user != null) {
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP));
        }
        return connection.getInputStream();
    }

    // the body, or null on failure
    public String fetchText(String url) {
        try {
            InputStream is = openStream(url);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // Copies in 1 KB chunks until read returns -1, then decodes all the bytes at once, so
            // a multi-byte UTF-8 character split across two chunks stays whole.
            while ((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
            is.close();
            return os.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
