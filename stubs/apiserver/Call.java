// Stands in for the GetSocial REST API server: one request as the stand-in's handlers see it.
package apiserver;

import java.util.Map;

import org.json.JSONObject;

public final class Call {

  /**
   * The segments matched by {} in the route's pattern, in order.
   */
  public final String[] vars;
  public final Map<String, String> query;
  /**
   * Empty when the request has no body.
   */
  public final JSONObject body;
  /**
   * The entities the CAP names (checked against CAP_SIG); null when it names none.
   */
  public final Store.Session session;
  public final Store.Game game;
  public final Store.User user;

  Call(String[] vars, Map<String, String> query, JSONObject body,
       Store.Session session, Store.Game game, Store.User user) {
    this.vars = vars;
    this.query = query;
    this.body = body;
    this.session = session;
    this.game = game;
    this.user = user;
  }

  public Store.Game game() throws ApiError {
    if (game == null) {
      throw new ApiError(401, ApiError.NO_GAME, "No authenticated game");
    }
    return game;
  }

  public Store.User user() throws ApiError {
    if (user == null) {
      throw new ApiError(401, ApiError.NO_USER, "No authenticated user");
    }
    return user;
  }
}
