// Stand-in for the QuickBlox chat SDK.
package com.quickblox.customobjects.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A record of a custom class. The id is null until the server has created it; the server adds the creator's
 * user_id field.
 */
public class QBCustomObject {

    private final String className;
    private final String customObjectId;
    private final Map<String, Object> fields = new HashMap<String, Object>();
    private QBPermissions permission;

    public QBCustomObject(String className, String customObjectId) {
        this.className = className;
        this.customObjectId = customObjectId;
    }

    public String getClassName() {
        return className;
    }

    public String getCustomObjectId() {
        return customObjectId;
    }

    public void put(String field, Object value) {
        fields.put(field, value);
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public QBPermissions getPermission() {
        return permission;
    }

    public void setPermission(QBPermissions permission) {
        this.permission = permission;
    }
}
