/*
 * Tracks the signed-in user's verification state and user resource, and notifies registered
 * observers on every change. It listens to Session, so removing the USER entity resets the state
 * to unidentified. That reset also wipes per-provider authentication info, which is kept in memory
 * and serialized into the Cache under "users.local". restore rebuilds the user from cached data
 * when Session already holds one.
 */
package im.getsocial.sdk;

import android.text.TextUtils;

import im.getsocial.sdk.communication.Cache;
import im.getsocial.sdk.observers.EntityChangedObserver;
import im.getsocial.sdk.plugins.utils.AuthPluginUtils;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;
import im.getsocial.sdk.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserSession {

  private static final String LOG = UserSession.class.getCanonicalName();

  public static synchronized UserSession getInstance() {
    return instance;
  }

  /**
   * Created eagerly when the class initializes, so the Session observer below is registered before
   * any caller can use the instance.
   */
  private static final UserSession instance = new UserSession();

  /**
   * Notified in registration order on every update; null entries are skipped.
   */
  private List<UserSessionObserver> userSessionObservers = new ArrayList<>();
  /**
   * Keyed by provider guid; each value holds that provider's user id and access token under the
   * AuthPluginUtils keys.
   */
  private Map<String, Map<String, String>> authenticationInfo = new HashMap<>();

  private State state;
  private Entity user;

  protected UserSession() {
    this.state = State.unidentified;
    // Reacts only to removal of the USER entity; a new or changed user leaves the state alone
    // here.
    Session.addEntityChangedObserver(new EntityChangedObserver(true) {
      @Override
      protected void onEntityChanged(Session.Entity.Type entityType, Session.Entity before, Session.Entity after) {
        if (entityType == Session.Entity.Type.USER && after == null) {
          UserSession.this.update(State.unidentified);
        }
      }
    });
  }

  public State getState() {
    return state;
  }

  public Entity getUser() {
    return user;
  }

  public boolean canClean() {
    return state == State.verified;
  }

  /**
   * Verification may start from unidentified or verified, but not while a verify or clean is
   * already running.
   */
  public boolean canVerify() {
    return state != State.cleaning && state != State.verifying;
  }

  public void addUserSessionObserver(UserSessionObserver userSessionObserver) {
    this.userSessionObservers.add(userSessionObserver);
  }

  public void removeUserSessionObserver(UserSessionObserver userSessionObserver) {
    this.userSessionObservers.remove(userSessionObserver);
  }

  /**
   * Setting unidentified clears stored auth info before observers are told; both happen under this
   * object's monitor.
   */
  public synchronized void update(State state, Entity user) {
    this.state = state;
    this.user = user;
    if (state == State.unidentified) {
      deleteAuthenticationInfo();
    }
    notifyAllObservers();
  }

  public synchronized void update(State state) {
    update(state, null);
  }

  private void notifyAllObservers() {
    for (UserSessionObserver userSessionObserver : this.userSessionObservers) {
      if (userSessionObserver != null) {
        userSessionObserver.onUserSessionUpdated(this);
      }
    }
  }

  protected void restore() {
    try {
      Session session = Session.getInstance();
      if (session.has(Session.Entity.Type.USER)) {
        // Reads the cached body under "users/" plus the user guid, then wraps it as {"data": ...,
        // "uri": ...} so ResourceFactory can parse it like a server response. Any failure is
        // printed and leaves the state unchanged.
        String responseBody = new String(
          Cache.getInstance()
            .retrieve("users/" + session.get(Session.Entity.Type.USER), null)
        );

        JSONObject responseJSON = new JSONObject();
        responseJSON.put("data", new JSONObject(responseBody));
        responseJSON.put("uri", "users/" + session.get(Session.Entity.Type.USER));
        Entity user = new ResourceFactory<>(Entity.class, responseJSON).get(0);
        // Auth info is reloaded before update, so observers notified there can already query it.
        restoreAuthenticationInfo();
        update(State.verified, user);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected synchronized void saveAuthenticationInfoForProvider(String providerGuid, Map<String, String> authinfo) {
    this.authenticationInfo.put(providerGuid, authinfo);
    // The whole map is rewritten to the cache on each save, not just the changed provider.
    Cache.getInstance().cache("users.local", null, serializeAuthenticationInfoToByteArray(this.authenticationInfo));
    Log.d(LOG, "Added authentication info for provider " + providerGuid);
  }

  /**
   * Matches when either a non-empty user id or a non-empty token equals the stored value. Example:
   * stored user id "42" with incoming user id "42" and no token gives true; an empty user id with
   * a token equal to the stored one also gives true.
   */
  protected synchronized boolean hasAuthenticationInfoForProvider(String providerGuid, Map<String, String> userInfo) {
    boolean result = false;
    if (this.authenticationInfo.get(providerGuid) != null) {
      Map<String, String> info = this.authenticationInfo.get(providerGuid);
      // A missing or empty value names no user, so it matches nothing (Facebook sends no user id).
      String userId = userInfo.get(AuthPluginUtils.KEY_USER_ID);
      String token = userInfo.get(AuthPluginUtils.KEY_ACCESS_TOKEN);
      result = (!TextUtils.isEmpty(userId) && userId.equals(info.get(AuthPluginUtils.KEY_USER_ID)))
        || (!TextUtils.isEmpty(token) && token.equals(info.get(AuthPluginUtils.KEY_ACCESS_TOKEN)));
    }
    Log.d(LOG, "Authentication info " + (result ? "found" : "not found") + " for provider " + providerGuid);
    return result;
  }

  protected synchronized void restoreAuthenticationInfo() {
    // Replaces the whole in-memory map; data that raises one of the caught exceptions yields an
    // empty map.
    this.authenticationInfo = deserializeAuthenticationInfoFromByteArray(Cache.getInstance().retrieve("users.local", null));
    Log.d(LOG, "Authentication info restored");
  }

  protected synchronized void deleteAuthenticationInfo() {
    this.authenticationInfo.clear();
    Cache.getInstance().purge("users.local", null);
    Log.d(LOG, "Authentication info deleted");
  }

  /**
   * Uses Java serialization of the whole nested map; an IOException yields null.
   */
  private static byte[] serializeAuthenticationInfoToByteArray(Map<String, Map<String, String>> authenticationInfo) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bos);
      out.writeObject(authenticationInfo);
      out.close();
      bos.close();
      return bos.toByteArray();
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Each caught failure falls back to a new empty map, so callers always get a map they can add
   * to.
   */
  private static Map<String, Map<String, String>> deserializeAuthenticationInfoFromByteArray(byte[] authenticationInfo) {
    try {
      ByteArrayInputStream bis = new ByteArrayInputStream(authenticationInfo);
      ObjectInputStream in = new ObjectInputStream(bis);
      Map<String, Map<String, String>> result = (Map<String, Map<String, String>>) in.readObject();
      in.close();
      bis.close();
      return result;
    } catch (StreamCorruptedException e) {
      return new HashMap<>();
    } catch (ClassNotFoundException e) {
      return new HashMap<>();
    } catch (ClassCastException e) {
      return new HashMap<>();
    } catch (IOException e) {
      return new HashMap<>();
    }
  }

  public interface UserSessionObserver {

    void onUserSessionUpdated(UserSession userSession);
  }


  /**
   * canClean allows cleaning only from verified; canVerify refuses while verifying or cleaning.
   */
  public enum State {
    unidentified, verifying, verified, cleaning
  }

}
