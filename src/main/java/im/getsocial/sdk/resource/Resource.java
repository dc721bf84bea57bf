package im.getsocial.sdk.resource;

import im.getsocial.sdk.observers.ResourceChangedObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Base for data objects filled from JSON. The last applied JSON text is kept in source and is used
 * to skip updates that change nothing.
 */
public abstract class Resource {
  
  private String source;
  
  /**
   * Checks if this resource is null.
   * 
   * @return Returns true if this resource represents a null return or false if not.
   */
  public boolean isNull() {
    return source == null;
  }

  /**
   * Weak references, so registering does not keep an observer alive. Cleared entries are pruned
   * during notification.
   */
  private ArrayList<WeakReference<ResourceChangedObserver>> observers;

  public Resource() {
    observers = new ArrayList<WeakReference<ResourceChangedObserver>>();
  }

  /**
   * Starts watching for any changes applied to this resource.
   * 
   * @param resourceChangedObserver an observer to call when change happen
   */
  public synchronized void addResourceChangedObserver(ResourceChangedObserver resourceChangedObserver) {
    this.observers.add(new WeakReference<ResourceChangedObserver>(resourceChangedObserver));
  }

  /**
   * Stops watching for changes applied to this resource.
   * 
   * @param resourceChangedObserver an observer to call when change happen
   */
  public synchronized void removeResourceChangedObserver(ResourceChangedObserver resourceChangedObserver) {
    // observers are stored as weak references, so match on the referenced object
    for (int i = this.observers.size() - 1; i >= 0; i--) {
      // Iterating from the end means a removal never skips an entry. Every duplicate registration
      // of the observer is removed.
      if (this.observers.get(i).get() == resourceChangedObserver) {
        this.observers.remove(i);
      }
    }
  }

  /**
   * Removes all resource changed observers.
   */
  public synchronized void removeObservers() {
    this.observers.clear();
  }

  /**
   * Updates this resource with new data.
   * 
   * @param json JSONObject to populate resource with data
   * @throws Exception on error
   */
  public synchronized void update(JSONObject json) throws Exception {
    // Skip the update when nothing changed: both are null, or the JSON text is identical. A null
    // json after earlier data does not call parse, but it still notifies and clears source.
    if (this.source == null && json == null || this.source != null && this.source.equals(json == null ? null : json.toString()) 
        || json != null && json.toString().equals(this.source)) {
      return;
    }
    if (json != null) {
      parse(json);
    }
    // Observers are notified before source is set, so isNull() still reports the previous state
    // during the callback. If parse throws, source keeps its old value and no observer is called.
    this.callOnResourceChanged();
    this.source = json == null ? null : json.toString();
  }

  /**
   * Called to invoke {@link ResourceChangedObserver#callOnResourceChanged()} on all registered observers.
   */
  protected synchronized void callOnResourceChanged() {
    int nObservers = observers.size();
    for (int i = 0; i < nObservers; ++i) {
      ResourceChangedObserver o = observers.get(i).get();
      if (o != null) {
        o.callOnResourceChanged();
        continue;
      }
      // The cleared reference is removed in place. The index and the count step back so the next
      // entry is not skipped.
      observers.remove(i--);
      nObservers--;
    }
  }

  /**
   * Called to populate current resource with data from json.
   * 
   * @param json JSONObject to populate resource with data
   * @throws Exception on error
   */
  protected abstract void parse(JSONObject json) throws Exception;
}
