/*
 * Dispatches a pending command in the background through MyJsInterface.dispatch with true, keyed
 * by the first execute argument.
 */
package com.ralrolix.gfax.utils;

import android.os.AsyncTask;

import com.ralrolix.gfax.models.JsCommand;

class StatusUpdateTask extends AsyncTask<String, Void, Void> {
    final MyJsInterface jsInterface;

    StatusUpdateTask(MyJsInterface jsInterface) {
       super();
       this.jsInterface = jsInterface;
    }

    protected Void runInBackground(String... params) {
       // throws if the command code is not a number
       Integer.parseInt(((JsCommand) MyJsInterface.pendingCommands.get(params[0])).getAction());
       // The parsed value above is discarded and serves only as a gate. Dispatch runs only when
       // the entry is a JsCommand whose action parses as an int.
       this.jsInterface.dispatch(params[0], true);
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
