// Stand-in for the QuickBlox chat SDK.
package com.quickblox.core.rest;

import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpResponse;

/**
 * The answer to one HTTP request. Only the first commit's HTTP helpers make one, which nothing runs, and
 * nothing reads it, so it keeps nothing.
 */
public class RestResponse {

    public RestResponse(HttpResponse response, UUID uuid, IOException error) {
    }

    public void setContent(byte[] content) {
    }
}
