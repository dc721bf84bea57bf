/*
 * Passes a received event type and its untyped payload to the abstract onReceive, either run
 * inline or posted to the creating thread's looper.
 */
package im.getsocial.sdk.observers;

import im.getsocial.sdk.events.Event;

public abstract class EventObserver extends Observer {

	public EventObserver(boolean runOnUiThread) {
		super(runOnUiThread);
	}

	public abstract void onReceive(final Event.Type type, final Object object);

	public void callOnReceive(final Event.Type type, final Object object) {
		run(new Runnable() {
			public void run() {
				onReceive(type, object);
			}
		});
	}

}
