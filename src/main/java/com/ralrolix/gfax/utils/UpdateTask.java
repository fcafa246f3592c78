package com.ralrolix.gfax.utils;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.zip.ZipException;

class UpdateTask extends AsyncTask {
    final AppUpdater context;

    UpdateTask(AppUpdater context) {
        this.context = context;
    }

    protected Void runInBackground(Integer... params) {
        try {
            context.downloadUpdate(params[0], params[1]);
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void onFinished(Void r) {
        context.updateTask = null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runInBackground((Integer[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onFinished((Void) result);
    }
}
