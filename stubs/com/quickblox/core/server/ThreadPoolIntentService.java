// Stand-in for the QuickBlox chat SDK.
package com.quickblox.core.server;

import com.quickblox.core.QBProgressCallback;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Runs HTTP requests on a pool; cancel stops the pool and interrupts what is running.
 */
public class ThreadPoolIntentService {

    private final ExecutorService pool = Executors.newCachedThreadPool();

    public void execute(RestRequestCallback callback, UUID uuid, HttpRequestBase request) {
        execute(callback, uuid, request, null);
    }

    public void execute(RestRequestCallback callback, UUID uuid, HttpRequestBase request, QBProgressCallback progressCallback) {
        pool.execute(new HttpRequestRunnable(callback, uuid, request, progressCallback));
    }

    public void cancel() {
        pool.shutdownNow();
    }
}
