// Stands in for the GetSocial REST API server's storage: sessions, the games of the data file
// games.json, users, saves and images, all in memory.
package apiserver;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store {

  private static final SecureRandom RANDOM = new SecureRandom();

  public final Map<String, Session> sessions = new ConcurrentHashMap<>();
  public final Map<String, Game> games = new LinkedHashMap<>();
  /**
   * Saved states by owner guid (the user, or the session without one) + "/" + id.
   */
  public final Map<String, String> saves = new ConcurrentHashMap<>();
  /**
   * PNG bytes by image id, served at url + "images/" + id.
   */
  public final Map<String, byte[]> images = new ConcurrentHashMap<>();
  private final Map<String, User> users = new LinkedHashMap<>();
  private final String url;

  Store(String url) {
    this.url = url;
    try (InputStream in = Store.class.getResourceAsStream("/apiserver/games.json")) {
      JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      for (int i = 0; i < array.length(); i++) {
        Game game = new Game(array.getJSONObject(i));
        games.put(game.guid, game);
      }
    } catch (Exception e) {
      throw new IllegalStateException("Cannot load /apiserver/games.json", e);
    }
  }

  /**
   * 20 random hexadecimal characters, the form of every guid and secret here.
   */
  public static String guid() {
    byte[] bytes = new byte[10];
    RANDOM.nextBytes(bytes);
    return hex(bytes);
  }

  public static String sha1(String string) {
    try {
      return hex(MessageDigest.getInstance("SHA-1").digest(string.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder hex = new StringBuilder();
    for (byte b : bytes) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  public synchronized User user(String guid) {
    return users.get(guid);
  }

  public synchronized Collection<User> users() {
    return new ArrayList<>(users.values());
  }

  /**
   * A new user with no login, for a test or handler that acts as another user.
   */
  public synchronized User createUser(String displayName) {
    User user = new User(displayName);
    users.put(user.guid, user);
    return user;
  }

  Session createSession() {
    Session session = new Session();
    sessions.put(session.guid, session);
    return session;
  }

  /**
   * Stores the image and returns its absolute URL.
   */
  public String putImage(byte[] png) {
    String id = guid();
    images.put(id, png);
    return url + "images/" + id;
  }

  public static class Entity {
    public final String guid;
    public final String secret;

    Entity(String guid, String secret) {
      this.guid = guid;
      this.secret = secret;
    }
  }

  public static final class Session extends Entity {
    /**
     * The user logged in on this session, null after logout.
     */
    public volatile User user;

    Session() {
      super(guid(), guid());
    }
  }

  /**
   * One game of games.json: its key is the 20-character secret followed by the 20-character guid.
   */
  public static final class Game extends Entity {
    public final JSONObject data;

    Game(JSONObject data) throws JSONException {
      super(data.getString("key").substring(20, 40), data.getString("key").substring(0, 20));
      this.data = data;
    }

    public String name() {
      return data.optString("name");
    }

    /**
     * The data of the game as a GameBasic.
     */
    public JSONObject basic() throws JSONException {
      return new JSONObject().put("guid", guid).put("display_name", name()).put("avatar", data.optString("avatar"))
          .put("invite_url", data.optString("invite_url")).put("properties", data.getJSONObject("properties"));
    }

    /**
     * The game as an item of a list or an owner: {"uri": "games/<guid>", "data": basic()}.
     */
    public JSONObject item() throws JSONException {
      return new JSONObject().put("uri", "games/" + guid).put("data", basic());
    }
  }

  public static final class User extends Entity {
    public final String chatPassword = guid();
    public volatile String displayName;
    public volatile String avatar = "";
    public volatile JSONObject properties = new JSONObject();
    /**
     * Credentials by provider, as the SDK sent them (user_id, token, ...).
     */
    public final Map<String, JSONObject> providers = new ConcurrentHashMap<>();
    public volatile String username;
    public volatile String email;
    public volatile String passwordHash;
    /**
     * Guids of the entities this user follows.
     */
    public final Set<String> following = ConcurrentHashMap.newKeySet();

    User(String displayName) {
      super(guid(), guid());
      this.displayName = displayName;
    }

    public String hash(String password) {
      return sha1(guid + password);
    }

    /**
     * The data of the user as an EntityBasic: guid, display_name, avatar, properties.
     */
    public JSONObject basic() throws JSONException {
      return new JSONObject().put("guid", guid).put("display_name", displayName).put("avatar", avatar).put("properties", properties);
    }

    /**
     * The user as an Entity seen by viewer (may be null): {"uri": "users/<guid>", "data":
     * {"user": {uri, data: basic()}, "relationshipStatus": {uri, data: {isFollowing, isFollower}}}}.
     */
    public JSONObject entity(User viewer) throws JSONException {
      JSONObject relationship = new JSONObject().put("isFollowing", viewer != null && viewer.following.contains(guid))
          .put("isFollower", viewer != null && following.contains(viewer.guid));
      return new JSONObject().put("uri", "users/" + guid).put("data", new JSONObject()
          .put("user", new JSONObject().put("uri", "users/" + guid + "/basic").put("data", basic()))
          .put("relationshipStatus", new JSONObject().put("uri", "users/" + guid + "/relationship").put("data", relationship)));
    }
  }
}
