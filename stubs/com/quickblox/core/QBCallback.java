// Stand-in for the QuickBlox chat SDK.
package com.quickblox.core;

import com.quickblox.core.result.Result;

/**
 * Told the result of an asynchronous request, with the context object the request was given.
 */
public interface QBCallback {

    void onComplete(Result result, Object context);
}
