/*
 * Persists HTTP responses in a SQLite table keyed by url and request body, and keeps large bodies
 * as files in the app cache directory. The public cache, purge, has and retrieve calls only queue
 * Action objects on a shared list. A single worker thread drains that list and runs the SQL, while
 * has and retrieve block on their Action until the worker marks it executed. Each row carries an
 * expiry time derived from a ttl. A second thread wakes periodically, re-requests expired rows
 * that ResourceFactory still knows and queues a purge for the rest.
 */
package im.getsocial.sdk.communication;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;
import im.getsocial.sdk.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cache {

  private static final String LOG_TAG = "Cache";

  private static final String DATABASE_NAME = "GetSocialCache";
  /**
   * Raising this number makes initializeDatabase delete and recreate an existing file, discarding
   * every cached row.
   */
  private static final int DATABASE_VERSION = 12;

  /**
   * Bodies longer than this many bytes go to a file, and the row stores only the file's name.
   */
  private static final int SQLITE_RESPONSE_BODY_SIZE_LIMIT = 2048;

  /**
   * In seconds, since getExpirationTimestamp multiplies the ttl by 1000; used when a response
   * gives no ttl.
   */
  protected static long TTL_DEFAULT_VALUE = 604800;
  /**
   * Milliseconds the pruner sleeps between passes; its log divides by 1000 to show seconds.
   */
  protected static long TTL_PRUNER_INTERVAL = 10000;
  /**
   * When true, an existing database is recreated on every start whatever its stored version.
   */
  protected static boolean IS_TESTING = false;

  private static final int CACHE = 1;
  private static final int PURGE = 2;
  private static final int HAS = 3;
  private static final int RETRIEVE = 4;

  private static Cache singleton;

  private Context applicationContext;

  private SQLiteDatabase sqliteDatabase;

  /**
   * The no-argument getInstance returns null until this has been called once with a context.
   */
  public static Cache getInstance(Context applicationContext) {
    if (singleton == null) {
      singleton = new Cache(applicationContext);
    }

    return singleton;
  }

  public static Cache getInstance() {
    return singleton;
  }

  /**
   * Formats now plus ttl seconds as local time, so ttl 60 gives the moment one minute ahead. The
   * zero-padded, year-first pattern makes these strings sort in time order, which the pruner's
   * text comparison on expires relies on; a ttl of 0 serves as now.
   */
  private static String getExpirationTimestamp(long ttl) {
    final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    return format.format(new Date(System.currentTimeMillis() + ttl * 1000));
  }

  /**
   * Queue shared by callers and the worker thread; every access holds its monitor, which also
   * carries the wake-up notify.
   */
  private ArrayList<Action> actions = new ArrayList<Action>();

  private Cache(Context applicationContext) {
    Log.i(LOG_TAG, "Instatiating cache");

    this.applicationContext = applicationContext;

    // The database is opened before either thread starts because both query sqliteDatabase.
    initializeDatabase();
    initializeWorker();
    initializePruner();
  }

  private void initializeDatabase() {
    final File databaseFile = applicationContext.getDatabasePath(DATABASE_NAME);
    // Creates the databases directory so openDatabase can create the file on a fresh install.
    databaseFile.getParentFile().mkdirs();

    if (!databaseFile.exists()) {
      createDatabase(databaseFile);

    } else {
      sqliteDatabase = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
      final int databaseVersion = sqliteDatabase.getVersion();

      // There is no migration: an older file is deleted and rebuilt empty.
      if (databaseVersion < DATABASE_VERSION || IS_TESTING) {
        updateDatabase(databaseFile, databaseVersion, DATABASE_VERSION);
      }
    }
  }

  private void createDatabase(File databaseFile) {
    Log.i(LOG_TAG, "Creating \"" + DATABASE_NAME + "\" database, version " + DATABASE_VERSION + ".");

    sqliteDatabase = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, SQLiteDatabase.CREATE_IF_NECESSARY);
    // The composite key makes a second CACHE for the same url and body replace the row. A null
    // requestBody is stored and bound as "" so that lookups match it.
    sqliteDatabase.execSQL("CREATE TABLE `cache` ( `url` TEXT, `requestBody` TEXT, `responseIsFile` INTEGER, `response` TEXT, `expires` DATETIME, PRIMARY KEY (`url`, `requestBody`))");

    sqliteDatabase.setVersion(DATABASE_VERSION);
  }

  private void updateDatabase(File databaseFile, int oldVersion, int newVersion) {
    Log.i(LOG_TAG, "Updating \"" + DATABASE_NAME + "\" database, oldVersion: " + oldVersion + ", newVersion: " + newVersion + ".");

    sqliteDatabase.close();
    databaseFile.delete();

    createDatabase(databaseFile);
  }

  /**
   * Worker-owned index into actions from which the RETRIEVE scan continues; the worker adjusts it
   * as it removes entries.
   */
  int offset = 0;

  /**
   * Scheduling rules: a queued RETRIEVE is served ahead of the head of the queue. The closest
   * earlier CACHE or PURGE for the same url runs just before it, so the read sees the latest
   * write, and older ones are dropped. Matching is on the row's key: url and requestBody.
   */
  private void initializeWorker() {
    new Thread() {
      @Override
      public void run() {
        while (true) {
          boolean fake = false;
          Action action0 = null;
          Action action1 = null;

          // Only the choice of actions happens under this lock; they run after it is released.
          synchronized (actions) {
            if (actions.size() == 0) {
              try {
                // Woken by the notify in addAction.
                actions.wait();

              } catch (InterruptedException exc) {
                throw new RuntimeException(exc);
              }
            }

            final int actionsSize = actions.size();

            while (offset < actionsSize) {
              if (actions.get(offset).action != RETRIEVE) {
                offset++;
                continue;
              }

              // The RETRIEVE leaves the queue first, so the backward scan walks only earlier
              // entries.
              action1 = actions.remove(offset);

              // Scanning from nearest to oldest means the first match kept in action0 is the
              // latest write; older matches are discarded.
              for (int i = offset - 1; i >= 0; i--) {
                if (actions.get(i).isForSameEntryAs(action1) && (actions.get(i).action == CACHE || actions.get(i).action == PURGE)) {
                  if (action0 == null) {
                    action0 = actions.remove(i);
                    offset--;

                  } else {
                    actions.remove(i);
                    offset--;
                  }
                }
              }

              break;
            }

            // No RETRIEVE was found, so the head of the queue is taken in arrival order.
            if (action1 == null) {
              action0 = actions.remove(0);
              offset--;

              // If the next queued action for the same url and requestBody is another CACHE or
              // PURGE, this one would be superseded, so it is skipped. Its waiter is still released.
              if (action0.action == CACHE || action0.action == PURGE) {
                for (int i = 0, l = actions.size(); i < l; i++) {
                  if (actions.get(i).isForSameEntryAs(action0)) {
                    if (actions.get(i).action == CACHE || actions.get(i).action == PURGE) {
                      fake = true;
                    }

                    break;
                  }
                }
              }
            }
          }

          // action0 runs first, so a write paired with a RETRIEVE lands before the read. Both run
          // outside the queue lock, so callers can keep enqueuing meanwhile.
          execute(action0, fake);
          execute(action1, false);
        }
      }
    }.start();
  }

  /**
   * Runs only on the worker thread. Setting executed and notifying under the action's monitor
   * releases a waiting caller even when the action was skipped as fake.
   */
  private void execute(Action action, boolean fake) {
    if (action == null) {
      return;
    }

    synchronized (action) {
      if (!fake) {
        switch (action.action) {
          case CACHE:
            cache(action);
            break;

          case PURGE:
            purge(action);
            break;

          case HAS:
            has(action);
            break;

          case RETRIEVE:
            retrieve(action);
            break;
        }
      }

      action.executed = true;
      action.notify();
    }
  }


  /**
   * Returns at once; CACHE and PURGE callers never wait for the write.
   */
  private void addAction(Action action) {
    synchronized (actions) {
      actions.add(action);
      actions.notify();
    }
  }

  /**
   * executed is checked under the same monitor that execute uses. If the worker finishes before
   * this thread reaches wait, the flag is already set and the wait is skipped instead of hanging.
   */
  private void addAndWaitForAction(Action action) {
    addAction(action);

    synchronized (action) {
      if (!action.executed) {
        try {
          action.wait();

        } catch (InterruptedException exc) {
          throw new RuntimeException(exc);
        }
      }
    }
  }

  /**
   * One queued request; the worker writes results back into responseData or exception for the
   * waiting caller to read.
   */
  private class Action {
    private int action;

    private String url;
    private String requestBody;

    /**
     * Input for CACHE; output for HAS, where an empty array means present, and for RETRIEVE.
     */
    private byte[] responseData;

    private long ttl;

    private RuntimeException exception;

    private volatile boolean executed;

    private Action(int action, String url, String requestBody, byte[] responseData) {
      this.action = action;
      this.url = url;
      this.requestBody = requestBody;
      this.responseData = responseData;

      // Only API responses with a body are parsed for a ttl, so a body {"ttl":60} gives 60
      // seconds. Bodies that are not JSON, and other urls, fall back to TTL_DEFAULT_VALUE.
      if (url != null && url.startsWith(GetSocial.API) && responseData != null) {
        try {
          final JSONObject object = new JSONObject(new String(this.responseData));
          this.ttl = object.optLong("ttl", TTL_DEFAULT_VALUE);

        } catch (JSONException exc) {
          this.ttl = TTL_DEFAULT_VALUE;
        }

      } else {
        this.ttl = TTL_DEFAULT_VALUE;
      }
    }

    /**
     * Whether other is for the same row: the same url and requestBody, a null body being "".
     */
    private boolean isForSameEntryAs(Action other) {
      return url.equals(other.url) && (requestBody != null ? requestBody : "").equals(other.requestBody != null ? other.requestBody : "");
    }
  }


  /**
   * Captures the url, request body and response body now; the write happens later on the worker.
   */
  public void cache(Communication communication) {
    addAction(new Action(CACHE, communication.getUrl(), communication.getRequestBody(), communication.getResponseBody()));
  }

  public void cache(String url, String requestBody, byte[] responseBody) {
    addAction(new Action(CACHE, url, requestBody, responseBody));
  }

  private void cache(Action action) {
    // A null body leaves any existing row untouched.
    if (action.responseData == null) {
      return;
    }

    String fileName = null;

    if (action.responseData.length > SQLITE_RESPONSE_BODY_SIZE_LIMIT) {
      // The file name is the decimal hashCode of url plus body; a null body concatenates as the
      // text null.
      fileName = Integer.toString((action.url + action.requestBody).hashCode());

      File cacheFile = new File(applicationContext.getCacheDir(), fileName);
      FileOutputStream fileOutputStream;

      try {
        fileOutputStream = new FileOutputStream(cacheFile);
        Utilities.writeStream(fileOutputStream, action.responseData);

      } catch (IOException exc) {
        Log.w(LOG_TAG, "Unable to write cache file!");
        return;
      }
    }

    final ContentValues values = new ContentValues();
    values.put("url", action.url);
    values.put("requestBody", action.requestBody != null ? action.requestBody : "");
    values.put("responseIsFile", fileName != null);
    // For file rows this column holds the file name's bytes, which has and retrieve turn back into
    // a name under the cache directory.
    values.put("response", fileName != null ? fileName.getBytes() : action.responseData);
    values.put("expires", getExpirationTimestamp(action.ttl));

    sqliteDatabase.insertWithOnConflict("cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);

    // Only API responses are split into per-entity entries below.
    if (!action.url.startsWith(GetSocial.API)) {
      return;
    }

    final JSONObject object;
    JSONArray array;

    try {
      // Each member of an object-valued data field, or each element of an array-valued one, is
      // cached again under GetSocial.API plus its uri with an empty body, so the entity can be
      // read on its own. These writes are queued, not run inline.
      object = new JSONObject(new String(action.responseData)).optJSONObject("data");

      if (object != null) {
        final Iterator<String> keys = object.keys();

        while (keys.hasNext()) {
          final String key = keys.next();

          try {
            final JSONObject internalObject = object.getJSONObject(key);

            // A member that is not an object or has no uri is skipped alone.
            cache(GetSocial.API + internalObject.getString("uri"), "", internalObject.toString().getBytes());

          } catch (JSONException ignored) {
          }
        }

      } else {
        array = new JSONObject(new String(action.responseData)).optJSONArray("data");

        if (array != null) {
          for (int i = 0, l = array.length(); i < l; i++) {
            final JSONObject internalObject = array.getJSONObject(i);

            // A JSONException here is caught outside the loop, so the remaining elements are not
            // processed.
            cache(GetSocial.API + internalObject.getString("uri"), "", internalObject.toString().getBytes());
          }
        }
      }

    } catch (JSONException ignored) {
    }
  }


  public void purge(String url, String requestBody) {
    addAction(new Action(PURGE, url, requestBody, null));
  }

  private void purge(Action action) {
    sqliteDatabase.execSQL("DELETE FROM `cache` WHERE `url` = ? AND `requestBody` = ?", new String[]{action.url, action.requestBody != null ? action.requestBody : ""});
  }


  public boolean has(String url, String requestBody) {
    Action action = new Action(HAS, url, requestBody, null);

    // Blocks until the worker has run the lookup.
    addAndWaitForAction(action);

    // has(Action) leaves responseData null on a miss and sets an empty array on a hit.
    return action.responseData != null;
  }

  private void has(Action action) {
    final boolean has;

    final Cursor cursor = sqliteDatabase.rawQuery("SELECT `responseIsFile`, `response` FROM `cache` WHERE `url` = ? AND `requestBody` = ?", new String[]{action.url, action.requestBody != null ? action.requestBody : ""});

    if (cursor.moveToNext()) {
      // Inline rows count as present; file rows count only if the file still exists.
      if (cursor.getInt(cursor.getColumnIndex("responseIsFile")) == 0) {
        has = true;
      } else {
        File cacheFile = new File(applicationContext.getCacheDir(), new String(cursor.getBlob(cursor.getColumnIndex("response"))));

        has = cacheFile.exists();
      }

    } else {
      has = false;
    }

    cursor.close();

    if (has) {
      action.responseData = new byte[0];
    }
  }


  public byte[] retrieve(Communication communication) throws NoSuchEntryException {
    return retrieve(communication.getUrl(), communication.getRequestBody());
  }

  /**
   * Blocks until the worker runs the lookup, then rethrows here the exception the worker recorded,
   * so a miss reaches the caller as NoSuchEntryException.
   */
  public byte[] retrieve(String url, String requestBody) throws NoSuchEntryException {
    Action action = new Action(RETRIEVE, url, requestBody, null);

    addAndWaitForAction(action);

    if (action.exception != null) {
      throw action.exception;
    }

    return action.responseData;
  }

  /**
   * Inline rows are read from the blob, and file rows from the named file in the cache directory.
   */
  private void retrieve(Action action) {
    final byte[] response;

    final Cursor cursor = sqliteDatabase.rawQuery("SELECT `responseIsFile`, `response` FROM `cache` WHERE `url` = ? AND `requestBody` = ?", new String[]{action.url, action.requestBody != null ? action.requestBody : ""});

    if (cursor.moveToNext()) {
      if (cursor.getInt(cursor.getColumnIndex("responseIsFile")) == 1) {
        try {
          final File cacheFile = new File(applicationContext.getCacheDir(), new String(cursor.getBlob(cursor.getColumnIndex("response"))));
          final FileInputStream cacheInputStream = new FileInputStream(cacheFile);

          response = Utilities.readStream(cacheInputStream);

          cacheInputStream.close();

        } catch (Exception exc) {
          // With the row gone, later has and retrieve calls miss directly instead of retrying an
          // unreadable file.
          sqliteDatabase.execSQL("DELETE FROM `cache` WHERE `url` = ? AND `requestBody` = ?", new String[]{action.url, action.requestBody != null ? action.requestBody : ""});

          // Report the miss to the waiting caller instead of killing the worker thread
          cursor.close();
          action.exception = new NoSuchEntryException();
          return;
        }

      } else {
        response = cursor.getBlob(cursor.getColumnIndex("response"));
      }

    } else {
      cursor.close();

      action.exception = new NoSuchEntryException();
      return;
    }

    cursor.close();

    action.responseData = response;
  }

  public static class NoSuchEntryException extends RuntimeException {
  }

  /**
   * The thread sleeps first, so the first pass begins one interval after construction.
   */
  private void initializePruner() {
    new Thread() {
      static final String LOG = "PRUNER";
      // Single-thread executor: refresh requests run one at a time, off the pruner thread.
      ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
      List<Future<?>> futures = new ArrayList<Future<?>>();

      @Override
      public void run() {
        while (true) {
          try {
            sleep(Cache.TTL_PRUNER_INTERVAL);
            Log.d(LOG_TAG, "PRUNER is now running");
            futures.clear();

            // Rows whose expires text sorts before now are expired.
            final Cursor cursor = sqliteDatabase.rawQuery("SELECT `url`, `requestBody`, `expires` FROM `cache` WHERE `expires` < ?", new String[]{getExpirationTimestamp(0)});
            Log.d(LOG_TAG, "PRUNER found " + cursor.getCount() + " expired URLs");

            while (cursor.moveToNext()) {
              final String url = cursor.getString(cursor.getColumnIndex("url"));
              final String requestBody = cursor.getString(cursor.getColumnIndex("requestBody"));

              // Strips the API prefix to get the resource path that ResourceFactory is asked
              // about.
              final String resource = url.replaceFirst(GetSocial.API, "");

              if (ResourceFactory.contains(resource)) {
                Log.d(LOG_TAG, "PRUNER is updating a referenced URL " + resource);
                futures.add(threadPoolExecutor.submit((createUpdateRequest(resource, requestBody))));
              } else {
                Log.d(LOG_TAG, "PRUNER is deleting a not referenced URL " + resource);
                // purge only queues the delete; the worker removes the row later.
                purge(url, requestBody);
              }
            }
            cursor.close();

            // Waiting on every refresh keeps passes from overlapping. A failed future throws and
            // ends the pass through the catch below.
            for (Future<?> future : futures) {
              future.get();
            }

            Log.d(LOG_TAG, "PRUNER finished his job and now is waiting for the next season (" + Cache.TTL_PRUNER_INTERVAL / 1000 + " seconds)");
          } catch (Exception e) {
            Log.d(LOG_TAG, e, "PRUNER has encountered an error and now is waiting for the next season (" + Cache.TTL_PRUNER_INTERVAL / 1000 + " seconds)");
          }
        }
      }

      // Builds a READ with the row's body and preferCache off, so the network is tried first. On
      // completion the response goes to a ResourceFactory for Entity, and exceptions there are
      // ignored.
      private GetSocialCommunication createUpdateRequest(String resource, String requestBody) {
        GetSocialCommunication communication = new GetSocialCommunication(resource);
        communication.setRequestBody(requestBody);
        communication.setOperation(GetSocialCommunication.Operation.READ);
        communication.setPreferCache(false);
        communication.setObserver(new CommunicationObserver(false) {
          @Override
          protected void onComplete(Communication communication) {
            try {
              new ResourceFactory(Entity.class, communication.getResponseBodyAsJSONObject()).get(0);
            } catch (Exception e) {
              ;
            }
          }

          @Override
          protected void onFailure(Communication communication) {
          }
        });

        return communication;
      }
    }.start();
  }

}
