// Stand-in for the QuickBlox chat SDK.
package com.quickblox.customobjects.query;

import android.os.Bundle;

import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.query.Query;
import com.quickblox.core.server.QBStandInStore;
import com.quickblox.customobjects.helper.QBRecordParameterQueryDecorator;
import com.quickblox.customobjects.model.QBCustomObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates each object of the list, in order, and answers the stored copies.
 */
public class QueryCreateCustomObjects extends Query<ArrayList<QBCustomObject>> {

    private final List<QBCustomObject> objects;
    private QBRecordParameterQueryDecorator decorator;

    public QueryCreateCustomObjects(List<QBCustomObject> objects) {
        this.objects = objects;
    }

    /**
     * The decorator is stored but never read in this stub, unlike the SDK, whose batch create
     * builds its request parameters with it.
     */
    public void setQbAbsParamDecorator(QBRecordParameterQueryDecorator decorator) {
        this.decorator = decorator;
    }

    @Override
    public ArrayList<QBCustomObject> perform(Bundle params) throws QBResponseException {
        ArrayList<QBCustomObject> done = new ArrayList<QBCustomObject>();
        for (QBCustomObject object : objects) {
            done.add(one(object));
        }
        return done;
    }

    QBCustomObject one(QBCustomObject object) throws QBResponseException {
        return QBStandInStore.createObject(object);
    }
}
