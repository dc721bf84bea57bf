// Stand-in for the QuickBlox chat SDK.
package com.quickblox.core.task;

import com.quickblox.core.QBCallback;
import com.quickblox.core.QBRequestCanceler;
import com.quickblox.core.result.Result;

/**
 * Several requests that report one final result, with the context, to the callback. Started by performTask,
 * which the constructor does not call.
 */
public abstract class QueriesTask {

    private final QBCallback callback;
    private final Object context;
    protected QBRequestCanceler canceler;

    public QueriesTask(QBCallback callback, Object context) {
        this.callback = callback;
        this.context = context;
    }

    protected abstract Class<? extends Result> getErrorResultClass();

    public abstract QBRequestCanceler performTask();

    /**
     * The handle of the request now running.
     */
    public void setCanceler(QBRequestCanceler canceler) {
        this.canceler = canceler;
    }

    protected void completeTask(Result result) {
        callback.onComplete(result, context);
    }
}
