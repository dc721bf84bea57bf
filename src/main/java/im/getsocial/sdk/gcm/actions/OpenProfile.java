/*
 * Action for a notification that names a user profile. It keeps the profile's guid from its one
 * argument and, when performed, checks the signed-in user against the notification's recipient.
 */
package im.getsocial.sdk.gcm.actions;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.gcm.NotificationAction;
import im.getsocial.sdk.util.Authenticator;
import im.getsocial.sdk.util.Log;

import java.util.HashMap;
import java.util.Map;

public class OpenProfile extends NotificationAction {

    /**
     * Shadows the inherited userGuid: here it is the profile named in the args, while
     * super.userGuid is the notification's recipient. It has no initializer, so the value readArgs
     * sets during super's constructor survives.
     */
    private String userGuid;

    public OpenProfile(String userGuid, String... args) throws IllegalArgumentException {
        super(userGuid, args);
    }

    @Override
    protected void readArgs(String... args) throws IllegalArgumentException {
        if (args.length != 1) {
            throw new IllegalArgumentException("User Guid expected.");
        } else {
            this.userGuid = args[0];
        }
    }

    @Override
    public void perform() {
        Authenticator.getInstance().ensureAuthenticatedUser(
                new Authenticator.OnAuthenticatedUserCallback() {
                    @Override
                    public void onAuthenticatedUser() {
                        // OpenProfile.super.userGuid reaches the recipient, since the plain name
                        // refers to the profile guid.
                        if (Session.getInstance().get(Session.Entity.Type.USER).getGuid().
                                equalsIgnoreCase(OpenProfile.super.userGuid)) {

                            Authenticator.getInstance().ensureAuthenticatedUser(
                                    new Authenticator.OnAuthenticatedUserCallback() {
                                        @Override
                                        public void onAuthenticatedUser() {
                                            Map<String, String> args =
                                                    new HashMap<String, String>(1);
                                            // userGuid here is the shadowing field, the profile
                                            // named in the args, not the recipient.
                                            args.put("userId", userGuid);
                                        }
                                    });
                        } else {
                            Log.d(TAG, "User mismatch, notification object ignored.");
                        }
                    }
                });
    }
}
