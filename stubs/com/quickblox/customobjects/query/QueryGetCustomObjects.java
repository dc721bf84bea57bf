// Stand-in for the QuickBlox chat SDK.
package com.quickblox.customobjects.query;

import android.os.Bundle;

import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.query.Query;
import com.quickblox.core.server.QBStandInStore;
import com.quickblox.customobjects.model.QBCustomObject;

import java.util.ArrayList;

/**
 * The objects of a class (only those with the given ids, when given) that pass the request builder.
 */
public class QueryGetCustomObjects extends Query<ArrayList<QBCustomObject>> {

    private final String className;
    private final StringifyArrayList<String> ids;

    public QueryGetCustomObjects(String className) {
        this(className, null);
    }

    public QueryGetCustomObjects(String className, StringifyArrayList<String> ids) {
        this.className = className;
        this.ids = ids;
    }

    @Override
    public ArrayList<QBCustomObject> perform(Bundle params) {
        return QBStandInStore.objects(className, requestBuilder, ids);
    }
}
