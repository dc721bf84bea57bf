// Stand-in for the QuickBlox chat SDK.
package com.quickblox.customobjects.query;

import android.os.Bundle;

import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.query.Query;
import com.quickblox.core.server.QBStandInStore;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.customobjects.model.QBPermissions;

/**
 * The permissions stored with an object (null when none were set).
 */
public class QueryGetCustomObjectPermissions extends Query<QBPermissions> {

    private final QBCustomObject object;

    public QueryGetCustomObjectPermissions(QBCustomObject object) {
        this.object = object;
    }

    @Override
    public QBPermissions perform(Bundle params) throws QBResponseException {
        return QBStandInStore.object(object.getClassName(), object.getCustomObjectId()).getPermission();
    }
}
