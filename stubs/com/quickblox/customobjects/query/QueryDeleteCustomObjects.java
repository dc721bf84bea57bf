// Stand-in for the QuickBlox chat SDK.
package com.quickblox.customobjects.query;

import com.quickblox.core.helper.StringifyArrayList;

import java.util.ArrayList;

/**
 * The batch delete: ids not found are no error, the answer lists the ids deleted.
 */
public class QueryDeleteCustomObjects extends QueryDeleteCustomObject<ArrayList<String>> {

    public QueryDeleteCustomObjects(String className, StringifyArrayList<String> ids) {
        super(className, ids);
    }

    @Override
    ArrayList<String> answer(ArrayList<String> deleted) {
        return deleted;
    }
}
