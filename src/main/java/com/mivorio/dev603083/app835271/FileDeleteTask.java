/*
 * Runs File.delete on a new background thread and posts its boolean result to the callback on the
 * main looper. Callers on the UI thread then never block on disk I/O, and the answer arrives where
 * they can touch views.
 */
package com.mivorio.dev603083.app835271;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/** Deletes a file off the main thread and answers on it. */
public class FileDeleteTask {
    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    public void execute(final String path) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // False when the file is missing or cannot be removed.
                final boolean success = new File(path).delete();
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(success);
                    }
                });
            }
        }).start();
    }

    public interface DeleteCallback {
        void onResult(boolean success);
    }
}
