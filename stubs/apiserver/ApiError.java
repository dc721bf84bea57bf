// Stands in for the GetSocial REST API server: an error answer of the stand-in.
package apiserver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answered as {"responseCode": responseCode, "data": {"errorCode": errorCode, "message": message}}.
 */
public class ApiError extends Exception {

  public static final int INVALID_SESSION = 1001;
  public static final int INVALID_SIGNATURE = 1002;
  public static final int NO_GAME = 1003;
  public static final int NO_USER = 1004;
  public static final int NOT_FOUND = 3001;
  public static final int BAD_REQUEST = 3002;

  public final int responseCode;
  public final int errorCode;

  public ApiError(int responseCode, int errorCode, String message) {
    super(message);
    this.responseCode = responseCode;
    this.errorCode = errorCode;
  }

  JSONObject toJson() throws JSONException {
    return new JSONObject().put("responseCode", responseCode)
        .put("data", new JSONObject().put("errorCode", errorCode).put("message", getMessage()));
  }
}
