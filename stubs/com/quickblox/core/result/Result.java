// Stand-in for the QuickBlox chat SDK.
package com.quickblox.core.result;

import com.quickblox.core.exception.QBResponseException;

/**
 * The outcome of an asynchronous request: a failure carries its error.
 */
public class Result {

    private final QBResponseException error;

    public Result(QBResponseException error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }
}
