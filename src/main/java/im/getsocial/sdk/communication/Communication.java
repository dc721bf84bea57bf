package im.getsocial.sdk.communication;

import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a generic HTTP communication.
 */
public abstract class Communication implements Runnable {

  public static enum Method {GET, POST, PUT, DELETE}

  private static int count = 0;

  protected static final int BUFFER_SIZE = 8192;

  /**
   * Milliseconds, about 8.2 s. The value only coincides with BUFFER_SIZE.
   */
  protected static final int CONNECTION_TIMEOUT = 8192;
  protected static final int READ_TIMEOUT = 8192;

  protected String tag = "Communication " + ++count;

  private Method method = Method.GET;
  private Map<String, String> headers = new HashMap<String, String>();
  private String requestBody;

  private CommunicationObserver observer;

  protected boolean preferCache = false;
  private boolean useCacheRead = true;
  private boolean useCacheWrite = true;
  private boolean responseCameFromCache;

  protected int responseCode;
  private String responseMessage;
  private byte[] responseBody;

  private boolean refresh;

  /**
   * Returns the URL, which will be called.
   */
  public abstract String getUrl();

  /**
   * Returns the HTTP method, which is used in request.
   */
  public Method getMethod() {
    return this.method;
  }

  /**
   * Returns the request body.
   */
  public String getRequestBody() {
    return requestBody;
  }

  /**
   * Sets the HTTP method, which should be used on request.
   */
  protected void setMethod(Method method) {
    this.method = method;
  }

  /**
   * Sets HTTP request header.
   */
  public void setHeader(String name, String value) {
    this.headers.put(name, value);
  }

  /**
   * Sets the body of the request.
   */
  public void setRequestBody(String data) {
    this.requestBody = data;
  }

  /**
   * Sets an observer for the communication. This observer will be notified on successful or failed execution.
   */
  public void setObserver(CommunicationObserver observer) {
    this.observer = observer;
  }

  /**
   * If this is set to true, first cache will be checked on execution and if found, it will be interpreted as the result of the communication immediately.
   * Default value is false.
   */
  public void setPreferCache(boolean preferCache) {
    this.preferCache = preferCache;
  }

  /**
   * If this is set to false, cache will not be used for this particular request.
   * Default value is true.
   */
  public void setUseCacheRead(boolean useCacheRead) {
    this.useCacheRead = useCacheRead;
  }

  /**
   * If this is set to false, cache will not store the result of this particular request.
   * Default value is true.
   */
  protected void setUseCacheWrite(boolean useCacheWrite) {
    this.useCacheWrite = useCacheWrite;
  }

  /**
   * Returned only if the communication is run.
   */
  public int getResponseCode() {
    return responseCode;
  }

  /**
   * Returned only if the communication is run.
   */
  public byte[] getResponseBody() {
    return this.responseBody;
  }

  /**
   * Returned only if the communication is run.
   */
  public String getResponseBodyAsString() {
    return new String(this.responseBody);
  }

  /**
   * Returned only if the communication is run.
   */
  public JSONObject getResponseBodyAsJSONObject() throws JSONException {
    return new JSONObject(new String(this.responseBody));
  }

  /**
   * Method to retrieve a cached version of the response data for GET requests. Reading from the cache can be disabled for a particular request by calling setUseCacheRead method.
   */
  public boolean tryCache() {
    // Only GET requests are served from cache.
    if (method == Method.GET && useCacheRead) {
      try {
        this.responseBody = Cache.getInstance().retrieve(this);
        // A cache hit is reported as 200 so callers and shouldCache treat it like a fresh OK
        // response. Cache.getInstance(Context) must have run before this.
        this.responseCode = HttpURLConnection.HTTP_OK;

        Log.i(tag, "Cache hit for %s", getUrl());
        return true;

      } catch (Cache.NoSuchEntryException exc) {
        Log.i(tag, "Cache miss for %s", getUrl());
      }
    }

    return false;
  }

  /**
   * Method to perform a web request to the url. It also sets the status code of the response and response data if any.
   */
  public boolean communicate() {
    if (!OperationHandler.connectivity) {
      Log.v(tag, "Refusing to communicate, no connectivity");

      return false;
    }

    boolean success = false;

    Log.i(tag, "Communicating with %s", getUrl());

    try {
      final HttpURLConnection connection = (HttpURLConnection) new URL(getUrl()).openConnection();
      connection.setRequestMethod(method.toString());
      connection.setConnectTimeout(CONNECTION_TIMEOUT);
      connection.setReadTimeout(READ_TIMEOUT);
      connection.setDoInput(true);

      for (String header : headers.keySet()) {
        connection.addRequestProperty(header, headers.get(header));
      }
      Log.d(tag, connection.getRequestProperties().toString());

      if (requestBody != null && requestBody.length() > 0) {
        Log.d(tag, "Writing " + Integer.toString(requestBody.getBytes().length) + " bytes to stream.");

        Log.v(tag, requestBody);

        connection.setDoOutput(true);
        // The length is the byte count of the encoded body, not its character count.
        connection.setFixedLengthStreamingMode(requestBody.getBytes().length);

        Utilities.writeStream(connection.getOutputStream(), requestBody, BUFFER_SIZE);
      }

      responseCode = connection.getResponseCode();
      responseMessage = connection.getResponseMessage();

      Log.i(tag, responseCode + " " + responseMessage);

      try {
        // HttpURLConnection throws here for error statuses, and responseBody then keeps its
        // previous value. A timeout (an InterruptedIOException) is rethrown so the whole
        // communication fails.
        responseBody = Utilities.readStream(connection.getInputStream());

        Log.d(tag, "Read " + responseBody.length + " bytes");

      } catch (IOException exc) {
        if (exc instanceof InterruptedIOException) {
          throw exc;
        }

        Log.d(tag, "Nothing to read");
      }

      connection.disconnect();

      success = true;

    } catch (Exception exc) {
      Log.w(tag, exc, exc.getClass().getSimpleName());
    }

    return success;
  }


  /**
   * Has an effect only when the last result came from cache. Called before run() checks the flag,
   * for example from onComplete, it makes run() repeat once, going to the network with cache reads
   * off.
   */
  public boolean forceRefresh() {
    if (responseCameFromCache) {
      preferCache = false;
      useCacheRead = false;
      this.refresh = true;
    }

    return refresh;
  }

  @Override
  public void run() {
    boolean success = false;

    // With preferCache, the cache is tried first and the network is the fallback; otherwise it is
    // the reverse. Only network results are written back, and only when shouldCache() allows it.
    if (getUrl() != null) {
      if (preferCache) {
        success = tryCache();
      } else {
        success = communicate();

        if (success && shouldCache()) {
          Cache.getInstance().cache(this);
        }
      }

      if (success) {
        // The first attempt's source is the cache exactly when preferCache is set.
        responseCameFromCache = preferCache;
      }

      if (!success) {
        if (preferCache) {
          success = communicate();

          if (success && shouldCache()) {
            Cache.getInstance().cache(this);
          }

        } else {
          success = tryCache();
        }

        if (success) {
          // The fallback's source is the opposite of the first attempt's.
          responseCameFromCache = !preferCache;
        }
      }

    } else {
      Log.w(tag, "Can't communicate with a null URL");
    }

    if (observer != null) {
      if (success) {
        observer.callOnComplete(this);
        if (this.refresh) {
          // Cleared before the rerun so a refresh repeats at most once. If the rerun's network
          // call fails, there is no cache fallback because useCacheRead is now false.
          this.refresh = false;
          this.run();
        }
      } else {
        observer.callOnFailure(this);
      }
    }
  }

  /**
   * Stores only plain 200 responses, and only when writing hasn't been turned off for this
   * request.
   */
  protected boolean shouldCache() {
    return useCacheWrite && responseCode == HttpURLConnection.HTTP_OK;
  }

}
