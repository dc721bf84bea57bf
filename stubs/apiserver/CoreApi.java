// Stands in for the core of the GetSocial REST API server: sessions, game authentication and info,
// user logins (provider, username or e-mail, registration), users, saves and avatars.
package apiserver;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CoreApi {

  public static final int INVALID_CREDENTIALS = 1101;
  public static final int INVALID_USERNAME = 12001;
  public static final int PASSWORDS_DIFFER = 12003;
  public static final int USERNAME_TAKEN = 2001;
  public static final int EMAIL_TAKEN = 2002;

  private CoreApi() {
  }

  public static void register(ApiServer server) {
    Store store = server.store;

    server.route("POST", "sessions", call -> {
      Store.Session session = store.createSession();
      return new JSONObject().put("uri", "sessions/" + session.guid)
          .put("data", new JSONObject().put("guid", session.guid).put("secret", session.secret));
    });
    server.noSignature("POST", "sessions");

    // The game key is proven by sha1(session secret + game secret), as Session.signString makes it.
    server.route("POST", "games/{}/authenticate", call -> {
      Store.Game game = store.games.get(call.vars[0]);
      if (game == null) {
        throw new ApiError(404, ApiError.NOT_FOUND, "Unknown game");
      }
      if (!Store.sha1(call.session.secret + game.secret).equals(call.body.optString("signature"))) {
        throw new ApiError(401, ApiError.NO_GAME, "Invalid game key");
      }
      return new JSONObject();
    });

    // Only the providers the data file enables are listed.
    server.route("GET", "game/info", call -> {
      Store.Game game = call.game();
      JSONArray providers = new JSONArray();
      JSONArray all = game.data.optJSONArray("invite_providers");
      for (int i = 0; all != null && i < all.length(); i++) {
        JSONObject provider = all.getJSONObject(i);
        if (provider.optBoolean("enabled")) {
          providers.put(new JSONObject().put("uri", "games/" + game.guid + "/invite_providers/" + provider.getString("id")).put("data", provider));
        }
      }
      JSONObject info = new JSONObject().put("game", game.item()).put("inviteProviders", new JSONObject().put("data", providers));
      if (game.data.has("push")) {
        info.put("pushNotificationsSummary", new JSONObject().put("uri", "games/" + game.guid + "/push").put("data", game.data.get("push")));
      }
      return new JSONObject().put("uri", "games/" + game.guid + "/info").put("data", info);
    });

    // The user whose credentials for the provider share the user_id or the token; a new user when
    // none does.
    server.route("POST", "users/authenticate", call -> {
      String provider = call.body.optString("provider");
      JSONObject info = call.body.optJSONObject("info");
      String userId = info == null ? "" : info.optString("user_id");
      String token = info == null ? "" : info.optString("token");
      if (provider.isEmpty() || userId.isEmpty() && token.isEmpty()) {
        throw new ApiError(401, INVALID_CREDENTIALS, "Invalid credentials for provider " + provider);
      }
      Store.User found = null;
      for (Store.User user : store.users()) {
        JSONObject known = user.providers.get(provider);
        if (known != null && (!userId.isEmpty() && userId.equals(known.optString("user_id"))
            || !token.isEmpty() && token.equals(known.optString("token")))) {
          found = user;
        }
      }
      if (found == null) {
        found = store.createUser("Player " + (store.users().size() + 1));
      }
      found.providers.put(provider, info);
      return logIn(call, found);
    });

    server.route("PUT", "users/me/providers/{}", call -> {
      call.user().providers.put(call.vars[0], call.body.getJSONObject("info"));
      return new JSONObject();
    });

    server.route("POST", "users/login", call -> {
      String name = call.body.optString("username_or_email");
      for (Store.User user : store.users()) {
        if ((name.equalsIgnoreCase(user.username) || name.equalsIgnoreCase(user.email))
            && user.hash(call.body.optString("password")).equals(user.passwordHash)) {
          return logIn(call, user);
        }
      }
      throw new ApiError(401, INVALID_CREDENTIALS, "Invalid username, e-mail or password");
    });

    server.route("POST", "users", call -> {
      String username = call.body.optString("username");
      String email = call.body.optString("email");
      String password = call.body.optString("password");
      if (!username.matches("[A-Za-z0-9_.]{3,30}")) {
        throw new ApiError(400, INVALID_USERNAME, "Invalid username");
      }
      if (!password.equals(call.body.optString("password_repeated"))) {
        throw new ApiError(400, PASSWORDS_DIFFER, "The passwords differ");
      }
      for (Store.User user : store.users()) {
        if (username.equalsIgnoreCase(user.username)) {
          throw new ApiError(409, USERNAME_TAKEN, "Username already in use");
        }
        if (email.equalsIgnoreCase(user.email)) {
          throw new ApiError(409, EMAIL_TAKEN, "E-mail already in use");
        }
      }
      Store.User user = store.createUser(username);
      user.username = username;
      user.email = email;
      user.passwordHash = user.hash(password);
      return logIn(call, user);
    });

    server.route("DELETE", "sessions/user", call -> {
      call.session.user = null;
      return new JSONObject();
    });

    server.route("GET", "users/{}", call -> {
      Store.User user = store.user(call.vars[0]);
      if (user == null) {
        throw new ApiError(404, ApiError.NOT_FOUND, "Unknown user");
      }
      return user.entity(call.user);
    });

    // guids: comma-separated; unknown ones are left out.
    server.route("GET", "users", call -> {
      JSONArray users = new JSONArray();
      for (String guid : call.query.getOrDefault("guids", "").split(",")) {
        Store.User user = store.user(guid);
        if (user != null) {
          users.put(user.entity(call.user));
        }
      }
      return users;
    });

    server.route("PUT", "users/me/properties", call -> {
      call.user().properties = call.body.getJSONObject("properties");
      return call.user.entity(call.user);
    });

    // image: a base64-encoded PNG, kept among the images and named by the user's avatar URL.
    server.route("PUT", "users/me/avatar", call -> {
      call.user().avatar = store.putImage(Base64.getMimeDecoder().decode(call.body.getString("image")));
      return call.user.entity(call.user);
    });

    server.route("POST", "saves", call -> {
      store.saves.put(owner(call) + "/" + call.body.optString("id"), call.body.getString("data"));
      return new JSONObject();
    });

    server.route("GET", "saves", call -> {
      String data = store.saves.get(owner(call) + "/" + call.query.getOrDefault("id", ""));
      if (data == null) {
        throw new ApiError(404, ApiError.NOT_FOUND, "Nothing saved");
      }
      return new JSONObject().put("data", data);
    });
  }

  private static String owner(Call call) {
    return call.user != null ? call.user.guid : call.session.guid;
  }

  /**
   * Binds the user to the session and answers the user as an Entity, with the credentials the SDK
   * signs with from now on: "credentials": {"guid", "secret", "chat_password"}.
   */
  private static JSONObject logIn(Call call, Store.User user) throws JSONException {
    call.session.user = user;
    return user.entity(user).put("credentials", new JSONObject().put("guid", user.guid)
        .put("secret", user.secret).put("chat_password", user.chatPassword));
  }
}
