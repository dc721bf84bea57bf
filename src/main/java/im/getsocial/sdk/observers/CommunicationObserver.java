/*
 * Delivers the result of network communication to a subclass: callOnComplete and callOnFailure
 * wrap the abstract onComplete or onFailure in a Runnable and pass it to the inherited run, which
 * posts it to the creating thread's looper or runs it at once.
 */
package im.getsocial.sdk.observers;

import im.getsocial.sdk.communication.Communication;

/**
 * A abstract class for observing network communication.
 */
public abstract class CommunicationObserver extends Observer {

	public CommunicationObserver(boolean runOnUiThread) {
		super(runOnUiThread);
	}

	protected abstract void onComplete(final Communication communication);

	protected abstract void onFailure(final Communication communication);

	public void callOnComplete(final Communication communication) {
		run(new Runnable() {
			public void run() {
				onComplete(communication);
			}
		});
	}

	public void callOnFailure(final Communication communication) {
		run(new Runnable() {
			public void run() {
				onFailure(communication);
			}
		});
	}

}
