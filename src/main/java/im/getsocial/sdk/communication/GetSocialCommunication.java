/*
 * Builds a request to the GetSocial API from a resource path and an Operation, which fixes the
 * HTTP method, plus an optional JSON body made from alternating names and values. communicate()
 * signs each attempt with the current Session and reports a refused session for renewal.
 * shouldCache limits caching to successful reads. send() installs an observer that sorts the
 * finished exchange into answer and onSuccess, or onError, then runs this request on the given
 * executor.
 */
package im.getsocial.sdk.communication;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Session;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.util.Log;

import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the GetSocial API at GetSocial.API + resource, signed with the Session's entities
 * before each network attempt. Every answer is a JSON body whose "responseCode" is 200 on success;
 * an error answer carries "data": {"errorCode", "message"}.
 */
public class GetSocialCommunication extends Communication {

  /**
   * In the order of Communication.Method: READ is GET, CREATE POST, UPDATE PUT, DELETE DELETE.
   */
  public enum Operation {READ, CREATE, UPDATE, DELETE}

  /**
   * Error codes in the data of a 401 answer that make communicate() renew the session.
   */
  private static final int INVALID_SESSION = 1001;
  private static final int INVALID_SIGNATURE = 1002;

  private final String resource;
  /**
   * READ unless setOperation changes it.
   */
  private Operation operation = Operation.READ;

  public GetSocialCommunication(String resource) {
    this.resource = resource;
  }

  /**
   * The request body is a JSON object of the given names and values, none when there are none.
   */
  public GetSocialCommunication(Operation operation, String resource, Object... namesAndValues) {
    this(resource);
    setOperation(operation);
    if (namesAndValues.length > 0) {
      JSONObject body = new JSONObject();
      try {
        // Names and values alternate: ("title", "x", "count", 3) gives {"title":"x","count":3}.
        // Each even slot must be a String, or the cast throws.
        for (int i = 0; i < namesAndValues.length; i += 2) {
          body.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
      } catch (JSONException e) {
        // A JSON failure, such as a NaN number, reaches the caller as an unchecked exception.
        throw new IllegalArgumentException(e);
      }
      setRequestBody(body.toString());
    }
  }

  @Override
  public String getUrl() {
    return GetSocial.API + resource;
  }

  public Operation getOperation() {
    return operation;
  }

  public void setOperation(Operation operation) {
    this.operation = operation;
    // Relies on Operation and Communication.Method declaring their constants in the same order.
    // Reordering either enum changes the HTTP method sent.
    setMethod(Method.values()[operation.ordinal()]);
  }

  /**
   * Public here, so an operation can keep an answer out of the cache.
   */
  @Override
  public void setUseCacheWrite(boolean useCacheWrite) {
    super.setUseCacheWrite(useCacheWrite);
  }

  /**
   * The body's "responseCode", or 0 when there is no readable answer.
   */
  public int getBodyResponseCode() {
    try {
      // Any failure reads as 0, whether the body is missing, isn't JSON or has no responseCode,
      // and 0 never equals 200.
      return getResponseBodyAsJSONObject().getInt("responseCode");
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * The "data" of an error answer, or an empty object when there is none.
   */
  public JSONObject getError() {
    try {
      return getResponseBodyAsJSONObject().getJSONObject("data");
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  /**
   * Signs just before going to the network, so every attempt carries a fresh counter. A refusal of
   * the session that signed it, while that session is still the current one, renews the session.
   */
  @Override
  public boolean communicate() {
    Session session = Session.getInstance();
    // Remembered before signing, so the check below knows which session this request carried.
    Session.Entity signedWith = session.get(Session.Entity.Type.SESSION);
    session.signCommunication(this);
    boolean success = super.communicate();
    // Only a completed exchange whose body says 401 is inspected. Otherwise errorCode is 0, which
    // matches neither code.
    int errorCode = success && getBodyResponseCode() == 401 ? getError().optInt("errorCode") : 0;
    if ((errorCode == INVALID_SESSION || errorCode == INVALID_SIGNATURE)
        && signedWith != null && signedWith == session.get(Session.Entity.Type.SESSION)) {
      Log.w(tag, "Session %s refused, renewing it", signedWith);
      GetSocial.getInstance().onInvalidSession();
    }
    // Returns the exchange's result even when renewal has begun, so the caller still sees the 401
    // body.
    return success;
  }

  /**
   * Only successful reads are cached; error answers and the answers to writes are not.
   */
  @Override
  protected boolean shouldCache() {
    // Example: a READ answered with responseCode 404 is not cached, and neither is a CREATE
    // answered with 200.
    return super.shouldCache() && operation == Operation.READ && getBodyResponseCode() == 200;
  }

  public interface Answer {
    void onAnswer(JSONObject body) throws Exception;
  }

  /**
   * Runs this on the executor (Runnable::run runs it on the calling thread). An answer with
   * responseCode 200 goes to answer and then onSuccess; a failed exchange, any other responseCode,
   * or an exception thrown by answer runs onError.
   */
  public void send(Executor executor, final Answer answer, final Runnable onSuccess, final Runnable onError) {
    setObserver(new CommunicationObserver(false) {
      @Override
      protected void onComplete(Communication communication) {
        // Set only after answer returns, so an exception thrown by answer runs onError instead of
        // onSuccess.
        boolean answered = false;
        try {
          if (getBodyResponseCode() == 200) {
            answer.onAnswer(getResponseBodyAsJSONObject());
            answered = true;
          }
        } catch (Exception e) {
          Log.w(tag, e, "Unusable answer from %s", getUrl());
        }
        (answered ? onSuccess : onError).run();
      }

      @Override
      protected void onFailure(Communication communication) {
        onError.run();
      }
    });
    // This request itself is the Runnable, so the whole exchange and its callbacks run on the
    // executor's thread.
    executor.execute(this);
  }
}
