/*
 * Runs MyJsInterface.receiveTiff on a background thread with the first execute argument;
 * onPostExecute then forwards to the empty onPostResult hook on the main thread.
 */
package com.ralrolix.gfax.utils;

import android.os.AsyncTask;

class ServiceTask extends AsyncTask<String, Void, Void> {
    final MyJsInterface jsInterface;

    ServiceTask(MyJsInterface jsInterface) {
       super();
       this.jsInterface = jsInterface;
    }

    protected Void runInBackground(String... requestDataParams) {
       // execute needs at least one argument, otherwise the indexing throws.
       this.jsInterface.receiveTiff(requestDataParams[0]);
       return null;
    }

    protected void onPostResult(Void param) {
    }

    @Override
    protected Void doInBackground(String... params) {
       return this.runInBackground(params);
    }

    @Override
    protected void onPostExecute(Void result) {
       this.onPostResult(result);
    }
 }
