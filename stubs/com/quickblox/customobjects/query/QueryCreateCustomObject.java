// Stand-in for the QuickBlox chat SDK.
package com.quickblox.customobjects.query;

import android.os.Bundle;

import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.query.Query;
import com.quickblox.core.server.QBStandInStore;
import com.quickblox.customobjects.model.QBCustomObject;

/**
 * Creates the object for the signed-in user and answers the stored copy, with its new id.
 */
public class QueryCreateCustomObject extends Query<QBCustomObject> {

    private final QBCustomObject object;

    public QueryCreateCustomObject(QBCustomObject object) {
        this.object = object;
    }

    @Override
    public QBCustomObject perform(Bundle params) throws QBResponseException {
        return QBStandInStore.createObject(object);
    }
}
