// Stand-in for the QuickBlox chat SDK.
package com.quickblox.customobjects.query;

import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.QBStandInStore;
import com.quickblox.customobjects.model.QBCustomObject;

import java.util.List;

/**
 * Updates each object of the list, in order, and answers the stored results.
 */
public class QueryUpdateCustomObjects extends QueryCreateCustomObjects {

    public QueryUpdateCustomObjects(List<QBCustomObject> objects) {
        super(objects);
    }

    @Override
    QBCustomObject one(QBCustomObject object) throws QBResponseException {
        return QBStandInStore.updateObject(object);
    }
}
