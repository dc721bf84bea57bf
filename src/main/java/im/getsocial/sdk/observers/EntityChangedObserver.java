/*
 * Forwards a session entity change (its type plus the old and new entity) to the abstract
 * onEntityChanged through the inherited run, so with runOnUiThread set it runs later on the
 * creating thread's looper, not on the caller's thread.
 */
package im.getsocial.sdk.observers;

import im.getsocial.sdk.Session;

/**
 * A abstract class for observing session entity changes.
 *
 * @see Session
 * @see Session.Entity
 */
public abstract class EntityChangedObserver extends Observer {

	public EntityChangedObserver(boolean runOnUiThread) {
		super(runOnUiThread);
	}

	protected abstract void onEntityChanged(final Session.Entity.Type type, final Session.Entity oldEntity, final Session.Entity newEntity);

	public void callOnEntityChanged(final Session.Entity.Type type, final Session.Entity oldEntity, final Session.Entity newEntity) {
		run(new Runnable() {
			public void run() {
				onEntityChanged(type, oldEntity, newEntity);
			}
		});
	}

}
