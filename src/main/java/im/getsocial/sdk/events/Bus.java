/*
 * Holds one observer list per Event.Type and calls each observer of a fired type in the order it
 * was added, with an optional payload.
 */
package im.getsocial.sdk.events;

import im.getsocial.sdk.observers.EventObserver;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide event bus. Observers are called through callOnReceive, so each runs on the thread
 * its EventObserver was bound to, or on the firing thread.
 */
public class Bus {

  private static final Bus singleton = new Bus();

  /**
   * Filled for every type in the constructor, so get(type) is never null.
   */
  private final Map<Event.Type, List<EventObserver>> observers = new EnumMap<Event.Type, List<EventObserver>>(Event.Type.class);

  private Bus() {
    for (Event.Type type : Event.Type.values()) {
      // Copy-on-write lists let observers be added or removed while an event is being fired,
      // without disturbing that loop.
      observers.put(type, new CopyOnWriteArrayList<EventObserver>());
    }
  }

  public static Bus getInstance() {
    return singleton;
  }

  public void addObserverFor(Event.Type type, EventObserver observer) {
    observers.get(type).add(observer);
  }

  public void addObserverFor(Event.Type[] types, EventObserver observer) {
    for (Event.Type type : types) {
      addObserverFor(type, observer);
    }
  }

  /**
   * Removes the observer from every type it was added for.
   */
  public void removeObserver(EventObserver observer) {
    for (List<EventObserver> list : observers.values()) {
      // Removes one occurrence per type, so an observer added twice for a type stays registered
      // once.
      list.remove(observer);
    }
  }

  public void fireEvent(Event.Type type) {
    // The payload is null.
    fireEvent(type, null);
  }

  public void fireEvent(Event.Type type, Object object) {
    for (EventObserver observer : observers.get(type)) {
      observer.callOnReceive(type, object);
    }
  }
}
