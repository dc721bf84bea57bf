/*
 * Builds an ordered list of Resource objects of one type from JSON. A static registry maps each
 * resource uri to a weak reference. While an instance is still referenced, the same uri gives that
 * same instance to every factory. Each load updates it from the entry's data object. List methods
 * change only this factory's own list, never the registry.
 */
package im.getsocial.sdk.resource;

import im.getsocial.sdk.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceFactory<X extends Resource> implements Iterable<X> {

  /**
   * Weak values let unused resources be collected; a cleared entry is replaced the next time its
   * uri is loaded.
   */
  private static HashMap<String, WeakReference<Resource>> resources = new HashMap<String, WeakReference<Resource>>();

  public static boolean contains(String uri) {
    final WeakReference<Resource> reference = resources.get(uri);
    return reference != null && reference.get() != null;
  }

  private Class<X> type;
  private ArrayList<X> myResources;

  public ResourceFactory(Class<X> type) {
    this.myResources = new ArrayList<X>();
    this.type = type;
  }

  /**
   * Takes either one entry {"uri": ..., "data": {...}} or a wrapper whose "data" array holds such
   * entries, so an array of two entries gives size() 2. A null json adds one null element.
   */
  public ResourceFactory(Class<X> type, JSONObject json) throws ParsingException {
    this.myResources = new ArrayList<X>();
    this.type = type;
    JSONArray rs = json == null ? null : json.optJSONArray("data");
    try {
      if (rs == null) {
        instance(json);
      } else {
        int count = rs.length();
        for (int i = 0; i < count; ++i) {
          // json is reassigned so the error log below shows the entry that failed.
          json = rs.getJSONObject(i);
          this.instance(json);
        }
      }
    } catch (Exception ex) {
      // ParsingException passes through unchanged. Any other failure, including the
      // RuntimeException from instance, is logged and wrapped.
      if (ex instanceof ParsingException) {
        throw (ParsingException) ex;
      }
      // dump data for current exception
      try {
        Log.e("ResourceFactory", "ResourceFactory encountered an exception during instancing for the following data");
        Log.e("ResourceFactory", json.getString("uri"));
        Log.e("ResourceFactory", json.toString(4));
      } catch (Exception ignored) {
      }
      throw new ParsingException(ex);
    }
  }

  @SuppressWarnings("unchecked")
  private X instance(JSONObject json) throws Exception {
    if (json == null) {
      myResources.add(null);
      return null;
    }
    String uri = json.getString("uri");
    final WeakReference<Resource> reference = resources.get(uri);
    X instance;
    // A new instance from the type's no-arg constructor is made when the uri is unseen or its
    // referent was collected.
    if (reference == null || (instance = (X) reference.get()) == null) {
      try {
        resources.put(uri, new WeakReference<Resource>(instance = type.newInstance()));
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }
    // update gets the entry's "data" object, or null when it is absent.
    instance.update(json.optJSONObject("data"));
    myResources.add(instance);
    return instance;
  }

  public int size() {
    return this.myResources.size();
  }

  public X get(int index) {
    return this.myResources.get(index);
  }

  public boolean has(X resource) {
    return myResources.indexOf(resource) != -1;
  }

  public void add(JSONObject json) throws Exception {
    instance(json);
  }

  public boolean add(X resource) {
    return this.myResources.add(resource);
  }

  public boolean addAll(int location, ResourceFactory<? extends X> collection) {
    return this.myResources.addAll(location, collection.myResources);
  }

  public boolean prepend(ResourceFactory<? extends X> collection) {
    return this.myResources.addAll(0, collection.myResources);
  }

  public boolean append(ResourceFactory<? extends X> collection) {
    return this.myResources.addAll(collection.myResources);
  }

  public boolean remove(X resource) {
    return this.myResources.remove(resource);
  }

  public boolean removeAll(Collection<? extends X> collection) {
    return myResources.removeAll(collection);
  }

  public void clear() {
    this.myResources.clear();
  }

  public void reverse() {
    Collections.reverse(myResources);
  }

  @Override
  public Iterator<X> iterator() {
    return myResources.iterator();
  }

}
