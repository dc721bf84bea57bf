/*
 * Defines the life of an operation: OperationHandler calls prepare to hand over itself, the
 * session and the shared thread pool, and then calls execute. Subclasses report through
 * callObserversOnSuccess or callObserversOnFailure, which do nothing once no observer is set.
 */
package im.getsocial.sdk.operation;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.observers.OperationObserver;

import java.util.concurrent.ThreadPoolExecutor;

public abstract class OperationBase {

    protected transient Session session;
    protected transient OperationHandler handler;
    protected transient ThreadPoolExecutor communicator;

    protected abstract void setObserver(OperationObserver observer);

    protected abstract OperationObserver getObserver();

    public OperationHandler getHandler() {
        return handler;
    }

    public void prepare(OperationHandler handler, Session session, ThreadPoolExecutor communicator) {
        this.handler = handler;
        this.session = session;
        this.communicator = communicator;
    }

    public abstract void execute();

    /**
     * Cancelling only drops the observer; work that has already started keeps going, but its
     * outcome is no longer reported.
     */
    public void cancel() {
        setObserver(null);
    }

    protected void callObserversOnSuccess() {
        if (getObserver() != null) {
            getObserver().callOnSuccess(this);
        }
    }

    protected void callObserversOnFailure() {
        if (getObserver() != null) {
            getObserver().callOnFailure(this);
        }
    }
}
