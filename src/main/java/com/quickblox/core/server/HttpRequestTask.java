/*
 * Offers two ways to run a request. execute hands it with a callback to a new
 * ThreadPoolIntentService, while executeSync runs it on the calling thread and returns the
 * RestResponse. A progress callback set beforehand through setProgressCallback applies to both
 * paths.
 */
package com.quickblox.core.server;

import com.quickblox.core.QBProgressCallback;
import com.quickblox.core.interfaces.QBCancelable;
import com.quickblox.core.io.ByteStreams;
import com.quickblox.core.rest.RestResponse;

import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class HttpRequestTask implements QBCancelable{

    private ThreadPoolIntentService httpRequestAsynkTask;
    private QBProgressCallback progressCallback;

    public void execute(RestRequestCallback callback, HttpRequestBase httpRequestBase, UUID uuid) {
        // Each call replaces the previous service reference, so cancel reaches only the one
        // started by the latest execute.
        httpRequestAsynkTask = new ThreadPoolIntentService();
        if (progressCallback==null) {
            httpRequestAsynkTask.execute(callback, uuid, httpRequestBase);
        } else {
            httpRequestAsynkTask.execute(callback, uuid, httpRequestBase, progressCallback);
        }

    }

    /**
     * Errors are not thrown: an IOException is stored in the returned response, and content stays
     * null when there is no entity or the call failed.
     */
    public RestResponse executeSync(HttpRequestBase httpRequestBase, UUID uuid) {
        byte[] responseData = null;
        RestResponse response = null;
        HttpResponse httpResponse = null;
        IOException ioException = null;
        try {
            if (progressCallback==null) {
                httpResponse = HttpExecutor.execute(httpRequestBase);
            } else {
                httpResponse = HttpExecutor.execute(httpRequestBase, progressCallback);
            }
            if (httpResponse.getEntity() != null) {
                responseData = ByteStreams.toByteArray(httpResponse.getEntity().getContent());
            }
        } catch (IOException e) {
            e.printStackTrace();
            ioException = e;
        }
        // httpResponse is still null here if execute threw before returning.
        response = new RestResponse(httpResponse, uuid, ioException);
        response.setContent(responseData);
        return response;
    }

    /**
     * Before any execute call there is no service, and this does nothing.
     */
    public void cancel() {
        if (httpRequestAsynkTask != null) {
            httpRequestAsynkTask.cancel();
        }
    }

    public void setProgressCallback(QBProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }
}
