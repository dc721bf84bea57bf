/*
 * Holds one push notification's id, text, recipient user id and raw actions JSON. It is built from
 * a JSON payload, an Intent's extras or a Parcel, and is parcelable so it can travel between
 * Android components. isValid checks the three required fields, and getActions or performActions
 * parse the stored actions string on demand and run the actions in order.
 */
package im.getsocial.sdk.gcm;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationObject implements Parcelable {

    private String guid;
    private String message;
    private String userGuid;
    private String actions;

    public NotificationObject(String data) {
        try {
            JSONObject gsGcmJsonObject = new JSONObject(data);
            guid = gsGcmJsonObject.getString("g_nid");
            message = gsGcmJsonObject.getJSONObject("aps").getString("alert");
            userGuid = gsGcmJsonObject.getString("uid");
            // optString does not throw when "a" is missing, so only the three required keys can
            // make the payload incomplete.
            actions = gsGcmJsonObject.optString("a");
        } catch (JSONException e) {
            // an incomplete payload leaves the object invalid
        }
    }

    public NotificationObject(Intent intent) {
        guid = intent.getStringExtra("g_nid");
        // Intent extras use a flat "message" key, unlike the nested aps.alert in the JSON payload.
        message = intent.getStringExtra("message");
        userGuid = intent.getStringExtra("uid");
        actions = intent.getStringExtra("a");
    }

    /**
     * Reads fields in the same order writeToParcel writes them, and changing one order without the
     * other mixes up the fields.
     */
    public NotificationObject(Parcel parcel) {
        guid = parcel.readString();
        message = parcel.readString();
        userGuid = parcel.readString();
        actions = parcel.readString();
    }

    /**
     * actions is not required, and a missing actions list gives no actions.
     */
    public boolean isValid() {
        return guid != null && message != null && userGuid != null;
    }

    public String getGuid() {
        return guid;
    }

    public String getMessage() {
        return message;
    }

    public String getUserGuid() {
        return userGuid;
    }

    /**
     * Parses actions on every call, so each call returns new action objects.
     */
    public List<NotificationAction> getActions() {
        return NotificationAction.parse(userGuid, actions);
    }

    public void performActions() {

        List<NotificationAction> notificationActions = getActions();

        for (NotificationAction notificationAction : notificationActions) {
            notificationAction.perform();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(guid);
        parcel.writeString(message);
        parcel.writeString(userGuid);
        parcel.writeString(actions);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public NotificationObject createFromParcel(Parcel in) {
            return new NotificationObject(in);
        }

        public NotificationObject[] newArray(int size) {
            return new NotificationObject[size];
        }
    };
}
