/*
 * Keeps the credentials (guid and secret) of each entity kind in a process-wide singleton, mirrors
 * them to private SharedPreferences, and uses them to sign outgoing requests. ensureSession and
 * ensureGame hand the shared TransferableLock to a worker thread that restores or creates the
 * session or authenticates the game, then hand it back. Every read and write goes through that
 * same lock. Entity changes are broadcast to a static observer list. A request counter is
 * persisted with every signature.
 */
package im.getsocial.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.observers.EntityChangedObserver;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.AuthenticateGame;
import im.getsocial.sdk.operations.CreateSession;
import im.getsocial.sdk.util.Log;
import im.getsocial.sdk.util.TransferableLock;

import java.util.ArrayList;
import java.util.Locale;

public class Session {

  private final static String LOG_TAG = "Session";

  private final static String COUNTER = "counter";
  private final static String GUID_SUFFIX = "_guid";
  private final static String SECRET_SUFFIX = "_secret";
  private final static String TERRIBLE_HACK_FOR_QUICKBLOX_SUFFIX = "_terribleHackForQuickBlox";
  private static Session singleton;

  /**
   * Works only after a call with a Context has built the singleton; before that it throws
   * NullPointerException.
   */
  public synchronized static Session getInstance() {
    return getInstance(null);
  }

  /**
   * The context is used only on first creation; later calls return the existing instance whatever
   * they pass.
   */
  public synchronized static Session getInstance(Context context) {
    if (singleton == null) {
      if (context != null) {
        singleton = new Session(context);
      } else {
        throw new NullPointerException();
      }
    }
    return singleton;
  }

  /**
   * Static, so observers registered before the singleton exists still receive restore and put
   * events; every access synchronizes on the list itself.
   */
  private static ArrayList<EntityChangedObserver> observers = new ArrayList<>();

  public static void addEntityChangedObserver(EntityChangedObserver onEntityChangedObserver) {
    synchronized (observers) {
      observers.add(onEntityChangedObserver);
    }
  }

  public static void removeOnEntityChangedObserver(EntityChangedObserver onEntityChangedObserver) {
    synchronized (observers) {
      observers.remove(onEntityChangedObserver);
    }
  }


  /**
   * Guards entities and counter; the labels passed to lock and unlock name the caller, and
   * transfer moves ownership to another thread.
   */
  private TransferableLock transferableLock = new TransferableLock();

  private SharedPreferences sharedPreferences;
  /**
   * Number of the last signed request; signCommunication pre-increments it, so the first signed
   * request carries 1. It is saved after each signature and restored together with the session.
   */
  private int counter = 0;
  /**
   * Indexed by Entity.Type ordinal; a null slot means that kind is absent.
   */
  private SparseArray<Entity> entities = new SparseArray<>();

  private Session(Context context) {
    sharedPreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
  }

  public TransferableLock getLock() {
    return transferableLock;
  }


  /**
   * Acts only while no session is loaded. The calling thread takes the lock, transfers it to the
   * worker before starting it, and the worker transfers it back to the caller before unlocking, so
   * the lock is released under the thread that took it.
   */
  public void ensureSession() {
    if (!has(Entity.Type.SESSION)) {
      this.transferableLock.lock("ensureSession");
      final Thread returnLockTo = Thread.currentThread();
      Thread thread = new Thread() {
        @Override
        public void run() {
          Entity entity;
          entity = getEntityFromSharedPreferences(Entity.Type.SESSION);
          // Other entities are restored only when a stored session exists; without one a new
          // session is created and nothing else is loaded.
          if (entity != null) {
            entities.put(Entity.Type.SESSION.ordinal(), entity);
            Log.d(LOG_TAG, "Restored session from persistent storage: " + entities.get(Entity.Type.SESSION.ordinal()));
            counter = sharedPreferences.getInt(COUNTER, 0);
            Log.d(LOG_TAG, "Restored session counter from persistent storage: " + counter);
            for (Entity.Type type : Entity.Type.values()) {
              if (type != Entity.Type.SESSION) {
                entity = getEntityFromSharedPreferences(type);
                // Null is stored too, so a type missing from storage stays absent in memory.
                entities.put(type.ordinal(), entity);
                if (entity != null) {
                  Log.d(LOG_TAG, "Restored entity from persistent storage: " + type.name() + ", " + entities.get(type.ordinal()));
                  synchronized (observers) {
                    for (EntityChangedObserver observer : observers) {
                      // Observers see a restore as a change from null to the stored entity; the
                      // session itself is not announced.
                      observer.callOnEntityChanged(type, null, entity);
                    }
                  }
                }
              }
            }
          } else {
            OperationHandler.getInstance().execute(new CreateSession());
          }
          transferableLock.transfer(returnLockTo);
          transferableLock.unlock("ensureSession");
        }
      };
      this.transferableLock.transfer(thread);
      thread.start();

    }
  }

  /**
   * Does nothing until a session is loaded, or once a game is already held; the lock handoff is
   * the same as in ensureSession.
   */
  public void ensureGame(final String gameId, final String gameKey) {
    if (has(Entity.Type.SESSION) && !has(Entity.Type.GAME)) {
      this.transferableLock.lock("ensureGame");
      final Thread returnLockTo = Thread.currentThread();
      Thread thread = new Thread() {
        @Override
        public void run() {
          OperationHandler.getInstance().execute(new AuthenticateGame(gameId, gameKey));
          transferableLock.transfer(returnLockTo);
          transferableLock.unlock("ensureGame");
        }
      };
      this.transferableLock.transfer(thread);
      thread.start();
    }
  }

  /**
   * Both guid and secret must be stored to rebuild an entity; the third value is optional and may
   * be null.
   */
  private Entity getEntityFromSharedPreferences(Entity.Type type) {
    String guid = sharedPreferences.getString(type.name() + GUID_SUFFIX, null);
    String secret = sharedPreferences.getString(type.name() + SECRET_SUFFIX, null);
    String terribleHackForQuickBlox = sharedPreferences.getString(type.name() + TERRIBLE_HACK_FOR_QUICKBLOX_SUFFIX, null);
    if (guid != null && secret != null) {
      return new Entity(type, guid, secret, terribleHackForQuickBlox);
    }
    return null;
  }

  /**
   * Takes the same lock as the writers, so a check never sees a half-applied put or clear.
   */
  public boolean has(Entity.Type entityType) {
    this.transferableLock.lock("has");
    boolean result = entities.get(entityType.ordinal()) != null;
    Log.d(LOG_TAG, "Checking entity presence with type " + entityType.name() + ": " + result);
    this.transferableLock.unlock("has");
    return result;
  }

  public Entity get(Entity.Type entityType) {
    this.transferableLock.lock("get");
    final Entity result = entities.get(entityType.ordinal());
    Log.d(LOG_TAG, "Getting entity with type " + entityType.name() + ": " + result);
    this.transferableLock.unlock("get");
    return result;
  }

  public void put(Entity.Type entityType, String guid, String secret) {
    put(entityType, guid, secret, null);
  }

  public void put(Entity.Type entityType, String guid, String secret, Runnable onComplete) {
    put(entityType, guid, secret, null, onComplete);
  }

  /**
   * A null guid deletes: all three keys are removed, the slot becomes null, and observers get
   * (before, null). A non-null guid overwrites, and a null third value removes any stored one so
   * no stale value survives. Storage, memory, onComplete and observers run in that order, all
   * under the lock.
   */
  public void put(Entity.Type entityType, String guid, String secret, String terribleHackForQuickblox, Runnable onComplete) {
    this.transferableLock.lock("put");
    Log.d(LOG_TAG, "Putting entity with type " + entityType.name() + ": " + guid);
    Entity before = entities.get(entityType.ordinal());
    Entity after = null;
    SharedPreferences.Editor editor = sharedPreferences.edit();
    if (guid != null) {
      after = new Entity(entityType, guid, secret, terribleHackForQuickblox);
      editor.putString(entityType.name() + GUID_SUFFIX, guid);
      editor.putString(entityType.name() + SECRET_SUFFIX, secret);
      if (terribleHackForQuickblox != null) {
        editor.putString(entityType.name() + TERRIBLE_HACK_FOR_QUICKBLOX_SUFFIX, terribleHackForQuickblox);
      } else {
        editor.remove(entityType.name() + TERRIBLE_HACK_FOR_QUICKBLOX_SUFFIX);
      }
    } else {
      editor.remove(entityType.name() + GUID_SUFFIX);
      editor.remove(entityType.name() + SECRET_SUFFIX);
      editor.remove(entityType.name() + TERRIBLE_HACK_FOR_QUICKBLOX_SUFFIX);
    }

    // commit writes synchronously, so storage already matches memory when the callbacks below run.
    editor.commit();

    this.entities.put(entityType.ordinal(), after);
    if (onComplete != null) {
      onComplete.run();
    }
    synchronized (observers) {
      for (EntityChangedObserver observer : observers) {
        observer.callOnEntityChanged(entityType, before, after);
      }
    }
    this.transferableLock.unlock("put");
  }

  /**
   * Observers hear of every non-session entity going to null before anything is wiped; the session
   * entity is dropped without notice. Stored keys for every type, including the session, are
   * removed along with the counter.
   */
  public void clear() {
    this.transferableLock.lock("clear");
    for (Entity.Type entityType : Entity.Type.values()) {
      if (entityType != Entity.Type.SESSION) {
        // Calls get, which takes the same lock again while clear already holds it.
        Entity before = this.get(entityType);
        if (before != null) {
          synchronized (observers) {
            for (EntityChangedObserver observer : observers) {
              observer.callOnEntityChanged(entityType, before, null);
            }
          }
        }
      }
    }
    entities = new SparseArray<>();
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.remove(COUNTER);
    for (Entity.Type type : Entity.Type.values()) {
      editor.remove(type.name() + GUID_SUFFIX);
      editor.remove(type.name() + SECRET_SUFFIX);
      editor.remove(type.name() + TERRIBLE_HACK_FOR_QUICKBLOX_SUFFIX);
    }
    editor.commit();
    this.transferableLock.unlock("clear");
  }

  /**
   * Returns the SHA-1 of the session secret followed by the given string, so a session must be
   * loaded.
   */
  public String signString(String string) {
    this.transferableLock.lock("signString");
    string = Utilities.sha1(entities.get(Entity.Type.SESSION.ordinal()).getSecret() + string);
    this.transferableLock.unlock("signString");
    return string;
  }

  /**
   * Leaves the communication untouched when no entity is loaded. Example: with session guid s1,
   * user guid u7 and counter 4, cap becomes "CAP 5 session:s1 user:u7", and caps is the session
   * secret followed by the user secret, in enum order.
   */
  public GetSocialCommunication signCommunication(GetSocialCommunication communication) {
    this.transferableLock.lock("signCommunication");

    if (entities.size() > 0) {
      Entity entity;
      String cap = "CAP " + ++counter;
      String caps = "";

      for (Entity.Type type : Entity.Type.values()) {
        entity = entities.get(type.ordinal());
        if (entity != null) {
          cap += " " + entity.type.name().toLowerCase(Locale.ENGLISH) + ":" + entity.guid;
          caps += entity.secret;
        }
      }

      // Joins with single spaces the method, the URL after the GetSocial.API prefix, the CAP
      // value, the body or an empty string, and the concatenated secrets. The substring expects
      // the URL to begin with that prefix.
      String capSigSrc = String.format("%s %s %s %s %s",
        communication.getOperation(),
        communication.getUrl().substring(GetSocial.API.length()),
        cap,
        communication.getRequestBody() == null ? "" : communication.getRequestBody(),
        caps);
      String capSig = Utilities.sha1(capSigSrc);
      communication.setHeader("CAP", cap);
      communication.setHeader("CAP_SIG", capSig);

      // The counter is saved after every signed request so numbering carries on after a restart.
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putInt(COUNTER, counter);
      editor.commit();
    }
    this.transferableLock.unlock("signCommunication");
    return communication;
  }

  /**
   * Holds one kind's public guid, its secret and an optional third string. The constructors are
   * private, so only Session creates entities.
   */
  public static class Entity {

    private Type type;
    private String guid;
    private String secret;
    private String terribleHackForQuickBlox;

    private Entity(Type type, String guid, String secret) {
      this.type = type;
      this.guid = guid;
      this.secret = secret;
    }

    private Entity(Type type, String guid, String secret, String terribleHackForQuickBlox) {
      this.type = type;
      this.guid = guid;
      this.secret = secret;
      this.terribleHackForQuickBlox = terribleHackForQuickBlox;
    }

    public Type getType() {
      return type;
    }

    public String getGuid() {
      return guid;
    }

    public String getSecret() {
      return secret;
    }

    public String getTerribleHackForQuickBlox() {
      return terribleHackForQuickBlox;
    }

    /**
     * Ordinals index the in-memory array, and declaration order sets the order of CAP entries and
     * secrets. Reordering these values therefore changes signatures, while stored keys use names
     * and are unaffected.
     */
    public enum Type {
      SESSION, GAME, USER, CAUSE, CHARITY, DEVELOPER
    }

    /**
     * Returns only the guid, so logs never show the secret and UserSession can build
     * "users/<guid>" paths by concatenating an Entity.
     */
    @Override
    public String toString() {
      return guid;
    }
  }
}
