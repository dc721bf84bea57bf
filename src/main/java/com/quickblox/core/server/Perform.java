package com.quickblox.core.server;

import android.os.Bundle;

import com.quickblox.core.QBCallback;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.query.Query;

/**
 * Basic interface to perform requests
 * to remote REST API
 */
public interface Perform<T> {

    /**
     * Perform a remote call with callback instance
     *
     * @param callback a callback object represented by
     *                 {@link QBCallback} instance, which
     *                 will hold callback results and send
     *                 them to related callback methods.
     * @return an instance of {@link Query} to keep track of
     *         request execution.
     * @see {@link QBCallback}
     * @see {@link Query}
     */
    Query performAsyncWithCallback(QBCallback callback);

    /**
     * Perform a remote call with callback instance and another
     * object passed to the callback.
     *
     * @param callback a callback object represented by
     *                 {@link QBCallback} instance, which
     *                 will hold callback results and send
     *                 them to related callback methods.
     * @param contextInfo an object passed to the callback.
     * @return an instance of {@link Query} to keep track of
     *         request execution.
     * @see {@link QBCallback}
     * @see {@link Query}
     */
    Query performAsyncWithCallback(QBCallback callback, Object contextInfo);

    /**
     * Perform a remote call with callback instance.
     *
     * @param callback a callback object represented by
     *                 {@link QBEntityCallback} instance, which
     *                 will hold callback results and send
     *                 them to related callback methods.
     * @return an instance of {@link Query} to keep track of
     *         request execution.
     * @see {@link QBEntityCallback}
     * @see {@link Query}
     */
    Query performAsyncWithCallback(QBEntityCallback<T> callback);

    /**
     * Perform a remote call synchronously.
     *
     * @param requestBundle such option of request
     * @return the result of the request
     * @throws QBResponseException if the request fails
     */
    T perform(Bundle requestBundle) throws QBResponseException;

}
