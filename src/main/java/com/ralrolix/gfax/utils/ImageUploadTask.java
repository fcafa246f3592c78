/*
 * Uploads one image file in the background to the upload URL held by MyJsInterface, and on a 403
 * response posts to a login endpoint and retries once. AsyncTask calls doInBackground off the main
 * thread, which delegates to upload. onPostExecute then forwards to the empty onPostResult hook on
 * the main thread.
 */
package com.ralrolix.gfax.utils;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ImageUploadTask extends AsyncTask<String, Void, Void> {
    final MyJsInterface jsInterface;

    ImageUploadTask(MyJsInterface jsInterface) {
       super();
       this.jsInterface = jsInterface;
    }

    protected Void upload(String... params) {
       List<String> inputfiles = new ArrayList<String>();
       // Only the first argument is used, so execute needs at least one path or the indexing
       // throws.
       inputfiles.add(params[0]);

       Map<String, String> parameters = new Hashtable<String, String>();
       parameters.put("data", "gfax00000000000000000|0|ios");
       parameters.put("filetype", "image/jpg");
       parameters.put("type", "image");
       parameters.put("date", new Date().toGMTString());

       String status = HttpHelper
             .uploadFiles(this.jsInterface.context, this.jsInterface.uploadUrl, parameters, inputfiles);
       // The retry reuses the same parameter map, so its date is the one taken before the first
       // attempt.
       if ("403".equals(status)) {
          Hashtable<String, String> loginParameters = new Hashtable<String, String>();
          String loginStatus = HttpHelper
                .post(this.jsInterface.context, HttpHelper.withHost("http://203.0.113.10:8081/ServLogin"),
                      loginParameters);
          try {
             // The upload is retried only when the login reply's status is 0. The retry's own
             // result is not checked, and a reply that is not valid JSON is printed and dropped.
             if (new JSONObject(loginStatus).getInt("status") == 0) {
                HttpHelper
                      .uploadFiles(this.jsInterface.context, this.jsInterface.uploadUrl, parameters, inputfiles);
             }
          } catch (JSONException e) {
             e.printStackTrace();
          }
       }

       return null;
    }

    protected void onPostResult(Void param) {
    }

    @Override
    protected Void doInBackground(String... params) {
       return this.upload(params);
    }

    @Override
    protected void onPostExecute(Void result) {
       this.onPostResult(result);
    }
 }
