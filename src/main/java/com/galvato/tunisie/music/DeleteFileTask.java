/*
 * Each instance runs once, as with any AsyncTask; the result is File.delete's, so false covers
 * both a missing file and one that could not be removed.
 */
package com.galvato.tunisie.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with, off the main thread, and tells its listener
 * on the main thread whether the file was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    public interface Listener
    {
        void onDeleted(boolean deleted);
    }

    private final Listener listener;

    public DeleteFileTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // A null listener is allowed and simply gets nothing.
        if (listener != null)
            listener.onDeleted(deleted);
    }
}
