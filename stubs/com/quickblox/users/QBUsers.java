// Stand-in for the QuickBlox chat SDK.
package com.quickblox.users;

import android.os.Bundle;

import com.quickblox.core.QBCallback;
import com.quickblox.core.QBRequestCanceler;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.query.Query;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.server.QBStandInStore;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;

/**
 * User requests on the REST session.
 */
public class QBUsers {

    /**
     * Signs in with login and password; an unknown login or a wrong password is refused.
     */
    public static QBUser signIn(QBUser user) throws QBResponseException {
        return QBStandInStore.signIn(user);
    }

    /**
     * Signs the user up, then in.
     */
    public static QBUser signUpSignInTask(QBUser user) throws QBResponseException {
        QBStandInStore.signUp(user);
        return signIn(user);
    }

    /**
     * Saves the signed-in user's full name and tags.
     */
    public static QBUser updateUser(QBUser user) throws QBResponseException {
        return QBStandInStore.updateUser(user);
    }

    public static void signOut() {
        QBStandInStore.signOut();
    }

    /**
     * The params bundle here and in getUsersByLogins is never written in this stub, unlike the
     * SDK, which fills it with paging details such as the total entries.
     */
    public static ArrayList<QBUser> getUsersByIDs(Collection<Integer> ids, QBPagedRequestBuilder page, Bundle params) throws QBResponseException {
        return QBStandInStore.users(ids, true, page);
    }

    public static ArrayList<QBUser> getUsersByLogins(Collection<String> logins, QBPagedRequestBuilder page, Bundle params) throws QBResponseException {
        return QBStandInStore.users(logins, false, page);
    }

    public static QBRequestCanceler signUp(QBUser user, QBCallback callback) {
        return async(user, true, callback);
    }

    public static QBRequestCanceler signIn(QBUser user, QBCallback callback) {
        return async(user, false, callback);
    }

    private static QBRequestCanceler async(final QBUser user, final boolean signUp, QBCallback callback) {
        return new QBRequestCanceler(new Query<QBUser>() {
            @Override
            public QBUser perform(Bundle params) throws QBResponseException {
                return signUp ? QBStandInStore.signUp(user) : signIn(user);
            }
        }.performAsyncWithCallback(callback));
    }
}
