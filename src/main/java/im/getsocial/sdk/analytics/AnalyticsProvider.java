/*
 * Turns SDK events into JSON entries enriched with the event name, the copied properties, the SDK
 * name, a timestamp and device info, then queues them until the game's disabled-event list is
 * known. The first event tracked without that list sends one CheckGameInfo; its success builds
 * disabledEvents and flushes the queue, and every later entry is flushed at once. Bus events for
 * activity resume and pause and for social bar and content open and close are tracked
 * automatically. pending, disabledEvents and requestingGameInfo are guarded by the instance lock.
 */
package im.getsocial.sdk.analytics;

import android.content.Context;

import im.getsocial.sdk.events.Bus;
import im.getsocial.sdk.events.Event;
import im.getsocial.sdk.observers.EventObserver;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.CheckGameInfo;
import im.getsocial.sdk.util.Log;
import im.getsocial.sdk.util.SystemInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records analytics events with the device's info in the log. Events wait until the game info is
 * known, then those the game disables are dropped.
 */
public class AnalyticsProvider {

  public enum Sdk {
    Android, Unity
  }

  /**
   * Set by the Unity bridge before the SDK is created.
   */
  public static Sdk sdk = Sdk.Android;

  private static final String TAG = "Analytics";

  private static AnalyticsProvider singleton;

  private final Context context;
  /**
   * Entries waiting for the game info; flush empties it.
   */
  private final List<JSONObject> pending = new ArrayList<JSONObject>();
  /**
   * Null until the game info has arrived.
   */
  private Set<String> disabledEvents;
  /**
   * Keeps a second CheckGameInfo from being sent while one is pending.
   */
  private boolean requestingGameInfo;

  /**
   * The first call creates the provider; it must not use OperationHandler, which does not exist yet.
   */
  public static synchronized AnalyticsProvider getInstance(Context context) {
    if (singleton == null) {
      // The application context keeps the provider from holding an Activity for the life of the
      // process.
      singleton = new AnalyticsProvider(context.getApplicationContext());
    }
    return singleton;
  }

  public static AnalyticsProvider getInstance() {
    // Null until getInstance(Context) has run once.
    return singleton;
  }

  private AnalyticsProvider(Context context) {
    this.context = context;
    Event.Type[] tracked = {Event.Type.ACTIVITY_ON_RESUME, Event.Type.ACTIVITY_ON_PAUSE, Event.Type.SOCIAL_BAR_OPEN,
        Event.Type.SOCIAL_BAR_CLOSE, Event.Type.CONTENT_OPEN, Event.Type.CONTENT_CLOSE};
    Bus.getInstance().addObserverFor(tracked, new EventObserver(false) {
      @Override
      public void onReceive(Event.Type type, Object object) {
        // SOCIAL_BAR_OPEN is tracked as "social_bar_open"; a payload that is not a JSONObject
        // becomes empty properties.
        track(type.name().toLowerCase(Locale.ENGLISH), object instanceof JSONObject ? (JSONObject) object : new JSONObject());
      }
    });
  }

  /**
   * The properties are copied at once, as callers keep changing their object.
   */
  public void track(String event, JSONObject properties) {
    JSONObject entry = new JSONObject();
    try {
      entry.put("event", event);
      // The toString round-trip makes a separate copy that later edits to the caller's object do
      // not reach.
      entry.put("properties", new JSONObject(properties.toString()));
      entry.put("sdk", sdk.name());
      entry.put("time", System.currentTimeMillis());
      // A failure here drops the entry after logging it, before anything is queued.
      SystemInfo.mergeIntoJSONObject(context, entry);
    } catch (JSONException exc) {
      Log.e(TAG, exc, "Unable to track %s", event);
      return;
    }
    synchronized (this) {
      pending.add(entry);
      if (disabledEvents != null) {
        flush();
        return;
      }
      // A failed request is retried with the next event.
      if (requestingGameInfo || OperationHandler.getInstance() == null) {
        return;
      }
      requestingGameInfo = true;
    }
    // Sent outside the lock, so the lock is not held while the operation is handed over.
    CheckGameInfo checkGameInfo = new CheckGameInfo(true);
    checkGameInfo.setObserver(new OperationObserver(false) {
      @Override
      protected void onSuccess(OperationBase operation) {
        JSONArray disabled = ((CheckGameInfo) operation).game.getAnalyticsDisabledEvents();
        synchronized (AnalyticsProvider.this) {
          requestingGameInfo = false;
          disabledEvents = new HashSet<String>();
          // A missing array gives an empty set, so every event is logged.
          for (int i = 0; disabled != null && i < disabled.length(); i++) {
            disabledEvents.add(disabled.optString(i));
          }
          flush();
        }
      }

      @Override
      protected void onFailure(OperationBase operation) {
        synchronized (AnalyticsProvider.this) {
          requestingGameInfo = false;
        }
      }
    });
    OperationHandler.getInstance().sendOperation(checkGameInfo);
  }

  /**
   * Callers hold the lock, and disabledEvents is always set before any call.
   */
  private void flush() {
    for (JSONObject entry : pending) {
      if (!disabledEvents.contains(entry.optString("event"))) {
        Log.i(TAG, "Event %s", entry);
      }
    }
    pending.clear();
  }
}
