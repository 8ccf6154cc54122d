package com.tallenor.touchremove2;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground on its own thread. onPreExecute runs on the calling (UI) thread before it;
 * progress, partial results and the result are posted back to the UI thread.
 */
public abstract class BackgroundTask {
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected abstract Object doInBackground(Object[] params);

    protected void onPreExecute() {
    }

    protected void onProgressUpdate(Object[] values) {
    }

    protected void onPartialResult(Object[] values) {
    }

    protected void onPostExecute(Object result) {
    }

    public void execute(final Object... params) {
        onPreExecute();
        new Thread() {
            public void run() {
                final Object result = doInBackground(params);
                handler.post(new Runnable() {
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        }.start();
    }

    protected void publishProgress(final Object... values) {
        handler.post(new Runnable() {
            public void run() {
                onProgressUpdate(values);
            }
        });
    }

    protected void publishPartialResult(final Object... values) {
        handler.post(new Runnable() {
            public void run() {
                onPartialResult(values);
            }
        });
    }
}
