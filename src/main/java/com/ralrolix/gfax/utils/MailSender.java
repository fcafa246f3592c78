/*
 * Sends a mail as a multipart POST built by HttpHelper.multipart. It uses its own client with the
 * given timeout for both connecting and reading, and skips HttpHelper's session cookie handling.
 */
package com.ralrolix.gfax.utils;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class MailSender {
    private String user;
    private String password;
    private int timeout;

    public MailSender(String user, String password, int timeout) {
        this.user = user;
        this.password = password;
        this.timeout = timeout;
    }

    // posts the mail fields and attachments with the sender's credentials, returns the server's JSON
    public String send(String serverUrl, Hashtable params, ArrayList attachments) {
        // The caller's fields are copied first, so faxid and passwd always take the sender's
        // values even when params hold the same keys; every entry must be a String.
        Map<String, String> fields = new HashMap<String, String>(params);
        fields.put("faxid", user);
        fields.put("passwd", password);
        DefaultHttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(client.getParams(), timeout);
        try {
            // Attachment paths that do not exist are dropped by multipart, and a failed request
            // yields "".
            return EntityUtils.toString(client.execute(HttpHelper.multipart(serverUrl, fields, attachments)).getEntity(), "UTF-8");
        } catch (IOException e) {
            Log.e("MailSender", "send " + serverUrl, e);
            return "";
        }
    }
}
