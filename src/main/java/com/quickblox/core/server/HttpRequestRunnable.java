/*
 * Runs one HTTP request through HttpExecutor on whatever thread calls run, reading the whole body
 * into a RestResponse. The response then reaches the RestRequestCallback on the thread that built
 * this object, because each constructor creates the Handler there, which needs a Looper on that
 * thread. run stores the result in the restResponse field and posts an empty message, and
 * handleMessage reads that field back. The two constructors differ only in the progress callback,
 * which picks the HttpExecutor overload.
 */
package com.quickblox.core.server;

import android.os.Handler;
import android.os.Message;

import com.quickblox.core.QBProgressCallback;
import com.quickblox.core.io.ByteStreams;
import com.quickblox.core.rest.RestResponse;

import java.io.IOException;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class HttpRequestRunnable implements Runnable {

    private HttpRequestBase httpRequestBase;
    private RestRequestCallback requestCallback;
    private UUID uuid;
    private IOException ioException;
    private RestResponse restResponse;
    private QBProgressCallback progressCallback;
    /**
     * The handler ignores the message contents, so this value only serves as the message code.
     */
    private final int EMPTY_MSG = 0;
    private Handler requestHandler;

    public HttpRequestRunnable(RestRequestCallback restRequestCallback, UUID uuid, HttpRequestBase httpRequestBase) {
        this.uuid = uuid;
        this.httpRequestBase = httpRequestBase;
        requestCallback = restRequestCallback;
        // A no-argument Handler binds to the constructing thread's Looper, so the callback runs
        // there, not on the thread that calls run.
        requestHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (requestCallback != null) {
                    // Reads the field set by run; the message is the only signal that it is ready.
                    requestCallback.completedWithResponse(restResponse);
                }
            }
        };

    }

    public HttpRequestRunnable(RestRequestCallback restRequestCallback, UUID uuid, HttpRequestBase httpRequestBase, QBProgressCallback progressCallback) {
        this.uuid = uuid;
        this.httpRequestBase = httpRequestBase;
        requestCallback = restRequestCallback;
        this.progressCallback = progressCallback;
        requestHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (requestCallback != null) {
                    requestCallback.completedWithResponse(restResponse);
                }
            }
        };

    }


    @Override
    public void run() {
        // Cleared at the start, so a rerun never delivers the previous response or error.
        restResponse = null;
        ioException = null;
        HttpResponse httpResponse = null;
        try {
            if (progressCallback==null) {
                httpResponse = HttpExecutor.execute(httpRequestBase);
            } else {
                httpResponse = HttpExecutor.execute(httpRequestBase, progressCallback);
            }
            // On success ioException is still null here, so the response carries no error.
            restResponse = new RestResponse(httpResponse, uuid, ioException);
            // The body is read fully into memory; when the progress overload wrapped the entity,
            // this read goes through the wrapper.
            if (httpResponse.getEntity() != null) {
                restResponse.setContent(ByteStreams.toByteArray(httpResponse.getEntity().getContent()));
            }
        } catch (IOException e) {
            // httpResponse is null if execute itself threw, or set if reading the body failed; in
            // both cases no content is set.
            e.printStackTrace();
            ioException = e;
            // deliver the failure to the callback instead of a null response
            restResponse = new RestResponse(httpResponse, uuid, ioException);
        }
        // Posted after every field is assigned, on success and on failure alike, so the callback
        // always sees the final response.
        requestHandler.sendEmptyMessage(EMPTY_MSG);
    }
    /**
     * Same header test as in HttpExecutor: the last matching header decides, compared
     * case-sensitively.
     */
    private static boolean isProgresCallbackRequired(HttpRequestBase httpRequestBase) {
        boolean enabled = false;
        for (Header header : httpRequestBase.getAllHeaders()) {
            if (header.getName().equals("progress_callback_enabled")) {
                enabled = header.getValue().equals("enabled");
            }
        }
        return enabled;
    }


}
