/*
 * Opens a chat conversation named in a notification, but only for the user the notification was
 * sent to. After it ensures a signed-in user and matches that user against the recipient, it
 * ensures authentication once more and opens the chat view with the stored dialog id.
 */
package im.getsocial.sdk.gcm.actions;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Session;
import im.getsocial.sdk.gcm.NotificationAction;
import im.getsocial.sdk.util.Authenticator;
import im.getsocial.sdk.util.Log;

import java.util.HashMap;
import java.util.Map;

public class OpenDialog extends NotificationAction {

    private String dialogId;

    public OpenDialog(String userGuid, String... args) throws IllegalArgumentException {
        super(userGuid, args);
    }

    @Override
    protected void readArgs(String... args) throws IllegalArgumentException {
        // Needs exactly one argument, the dialog id, and any other count throws so parse stops
        // there.
        if (args.length != 1) {
            throw new IllegalArgumentException("Dialog ID expected.");
        } else {
            dialogId = args[0];
        }
    }

    @Override
    public void perform() {
        Authenticator.getInstance().ensureAuthenticatedUser(
                new Authenticator.OnAuthenticatedUserCallback() {
                    @Override
                    public void onAuthenticatedUser() {
                        // Guids are compared ignoring case, and for another user the action is
                        // only logged.
                        if (Session.getInstance().get(Session.Entity.Type.USER).getGuid().
                                equalsIgnoreCase(userGuid)) {
                            // A second ensureAuthenticatedUser wraps the open call, so the chat
                            // opens only from within that callback.
                            Authenticator.getInstance().ensureAuthenticatedUser(
                                    new Authenticator.OnAuthenticatedUserCallback() {
                                        @Override
                                        public void onAuthenticatedUser() {
                                            Map<String, String> args =
                                                    new HashMap<String, String>(1);
                                            // The dialog id is passed to open(VIEW_CHAT) under the key
                                            // "conversationId".
                                            args.put("conversationId", dialogId);
                                            GetSocial.getInstance().open(GetSocial.VIEW_CHAT, args);
                                        }
                                    });
                        } else {
                            Log.d(TAG, "User mismatch, notification object ignored.");
                        }
                    }
                });
    }
}
