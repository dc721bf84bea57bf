// Stand-in for the QuickBlox chat SDK.
package com.quickblox.users.result;

import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.result.Result;

/**
 * The outcome of a user request.
 */
public class QBUserResult extends Result {

    public QBUserResult(QBResponseException error) {
        super(error);
    }
}
