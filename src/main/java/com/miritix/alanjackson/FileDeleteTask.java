/*
 * Deletes the given paths on an AsyncTask background thread and passes the combined result to the
 * listener on the main thread.
 */
package com.miritix.alanjackson;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports whether every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onComplete(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) { this.listener = listener; }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // The non-short-circuit &= still tries every path after a failure; with no paths the
        // result stays true.
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) listener.onComplete(success);
    }
}
