// Stand-in for the QuickBlox chat SDK.
package com.quickblox.core.rest;

import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpResponse;

/**
 * The answer to one HTTP request: the response (null when none came), its body, or the error that stopped it.
 */
public class RestResponse {

    private final HttpResponse response;
    private final UUID uuid;
    private final IOException error;
    private byte[] content;

    public RestResponse(HttpResponse response, UUID uuid, IOException error) {
        this.response = response;
        this.uuid = uuid;
        this.error = error;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
