// Stand-in for the QuickBlox chat SDK.
package com.quickblox.customobjects.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Who may read, update and delete a custom object: per action an access level and, for "open_for_users_ids",
 * the user ids. The stand-in server keeps them with the object.
 */
public class QBPermissions {

    private final Map<String, String> levels = new HashMap<String, String>();
    private final Map<String, ArrayList<String>> userIds = new HashMap<String, ArrayList<String>>();

    public void setReadPermission(String level, ArrayList<String> ids) {
        set("read", level, ids);
    }

    public void setUpdatePermission(String level, ArrayList<String> ids) {
        set("update", level, ids);
    }

    public void setDeletePermission(String level, ArrayList<String> ids) {
        set("delete", level, ids);
    }

    private void set(String action, String level, ArrayList<String> ids) {
        levels.put(action, level);
        userIds.put(action, ids);
    }
}
