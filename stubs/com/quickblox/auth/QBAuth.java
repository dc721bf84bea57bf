// Stand-in for the QuickBlox chat SDK.
package com.quickblox.auth;

import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.QBStandInStore;

/**
 * The REST session; a new one has nobody signed in.
 */
public class QBAuth {

    /**
     * Returns nothing and acts at once, whereas QuickBlox's own createSession gives back the new
     * session, or a request that creates it when performed.
     */
    public static void createSession() throws QBResponseException {
        QBStandInStore.createSession();
    }

    public static void deleteSession() throws QBResponseException {
        QBStandInStore.deleteSession();
    }
}
