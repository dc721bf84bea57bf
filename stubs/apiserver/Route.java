// Stands in for the GetSocial REST API server: one handler of the stand-in.
package apiserver;

/**
 * Answers one request. The answer is a JSONObject (responseCode 200 is added when missing), a
 * JSONArray (sent as {"data": [...]}) or a byte[] (sent as image/png). Throwing ApiError answers
 * with its error; any other exception answers 500.
 */
public interface Route {
  Object handle(Call call) throws Exception;
}
