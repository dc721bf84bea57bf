// Stand-in for the QuickBlox chat SDK.
package com.quickblox.customobjects.query;

import android.os.Bundle;

import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.query.Query;
import com.quickblox.core.server.QBStandInStore;
import com.quickblox.customobjects.model.QBCustomObject;

/**
 * Sets the object's fields on the stored object with its class and id, and answers the result.
 */
public class QueryUpdateCustomObject extends Query<QBCustomObject> {

    private final QBCustomObject object;

    public QueryUpdateCustomObject(QBCustomObject object) {
        this.object = object;
    }

    @Override
    public QBCustomObject perform(Bundle params) throws QBResponseException {
        return QBStandInStore.updateObject(object);
    }
}
