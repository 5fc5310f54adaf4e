/*
 * Runs File.delete on a background thread for the first path given and hands true or false to the
 * callback on the main thread. A missing file or a failed delete yields false.
 */
package com.quaveza.bestsoundeffects;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and hands the result back on it.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onResult(boolean deleteResult);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleteResult) {
        callback.onResult(deleteResult);
    }
}
