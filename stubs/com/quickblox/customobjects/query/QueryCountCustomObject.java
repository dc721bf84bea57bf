// Stand-in for the QuickBlox chat SDK.
package com.quickblox.customobjects.query;

import android.os.Bundle;

import com.quickblox.core.query.Query;
import com.quickblox.core.server.QBStandInStore;

/**
 * The number of objects of a class that pass the request builder.
 */
public class QueryCountCustomObject extends Query<Integer> {

    private final String className;

    public QueryCountCustomObject(String className) {
        this.className = className;
    }

    @Override
    public Integer perform(Bundle params) {
        return QBStandInStore.objects(className, requestBuilder, null).size();
    }
}
