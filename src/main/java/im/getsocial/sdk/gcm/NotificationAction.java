/*
 * Turns a JSON list of action ids and arguments from a push payload into objects that each run one
 * in-app navigation step. parse walks the array in id/argument pairs and builds an OpenProfile,
 * OpenActivity or OpenDialog for each known id, and each subclass's readArgs checks and stores its
 * arguments during construction. Callers then call perform on each result. userGuid holds the
 * notification's recipient, which subclasses compare with the signed-in user.
 */
package im.getsocial.sdk.gcm;

import im.getsocial.sdk.gcm.actions.OpenActivity;
import im.getsocial.sdk.gcm.actions.OpenDialog;
import im.getsocial.sdk.gcm.actions.OpenProfile;
import im.getsocial.sdk.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class NotificationAction {

    protected static final String TAG = NotificationAction.class.getSimpleName();

    protected static final String ACTION_ID_OPEN_PROFILE = "1";
    protected static final String ACTION_ID_OPEN_ACTIVITY = "2";
    protected static final String ACTION_ID_OPEN_CONVERSATION = "3";

    protected String userGuid;

    /**
     * readArgs runs inside this constructor, before a subclass's own field initializers, so a
     * field that a subclass sets in readArgs must not have an initializer or the initializer would
     * overwrite it.
     */
    protected NotificationAction(String userGuid, String... args) throws IllegalArgumentException {
        this.userGuid = userGuid;
        readArgs(args);
    }

    /**
     * Throws IllegalArgumentException when the count or form of args does not fit, and parse then
     * stops at that action.
     */
    protected abstract void readArgs(String... args) throws IllegalArgumentException;

    public abstract void perform();

    // The actions list alternates action ids and their arguments (a single value or an array).
    protected static List<NotificationAction> parse(String userGuid, String actionsString) {
        List<NotificationAction> notificationActions = new ArrayList<>();
        if (actionsString == null) {
            return notificationActions;
        }
        try {
            String[] args;
            JSONArray actionsJson = new JSONArray(actionsString);
            // Example: ["2","abc","3",""] first gives an OpenActivity with "abc". The empty second
            // argument then yields zero args, so OpenDialog throws and the loop ends with one
            // action. An odd-length array fails at get(i + 1) with a JSONException and keeps the
            // actions built so far.
            for (int i = 0; i < actionsJson.length(); i += 2) {
                String action = String.valueOf(actionsJson.get(i));
                args = new String[0];
                if (actionsJson.get(i + 1) instanceof JSONArray) {
                    JSONArray jArr = (JSONArray) actionsJson.get(i + 1);
                    args = new String[jArr.length()];
                    for (int j = 0; j < jArr.length(); j++) {
                        args[j] = String.valueOf(jArr.get(j));
                    }
                } else {
                    String arg = String.valueOf(actionsJson.get(i + 1));
                    if (!"".equalsIgnoreCase(arg)) {
                        args = new String[1];
                        args[0] = arg;
                    }
                }

                // Ids are matched as strings, and unknown ids are skipped without error.
                if (action.equalsIgnoreCase(ACTION_ID_OPEN_PROFILE)) {
                    notificationActions.add(new OpenProfile(userGuid, args));
                } else if (action.equalsIgnoreCase(ACTION_ID_OPEN_ACTIVITY)) {
                    notificationActions.add(new OpenActivity(userGuid, args));
                } else if (action.equalsIgnoreCase(ACTION_ID_OPEN_CONVERSATION)) {
                    notificationActions.add(new OpenDialog(userGuid, args));
                }
            }
        } catch (IllegalArgumentException e) {
            // Either catch ends the whole loop, so actions after the failing one are dropped while
            // earlier ones stay in the returned list.
            Log.d(TAG, "Error occurred while creating an action: wrong arguments.");
            e.printStackTrace();
        } catch (JSONException e) {
            Log.d(TAG, "Error occurred while parsing the actions list.");
            e.printStackTrace();
        }
        return notificationActions;
    }

}
