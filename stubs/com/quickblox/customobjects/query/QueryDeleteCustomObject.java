// Stand-in for the QuickBlox chat SDK.
package com.quickblox.customobjects.query;

import android.os.Bundle;

import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.query.Query;
import com.quickblox.core.server.QBStandInStore;

import java.util.ArrayList;

/**
 * Deletes the objects of a class with the given ids. T is the answer: nothing (null) here, the deleted ids
 * for the batch form.
 */
public class QueryDeleteCustomObject<T> extends Query<T> {

    private final String className;
    private final StringifyArrayList<String> ids;

    public QueryDeleteCustomObject(String className, StringifyArrayList<String> ids) {
        this.className = className;
        this.ids = ids;
    }

    @Override
    public T perform(Bundle params) throws QBResponseException {
        return answer(QBStandInStore.deleteObjects(className, ids));
    }

    /**
     * Refuses when nothing was found to delete.
     */
    T answer(ArrayList<String> deleted) throws QBResponseException {
        if (deleted.isEmpty()) {
            throw new QBResponseException("Object not found");
        }
        return null;
    }
}
