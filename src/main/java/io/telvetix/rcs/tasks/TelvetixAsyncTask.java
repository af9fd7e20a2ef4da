package io.telvetix.rcs.tasks;

import android.os.AsyncTask;

import io.telvetix.client.BaseResponseHandler;
import io.telvetix.client.Telvetix;

import java.util.concurrent.CountDownLatch;

/**
 * Base of the app's server tasks. On the background thread it runs doRequest with a fresh
 * handler, waits until the handler has been completed (completionHook or onFailure, called by the
 * SDK or by the subclass itself), then returns prepareResult, which AsyncTask hands to
 * onPostExecute on the UI thread. cancel(true) interrupts the wait; the task then ends in
 * onCancelled instead.
 */
public abstract class TelvetixAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    // May be null: a subclass can build its own client (UserLoginTask).
    private final Telvetix telvetix;

    protected TelvetixAsyncTask(Telvetix telvetix) {
        this.telvetix = telvetix;
    }

    /**
     * Starts the request on the background thread. The handler must be completed, either by the
     * SDK call it is passed to or by calling completionHook/onFailure on it.
     */
    protected abstract void doRequest(Telvetix telvetix, BaseResponseHandler handler);

    /**
     * Turns the completed handler into the task's result. Runs on the background thread.
     */
    protected abstract Result prepareResult(BaseResponseHandler handler);

    @Override
    protected final Result doInBackground(Params... params) {
        final CountDownLatch latch = new CountDownLatch(1);
        BaseResponseHandler handler = new BaseResponseHandler() {
            @Override
            public void completionHook(boolean success) {
                super.completionHook(success);
                latch.countDown();
            }

            @Override
            public void onFailure(Throwable t) {
                super.onFailure(t);
                latch.countDown();
            }
        };

        try {
            doRequest(telvetix, handler);
        } catch (RuntimeException e) {
            handler.onFailure(e);
        }

        // Waits after doRequest has returned, so prepareResult never runs beside it.
        try {
            latch.await();
        } catch (InterruptedException e) {
            return null;
        }
        if (isCancelled()) {
            return null;
        }
        return prepareResult(handler);
    }
}
