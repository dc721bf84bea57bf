// Stand-in for the QuickBlox chat SDK.
package com.quickblox.core;

import com.quickblox.core.result.Result;

/**
 * A callback that has no use for the context.
 */
public abstract class QBCallbackImpl implements QBCallback {

    public abstract void onComplete(Result result);

    @Override
    public void onComplete(Result result, Object context) {
        onComplete(result);
    }
}
