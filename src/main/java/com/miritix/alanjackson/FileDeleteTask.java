package com.miritix.alanjackson;

import android.os.AsyncTask;

/**
 * SKELETON: deletes files in the background.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onComplete(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) { this.listener = listener; }

    @Override
    protected Boolean doInBackground(String... paths) { return false; }
}
