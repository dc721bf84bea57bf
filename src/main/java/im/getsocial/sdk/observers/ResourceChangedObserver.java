/*
 * Signals that a resource changed, with no arguments, by routing the abstract onResourceChanged
 * through the inherited run dispatch.
 */
package im.getsocial.sdk.observers;

public abstract class ResourceChangedObserver extends Observer {

    public ResourceChangedObserver(boolean runOnUiThread) {
        super(runOnUiThread);
    }

	protected abstract void onResourceChanged();

	public void callOnResourceChanged() {
		run(new Runnable() {
			public void run() {
				onResourceChanged();
			}
		});
	}

}
