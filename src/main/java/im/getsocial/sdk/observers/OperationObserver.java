/*
 * Reports an operation's success or failure to a subclass, passing the operation itself to the
 * hook. Each callOn method wraps the matching abstract hook in a Runnable for the inherited run
 * dispatch.
 */
package im.getsocial.sdk.observers;

import im.getsocial.sdk.operation.OperationBase;

/**
 * A abstract class for observing operation execution.
 *
 * @see im.getsocial.sdk.operation.OperationBase
 */
public abstract class OperationObserver extends Observer {

    public OperationObserver(boolean runOnUiThread) {
        super(runOnUiThread);
    }

    protected abstract void onSuccess(final OperationBase operation);

    protected abstract void onFailure(final OperationBase operation);

    /**
     * Called from OperationBase.callObserversOnSuccess; when the observer was built with
     * runOnUiThread, onSuccess runs only after this returns, posted to the creating looper.
     */
    public void callOnSuccess(final OperationBase operation) {
        run(new Runnable() {
            public void run() {
                onSuccess(operation);
            }
        });
    }

    public void callOnFailure(final OperationBase operation) {
        run(new Runnable() {
            public void run() {
                onFailure(operation);
            }
        });
    }

}
