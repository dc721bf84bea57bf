// Stand-in for the QuickBlox chat SDK.
package com.quickblox.core;

import com.quickblox.core.query.Query;

/**
 * The handle of a started asynchronous request. Only the asynchronous forms return one, which nothing calls,
 * so it keeps nothing.
 */
public class QBRequestCanceler {

    public QBRequestCanceler(Query query) {
    }
}
