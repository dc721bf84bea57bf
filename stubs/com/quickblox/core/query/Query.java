// Stand-in for the QuickBlox chat SDK.
package com.quickblox.core.query;

import com.quickblox.core.QBCallback;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.result.Result;
import com.quickblox.core.server.Perform;

/**
 * A request to the stand-in server. The asynchronous forms run perform on a new thread and call back there.
 */
public abstract class Query<T> implements Perform<T> {

    protected QBRequestGetBuilder requestBuilder;

    public void setRequestBuilder(QBRequestGetBuilder requestBuilder) {
        this.requestBuilder = requestBuilder;
    }

    @Override
    public Query performAsyncWithCallback(QBCallback callback) {
        return performAsyncWithCallback(callback, null);
    }

    @Override
    public Query performAsyncWithCallback(final QBCallback callback, final Object contextInfo) {
        new Thread(() -> {
            QBResponseException error = null;
            try {
                perform(null);
            } catch (QBResponseException e) {
                error = e;
            }
            // The SDK delivers its callbacks on the Android main thread; here onComplete runs on
            // the worker thread that ran perform.
            callback.onComplete(new Result(error), contextInfo);
        }).start();
        return this;
    }

    @Override
    public Query performAsyncWithCallback(final QBEntityCallback<T> callback) {
        new Thread(() -> {
            try {
                // As above, onSuccess and onError run on this worker thread rather than the main
                // thread, and the Bundle passed to onSuccess is always null.
                callback.onSuccess(perform(null), null);
            } catch (QBResponseException e) {
                callback.onError(e);
            }
        }).start();
        return this;
    }
}
