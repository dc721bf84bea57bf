/*
 * Holds a plain OperationObserver for operations that are not queueable; cancel in OperationBase
 * sets it to null, so later callbacks are skipped.
 */
package im.getsocial.sdk.operation;

import im.getsocial.sdk.observers.OperationObserver;

public abstract class Operation extends OperationBase {

	protected transient OperationObserver observer;


	@Override
	public void setObserver(OperationObserver observer) {
		this.observer = observer;
	}

    @Override
    protected OperationObserver getObserver() {
        return observer;
    }
}
