// Stands in for the social part of the GetSocial REST API server: activities and comments with
// their likes, follows, notifications, images, invite and install tracking, push tokens and push
// sends, chat rooms, friends on a provider and guid lookups, all in memory.
package apiserver;

import com.quickblox.core.server.QBStandInStore;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists are newest first. Paged lists take cursor (a guid), newer (true/false) and limit (20): no
 * cursor gives the newest page, otherwise the items just newer or just older than the cursor.
 * Lists of users take offset and limit.
 * <p>
 * Test hooks: act as another user with {@link #post}, {@link #like} and {@link #follow} on a user
 * of {@code store.createUser(name)}; they make the same notifications the requests make. A user's
 * friends on a provider are the other users with a "user_id" in their credentials for it
 * ({@code user.providers.put("facebook", new JSONObject().put("user_id", "..."))}), provided the
 * user has credentials for it too.
 */
public final class SocialApi {

  private static final int LIMIT = 20;

  private static SocialApi current;

  /**
   * Invites reported sent: the request body plus "user" and "game" (guids; "user" may be absent).
   */
  public final List<JSONObject> invitesSent = new CopyOnWriteArrayList<>();
  /**
   * Invites reported received, recorded like invitesSent.
   */
  public final List<JSONObject> invitesReceived = new CopyOnWriteArrayList<>();
  /**
   * Installs reported: the request body (referrer, device info, idfa) plus "session" and "game".
   */
  public final List<JSONObject> installs = new CopyOnWriteArrayList<>();
  /**
   * One push per recipient token, as the extras of the push message the device gets:
   * registration_id, g_nid, message, uid (the recipient), a (actions: open the dialog).
   */
  public final List<JSONObject> pushes = new CopyOnWriteArrayList<>();

  private final Store store;
  private final List<Post> posts = new ArrayList<>();
  private final List<Note> notes = new ArrayList<>();
  private final Map<String, Set<String>> pushTokens = new HashMap<>();
  private final Map<String, Integer> ids = new HashMap<>();

  private SocialApi(Store store) {
    this.store = store;
  }

  /**
   * The instance of the started ApiServer.
   */
  public static SocialApi get() {
    return current;
  }

  public static class Item {
    public final String guid = Store.guid();
    public final long created = System.currentTimeMillis() / 1000;
  }

  /**
   * An activity on a game's feed, or a comment when it has a parent.
   */
  public static final class Post extends Item {
    public final Store.User owner;
    public final String game;
    public final Post parent;
    public final String text;
    public final String tags;
    /**
     * The absolute URL of the image, or null.
     */
    public final String image;
    /**
     * The date (seconds) of each like by user guid.
     */
    public final Map<String, Long> likes = new LinkedHashMap<>();

    Post(Store.User owner, String game, Post parent, String text, String tags, String image) {
      this.owner = owner;
      this.game = game;
      this.parent = parent;
      this.text = text;
      this.tags = tags;
      this.image = image;
    }

    /**
     * The tags are comma-separated; a group's feed lists the activities tagged with its name.
     */
    boolean inGroup(String group) {
      if (group == null) {
        return true;
      }
      for (String tag : tags == null ? new String[0] : tags.split(",")) {
        if (tag.trim().equals(group)) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * A notification of type comment, like, like_comment or follow, to recipient from origin about
   * a post or a user.
   */
  public static final class Note extends Item {
    public final String type;
    public final Store.User recipient;
    public final Store.User origin;
    public final Post post;
    public final Store.User user;
    public volatile String status = "0";

    Note(String type, Store.User recipient, Store.User origin, Post post, Store.User user) {
      this.type = type;
      this.recipient = recipient;
      this.origin = origin;
      this.post = post;
      this.user = user;
    }
  }

  public static void register(ApiServer server) {
    SocialApi api = current = new SocialApi(server.store);
    api.on(server, "POST", "activities", call -> api.item(api.post(call.user(), call.body.optString("target"),
        call.body.optString("text", null), call.body.optString("tags", null),
        call.body.has("image") ? Base64.getMimeDecoder().decode(call.body.getString("image")) : null), call.user));
    api.on(server, "GET", "activities", call -> {
      String game = call.game().guid;
      String group = call.query.get("group");
      List<Post> feed = new ArrayList<>();
      for (Post post : api.posts) {
        if (post.parent == null && post.game.equals(game) && post.inGroup(group)) {
          feed.add(0, post);
        }
      }
      return api.items(page(feed, call.query), call.user);
    });
    api.on(server, "GET", "activities/{}", call -> api.item(api.post(call.vars[0]), call.user));
    api.on(server, "GET", "activities/{}/comments", call -> api.items(page(api.comments(api.post(call.vars[0])), call.query), call.user));
    api.on(server, "POST", "activities/{}/likes", call -> api.item(api.like(call.user(), call.vars[0], true), call.user));
    api.on(server, "DELETE", "activities/{}/likes", call -> api.item(api.like(call.user(), call.vars[0], false), call.user));
    api.on(server, "GET", "activities/{}/likes", call -> {
      List<Store.User> likers = new ArrayList<>();
      for (String guid : api.post(call.vars[0]).likes.keySet()) {
        likers.add(api.store.user(guid));
      }
      return entities(likers, call);
    });

    api.on(server, "POST", "users/{}/followers", call -> api.follow(call.user(), call.vars[0], true).entity(call.user));
    api.on(server, "DELETE", "users/{}/followers", call -> api.follow(call.user(), call.vars[0], false).entity(call.user));
    api.on(server, "GET", "users/{}/followers", call -> {
      String guid = api.user(call.vars[0]).guid;
      List<Store.User> followers = new ArrayList<>();
      for (Store.User user : api.store.users()) {
        if (user.following.contains(guid)) {
          followers.add(user);
        }
      }
      return entities(followers, call);
    });
    api.on(server, "GET", "users/{}/following", call -> {
      Store.User user = api.user(call.vars[0]);
      List<Store.User> followed = new ArrayList<>();
      for (Store.User other : api.store.users()) {
        if (user.following.contains(other.guid)) {
          followed.add(other);
        }
      }
      return entities(followed, call);
    });

    api.on(server, "GET", "notifications", call -> {
      List<Note> mine = new ArrayList<>();
      for (Note note : api.notes) {
        if (note.recipient == call.user()) {
          mine.add(0, note);
        }
      }
      JSONArray items = new JSONArray();
      for (Note note : page(mine, call.query)) {
        items.put(api.item(note));
      }
      return items;
    });
    api.on(server, "PUT", "notifications/{}", call -> {
      for (Note note : api.notes) {
        if (note.guid.equals(call.vars[0]) && note.recipient == call.user()) {
          note.status = call.body.getString("status");
          return api.item(note);
        }
      }
      throw new ApiError(404, ApiError.NOT_FOUND, "Unknown notification");
    });

    server.route("GET", "images/{}", call -> {
      byte[] png = server.store.images.get(call.vars[0]);
      if (png == null) {
        throw new ApiError(404, ApiError.NOT_FOUND, "Unknown image");
      }
      return png;
    });
    server.noSignature("GET", "images/{}");

    api.on(server, "POST", "invites", call -> {
      api.invitesSent.add(record(call));
      return new JSONObject();
    });
    // Answers how many of the ids belong to invites reported sent.
    api.on(server, "POST", "invites/received", call -> {
      api.invitesReceived.add(record(call));
      JSONArray received = call.body.optJSONArray("invite_ids");
      int matched = 0;
      for (JSONObject sent : api.invitesSent) {
        for (int i = 0; received != null && i < received.length(); i++) {
          matched += received.optString(i).equals(sent.optString("invite_id")) ? 1 : 0;
        }
      }
      return new JSONObject().put("data", new JSONObject().put("matched", matched));
    });
    api.on(server, "POST", "installs", call -> {
      api.installs.add(call.body.put("session", call.session.guid).put("game", call.game().guid));
      return new JSONObject();
    });

    api.on(server, "POST", "push-tokens", call -> {
      api.pushToken(call.user(), call.body.getString("token"));
      return new JSONObject();
    });
    // Unknown (or null) recipients and recipients without a token get nothing.
    api.on(server, "POST", "push-notifications", call -> {
      JSONArray users = call.body.getJSONArray("users");
      String actions = new JSONArray().put("3").put(call.body.getString("dialog_id")).toString();
      int sent = 0;
      for (int i = 0; i < users.length(); i++) {
        for (String token : api.pushTokens.getOrDefault(users.optString(i), Collections.emptySet())) {
          api.pushes.add(new JSONObject().put("registration_id", token).put("g_nid", Store.guid())
              .put("message", call.body.getString("message")).put("uid", users.getString(i)).put("a", actions));
          sent++;
        }
      }
      return new JSONObject().put("data", new JSONObject().put("sent", sent));
    });

    api.on(server, "GET", "rooms", call -> {
      String name = call.query.get("name");
      String dialogId = QBStandInStore.roomDialogId(name);
      return new JSONObject().put("uri", "rooms/" + dialogId).put("data", new JSONObject().put("name", name).put("dialog_id", dialogId));
    });

    // null when no user has the id for the provider.
    api.on(server, "GET", "providers/{}/users", call -> {
      Object guid = JSONObject.NULL;
      for (Store.User user : api.store.users()) {
        String id = providerId(user, call.vars[0]);
        if (!id.isEmpty() && id.equals(call.query.get("id"))) {
          guid = user.guid;
        }
      }
      return new JSONObject().put("data", new JSONObject().put("guid", guid));
    });
    api.on(server, "GET", "providers/{}/friends", call -> {
      String provider = call.vars[0];
      JSONArray items = new JSONArray();
      for (Store.User friend : offset(api.friends(call.user(), provider), call.query)) {
        items.put(new JSONObject().put("uri", "providers/" + provider + "/friends/" + providerId(friend, provider))
            .put("data", new JSONObject().put("provider", provider).put("user_provider_id", providerId(friend, provider))
                .put("avatar", friend.avatar).put("display_name", friend.displayName)));
      }
      return items;
    });
    api.on(server, "GET", "providers/{}/friends/summary", call ->
        new JSONObject().put("data", new JSONObject().put("numberOfFriends", api.friends(call.user(), call.vars[0]).size())));
  }

  /**
   * Routes a handler that runs with this instance locked, as the test hooks do.
   */
  private void on(ApiServer server, String method, String pattern, Route route) {
    server.route(method, pattern, call -> {
      synchronized (this) {
        return route.handle(call);
      }
    });
  }

  /**
   * Posts text (and the PNG image, when not null) as user: on the feed of the game target, or as
   * a comment on the activity target, which notifies the activity's owner.
   */
  public synchronized Post post(Store.User user, String target, String text, String tags, byte[] image) throws ApiError {
    Post parent = store.games.containsKey(target) ? null : post(target);
    Post post = new Post(user, parent == null ? target : parent.game, parent, text, tags, image == null ? null : store.putImage(image));
    posts.add(post);
    if (parent != null) {
      notify("comment", parent.owner, user, parent, null);
    }
    return post;
  }

  /**
   * Likes the activity as user, or takes the like back; a new like notifies the activity's owner.
   */
  public synchronized Post like(Store.User user, String activityGuid, boolean like) throws ApiError {
    Post post = post(activityGuid);
    if (!like) {
      post.likes.remove(user.guid);
    } else if (post.likes.putIfAbsent(user.guid, System.currentTimeMillis() / 1000) == null) {
      notify(post.parent == null ? "like" : "like_comment", post.owner, user, post, null);
    }
    return post;
  }

  /**
   * Follows the user guid as user, or unfollows; a new follow notifies the followed user, with
   * the follower as its subject (a tap on it opens the follower's avatar action).
   */
  public synchronized Store.User follow(Store.User user, String guid, boolean follow) throws ApiError {
    Store.User followed = user(guid);
    if (!follow) {
      user.following.remove(guid);
    } else if (user.following.add(guid)) {
      notify("follow", followed, user, null, user);
    }
    return followed;
  }

  /**
   * Takes the activity (or comment) off as its owner would; later requests about it find nothing.
   */
  public synchronized void delete(String activityGuid) throws ApiError {
    posts.remove(post(activityGuid));
  }

  public synchronized List<Post> posts() {
    return new ArrayList<>(posts);
  }

  public synchronized List<Note> notes() {
    return new ArrayList<>(notes);
  }

  /**
   * The push tokens registered for the user guid.
   */
  public synchronized Set<String> pushTokens(String guid) {
    return new LinkedHashSet<>(pushTokens.getOrDefault(guid, Collections.emptySet()));
  }

  /**
   * Registers a push token for user, as the user's device would.
   */
  public synchronized void pushToken(Store.User user, String token) {
    pushTokens.computeIfAbsent(user.guid, guid -> new LinkedHashSet<>()).add(token);
  }

  /**
   * Nobody is notified of their own doing.
   */
  private void notify(String type, Store.User recipient, Store.User origin, Post post, Store.User user) {
    if (recipient != origin) {
      notes.add(new Note(type, recipient, origin, post, user));
    }
  }

  private Post post(String guid) throws ApiError {
    for (Post post : posts) {
      if (post.guid.equals(guid)) {
        return post;
      }
    }
    throw new ApiError(404, ApiError.NOT_FOUND, "Unknown activity");
  }

  private Store.User user(String guid) throws ApiError {
    Store.User user = store.user(guid);
    if (user == null) {
      throw new ApiError(404, ApiError.NOT_FOUND, "Unknown user");
    }
    return user;
  }

  private List<Post> comments(Post parent) {
    List<Post> comments = new ArrayList<>();
    for (Post post : posts) {
      if (post.parent == parent) {
        comments.add(0, post);
      }
    }
    return comments;
  }

  private List<Store.User> friends(Store.User user, String provider) {
    List<Store.User> friends = new ArrayList<>();
    for (Store.User other : store.users()) {
      if (user.providers.containsKey(provider) && other != user && !providerId(other, provider).isEmpty()) {
        friends.add(other);
      }
    }
    return friends;
  }

  private static String providerId(Store.User user, String provider) {
    JSONObject credentials = user.providers.get(provider);
    return credentials == null ? "" : credentials.optString("user_id");
  }

  /**
   * A number per guid, for the int ids notifications carry.
   */
  private int id(String guid) {
    return ids.computeIfAbsent(guid, key -> ids.size() + 1);
  }

  private static int limit(Map<String, String> query) {
    return Integer.parseInt(query.getOrDefault("limit", String.valueOf(LIMIT)));
  }

  private static <T extends Item> List<T> page(List<T> newestFirst, Map<String, String> query) {
    int from = 0;
    int to = limit(query);
    String cursor = query.get("cursor");
    if (cursor != null) {
      int at = -1;
      for (int i = 0; i < newestFirst.size(); i++) {
        at = newestFirst.get(i).guid.equals(cursor) ? i : at;
      }
      if (at < 0) {
        return Collections.emptyList();
      }
      boolean newer = Boolean.parseBoolean(query.get("newer"));
      from = newer ? Math.max(0, at - to) : at + 1;
      to = newer ? at : at + 1 + to;
    }
    return newestFirst.subList(Math.min(from, newestFirst.size()), Math.min(to, newestFirst.size()));
  }

  private static <T> List<T> offset(List<T> list, Map<String, String> query) {
    int from = Math.min(Integer.parseInt(query.getOrDefault("offset", "0")), list.size());
    return list.subList(from, Math.min(from + limit(query), list.size()));
  }

  private static JSONArray entities(List<Store.User> users, Call call) throws JSONException {
    JSONArray items = new JSONArray();
    for (Store.User user : offset(users, call.query)) {
      items.put(user.entity(call.user));
    }
    return items;
  }

  private static JSONObject record(Call call) throws JSONException, ApiError {
    return call.body.put("user", call.user == null ? null : call.user.guid).put("game", call.game().guid);
  }

  private static JSONObject resource(String uri, JSONObject data) throws JSONException {
    return new JSONObject().put("uri", uri).put("data", data);
  }

  private JSONArray items(List<Post> posts, Store.User viewer) throws JSONException {
    JSONArray items = new JSONArray();
    for (Post post : posts) {
      items.put(item(post, viewer));
    }
    return items;
  }

  /**
   * The post as an Activity seen by viewer; its owner is a UserBasicForLists.
   */
  private JSONObject item(Post post, Store.User viewer) throws JSONException {
    String uri = "activities/" + post.guid;
    JSONObject properties = new JSONObject().put("tags", post.tags);
    if (post.text != null && !post.text.isEmpty()) {
      properties.put("text", post.text);
    }
    if (post.image != null) {
      properties.put("image_list", new JSONArray().put(post.image));
    }
    Long liked = viewer == null ? null : post.likes.get(viewer.guid);
    JSONObject owner = new JSONObject().put("user", resource("users/" + post.owner.guid + "/basicforlists", post.owner.basic()));
    return resource(uri, new JSONObject()
        .put("activity", resource(uri + "/basic", new JSONObject().put("guid", post.guid).put("created_date", post.created)
            .put("is_comment", post.parent == null ? "0" : "1").put("properties", properties)))
        .put("relations", new JSONObject().put("data", new JSONObject().put("owner", new JSONObject().put("data", owner))))
        .put("commentsCount", resource(uri + "/comments/count", new JSONObject().put("numberOfComments", comments(post).size())))
        .put("likesCount", resource(uri + "/likes/count", new JSONObject().put("numberOfLikes", post.likes.size())))
        .put("likeStatus", resource(uri + "/likes/status", new JSONObject().put("isLiked", liked != null).put("date", liked == null ? 0 : liked))));
  }

  /**
   * The user as a UserForLists: {"user": UserBasic}.
   */
  private static JSONObject forLists(Store.User user) throws JSONException {
    return resource("users/" + user.guid + "/forlists", new JSONObject().put("user", resource("users/" + user.guid + "/basic", user.basic())));
  }

  /**
   * The note as a Notification; its subject is the post (an Activity) or the user.
   */
  private JSONObject item(Note note) throws JSONException {
    String uri = "notifications/" + note.guid;
    String subject = note.post != null ? note.post.guid : note.user.guid;
    JSONObject basic = new JSONObject().put("id", id(note.guid)).put("id_user", id(note.recipient.guid)).put("created_date", note.created)
        .put("status", note.status).put("type", note.type).put("origin", id(note.origin.guid)).put("subject", id(subject)).put("guid", note.guid);
    JSONObject relations = new JSONObject().put("origin", new JSONObject().put("user", forLists(note.origin)))
        .put("subject", note.post != null ? new JSONObject().put("activity", item(note.post, note.recipient))
            : new JSONObject().put("user", forLists(note.user)));
    return resource(uri, new JSONObject().put("notification", resource(uri + "/basic", basic)).put("relations", new JSONObject().put("data", relations)));
  }
}
