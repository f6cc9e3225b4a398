/*
 * Deletes the file at the first path given to execute() on a background thread, then passes the
 * File.delete() result to the optional callback on the main thread. Extra paths are ignored, and
 * false means nothing was deleted.
 */
package com.mivorio.dev661033.app964542;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result there.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface DeleteCallback {
    void onDeleted(boolean deleted);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    if (callback != null) callback.onDeleted(deleted);
  }
}
