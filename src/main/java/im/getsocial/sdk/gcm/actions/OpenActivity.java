/*
 * Opens a single activity item from a notification. After making sure a user is signed in, it
 * checks that user against the notification's recipient, fetches the item by id and shows it in a
 * content view. If the fetch fails, it falls back to the current view. The item id comes from the
 * one argument readArgs accepts.
 */
package im.getsocial.sdk.gcm.actions;

import android.content.Context;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Session;
import im.getsocial.sdk.UI.content.Activity;
import im.getsocial.sdk.gcm.NotificationAction;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.GetActivity;
import im.getsocial.sdk.util.Authenticator;
import im.getsocial.sdk.util.Log;

public class OpenActivity extends NotificationAction {

    private String activityGuid;

    public OpenActivity(String userGuid, String... args) throws IllegalArgumentException {
        super(userGuid, args);
    }

    @Override
    protected void readArgs(String... args) throws IllegalArgumentException {
        // Exactly one argument is needed, and zero or several throw, which makes parse stop.
        if (args.length != 1) {
            throw new IllegalArgumentException("Activity Guid expected.");
        } else {
            activityGuid = args[0];
        }
    }

    @Override
    public void perform() {
        Authenticator.getInstance().ensureAuthenticatedUser(
                new Authenticator.OnAuthenticatedUserCallback() {
                    @Override
                    public void onAuthenticatedUser() {
                        // The recipient is compared case-insensitively with the signed-in user's
                        // guid, and a notification for another user does nothing but log.
                        if (Session.getInstance().get(Session.Entity.Type.USER).getGuid().
                                equalsIgnoreCase(userGuid)) {

                            // GetActivity carries the item id in a public field and, on success,
                            // the fetched item in its activity field, which onSuccess reads back.
                            GetActivity getActivityOperation = new GetActivity();
                            getActivityOperation.guid = activityGuid;
                            getActivityOperation.setObserver(new OperationObserver(false) {
                                @Override
                                protected void onSuccess(OperationBase operation) {
                                    // Showing the view is posted through the controller instead of
                                    // being run inside the callback.
                                    GetSocial.getController().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The controller's current Android activity is the
                                            // context for the new content view.
                                            Context context = GetSocial.getController()
                                                    .getActivity();
                                            GetSocial.getController().showContentView(
                                                    new Activity(context,
                                                            ((GetActivity) operation).activity,
                                                            false));
                                        }
                                    });
                                }

                                @Override
                                protected void onFailure(OperationBase operation) {
                                    // On a failed fetch the user still gets a screen opened via
                                    // open(VIEW_CURRENT) instead of nothing.
                                    GetSocial.getController().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            GetSocial.getInstance().open(GetSocial.VIEW_CURRENT);
                                        }
                                    });
                                }
                            });
                            OperationHandler.getInstance().sendOperation(getActivityOperation);

                        } else {
                            Log.d(TAG, "User mismatch, notification object ignored.");
                        }
                    }
                });
    }
}
