/*
 * Sends Apache HttpClient requests, building a new DefaultHttpClient for each call. For a GET, it
 * can also wrap the response body in a ProgressHttpEntityWrapper that reports to a
 * QBProgressCallback. A request opts into this with a header named progress_callback_enabled whose
 * value is "enabled", and that header is stripped before sending. A non-GET request, or one
 * without the header, is sent unchanged even when a callback is passed.
 */
package com.quickblox.core.server;

import com.quickblox.core.QBProgressCallback;
import com.quickblox.core.request.ProgressHttpEntityWrapper;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpExecutor {

    public static HttpClient httpClient;


    /**
     * Each call builds its own DefaultHttpClient, so calls share no connection state.
     */
    public static HttpResponse execute(HttpRequestBase httpRequestBase) throws IOException {
        HttpClient httpClient = new DefaultHttpClient();
        return httpClient.execute(httpRequestBase);
    }

    public static HttpResponse execute(HttpRequestBase httpRequestBase, QBProgressCallback progressCalback) throws IOException {
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse httpResponse;
        // Both tests must pass: an HttpPost carrying the enabled header takes the else branch, so
        // the header is sent as is and no wrapper is added.
        if (httpRequestBase instanceof HttpGet && isProgresCallbackRequired(httpRequestBase)) {
            // Stripped before execute so the marker header never reaches the server.
            removeCallbackHeader(httpRequestBase);
            httpResponse = httpClient.execute(httpRequestBase);
            HttpEntity httpEntity = httpResponse.getEntity();
            // The entity is swapped only after execute returns, so the wrapper covers the response
            // body, not the request. A response without a body has nothing to wrap.
            if (httpEntity != null) {
                ProgressHttpEntityWrapper progressHttpEntityWrapper = new ProgressHttpEntityWrapper(httpEntity, progressCalback);
                httpResponse.setEntity(progressHttpEntityWrapper);
            }
        } else {
            httpResponse = httpClient.execute(httpRequestBase);
        }

        return httpResponse;
    }


    private static void removeCallbackHeader(HttpRequestBase httpRequestBase) {
        for (Header header : httpRequestBase.getAllHeaders()) {
            if (header.getName().equals("progress_callback_enabled")) {
                httpRequestBase.removeHeader(header);
            }
        }
    }

    /**
     * When the header appears more than once, the last one decides; the value test is
     * case-sensitive, so "Enabled" yields false.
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
