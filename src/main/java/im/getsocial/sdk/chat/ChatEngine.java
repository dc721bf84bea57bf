/*
 * Holds the chat session state: the signed-in user's GetSocial and QuickBlox identities, the
 * QuickBlox chat service and its private and group managers, the dialogs by id, the blocked
 * dialogs, and maps both ways between GetSocial guids and QuickBlox ids and users. The fields are
 * package-private, so the chat package reads and writes them directly. reset clears everything in
 * place and keeps the same map and BlockedDialogs instances, so references captured earlier stay
 * valid.
 */
package im.getsocial.sdk.chat;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBGroupChatManager;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.users.model.QBUser;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.resources.Entity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The chat state, written by Procedures on the chat worker and read by the adapters on the UI
 * thread. ChatInterface keeps one instance for the process and resets it on teardown, because
 * Procedures captures it once.
 */
public class ChatEngine {

    /**
     * QuickBlox user tag of users on Chat 2.x. Every client must use the same value.
     */
    public static final String versionTag = "chat2";

    Session.Entity getSocialSessionUser;
    Entity getSocialUser;

    QBUser quickBloxUser;
    QBChatService quickBloxChatService;
    QBPrivateChatManager quickBloxPrivateChatManager;
    QBGroupChatManager quickBloxGroupChatManager;

    // Dialog id -> dialog
    final Map<String, Dialog> dialogs = map();
    /**
     * Final and cleared in place by reset, like the maps.
     */
    final BlockedDialogs blockedDialogs = new BlockedDialogs();

    // GetSocial guid -> QuickBlox id / user
    final Map<String, Integer> quickBloxIds = map();
    final Map<String, QBUser> quickBloxUsers = map();

    // QuickBlox id -> GetSocial guid / user
    final Map<Integer, String> getSocialGuids = map();
    /**
     * Reverse lookups for the guid maps above.
     */
    final Map<Integer, Entity> getSocialUsers = map();

    // Synchronized, so the UI thread can copy a map (toArray locks it) while the worker writes.
    private static <K, V> Map<K, V> map() {
        return Collections.synchronizedMap(new HashMap<K, V>());
    }

    /**
     * Forgets the session and everything loaded for it. quickBloxUser stays until the next sign-in
     * replaces it, so rows still on screen can tell the user's own messages apart.
     */
    void reset() {
        getSocialSessionUser = null;
        getSocialUser = null;
        quickBloxChatService = null;
        quickBloxPrivateChatManager = null;
        quickBloxGroupChatManager = null;
        // Cleared rather than replaced, because the fields are final and shared with holders of
        // the instance.
        dialogs.clear();
        // Null clears both the ids and the remembered custom object id, so the next upload has no
        // object id.
        blockedDialogs.setQbCustomObject(null);
        quickBloxIds.clear();
        quickBloxUsers.clear();
        getSocialGuids.clear();
        getSocialUsers.clear();
    }
}
