// Stand-in for the QuickBlox chat SDK.
package com.quickblox.core;

import com.quickblox.core.query.Query;

/**
 * The handle of a started asynchronous request.
 */
public class QBRequestCanceler {

    private final Query query;

    public QBRequestCanceler(Query query) {
        this.query = query;
    }
}
