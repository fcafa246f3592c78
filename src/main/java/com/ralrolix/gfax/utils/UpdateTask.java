/*
 * Runs AppUpdater.downloadUpdate off the main thread with the two versions given to execute,
 * printing zip and I/O failures. When the task finishes, it clears the updater's updateTask
 * reference on the main thread.
 */
package com.ralrolix.gfax.utils;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.zip.ZipException;

class UpdateTask extends AsyncTask {
    final AppUpdater updater;

    UpdateTask(AppUpdater updater) {
        this.updater = updater;
    }

    protected Void runInBackground(Integer... params) {
        try {
            updater.downloadUpdate(params[0], params[1]);
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void onFinished(Void r) {
        updater.updateTask = null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The cast succeeds because AppUpdater passes an actual Integer[] array, which the raw
        // varargs call hands through unchanged.
        return runInBackground((Integer[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onFinished((Void) result);
    }
}
