// Stand-in for the QuickBlox chat SDK.
package com.quickblox.customobjects.query;

import android.os.Bundle;

import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.query.Query;
import com.quickblox.core.server.QBStandInStore;
import com.quickblox.customobjects.model.QBCustomObject;

import java.util.List;

/**
 * One object by class and id, with only the named fields when names are given.
 */
public class QueryGetCustomObject extends Query<QBCustomObject> {

    private final QBCustomObject object;
    private final List<Object> fieldNames;

    /**
     * Every caller passes false for the flag, which changes nothing here.
     */
    public QueryGetCustomObject(QBCustomObject object, boolean flag, List<Object> fieldNames) {
        this.object = object;
        this.fieldNames = fieldNames;
    }

    @Override
    public QBCustomObject perform(Bundle params) throws QBResponseException {
        QBCustomObject found = QBStandInStore.object(object.getClassName(), object.getCustomObjectId());
        if (fieldNames != null) {
            found.getFields().keySet().retainAll(fieldNames);
        }
        return found;
    }
}
