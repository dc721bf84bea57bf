/*
 * Adds a third outcome to OperationObserver: callOnQueue, invoked by QueueableOperation.queue
 * after the operation is stored, hands the operation to the abstract onQueue through the same
 * inherited run dispatch.
 */
package im.getsocial.sdk.observers;

import im.getsocial.sdk.operation.OperationBase;

/**
 * An abstract class for observing queuable operation execution.
 *
 * @see im.getsocial.sdk.operation.QueueableOperation
 */
public abstract class QueueableOperationObserver extends OperationObserver {

    public QueueableOperationObserver(boolean runOnUiThread) {
        super(runOnUiThread);
    }

    protected abstract void onQueue(final OperationBase operation);

    public void callOnQueue(final OperationBase operation) {
        run(new Runnable() {
            public void run() {
                onQueue(operation);
            }
        });
    }

}
