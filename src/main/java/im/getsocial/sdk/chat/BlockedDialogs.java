/*
 * Holds the blocked dialog ids in a synchronized set and converts them to and from the QuickBlox
 * custom object that stores them. block and unblock change only the local set.
 * getQuickBloxCustomObject snapshots the set with the remembered object id for upload, and
 * setQbCustomObject loads a fetched object or clears everything for null.
 */
package im.getsocial.sdk.chat;

import com.quickblox.customobjects.model.QBCustomObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The ids of the dialogs the user has blocked, kept on the server in the user's single
 * "BlockedDialogs" custom object.
 */
public class BlockedDialogs {

    private static final String CLASS_NAME = "BlockedDialogs";
    private static final String DIALOG_IDS = "dialogIds";

    /**
     * Single operations are atomic, but copying or clearing plus refilling lock the set
     * explicitly, as below.
     */
    private final Set<String> dialogIds = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Null until setQbCustomObject receives an object with an id.
     */
    private String customObjectId;

    boolean isBlocked(Dialog dialog) {
        return dialogIds.contains(dialog.getDialogId());
    }

    void block(Dialog dialog) {
        // A set, so blocking an already blocked dialog changes nothing.
        dialogIds.add(dialog.getDialogId());
    }

    void unblock(Dialog dialog) {
        dialogIds.remove(dialog.getDialogId());
    }

    int size() {
        return dialogIds.size();
    }

    /**
     * The object to upload. Its id is null while the user has none on the server.
     */
    QBCustomObject getQuickBloxCustomObject() {
        QBCustomObject quickBloxCustomObject = new QBCustomObject(CLASS_NAME, customObjectId);
        synchronized (dialogIds) {
            // The copy iterates the set, so it runs under the set's lock to avoid a concurrent
            // modification.
            quickBloxCustomObject.put(DIALOG_IDS, new ArrayList<>(dialogIds));
        }
        return quickBloxCustomObject;
    }

    /**
     * Replaces the local set with the ids held by the server's object, or clears it for null.
     */
    void setQbCustomObject(QBCustomObject quickBloxCustomObject) {
        customObjectId = quickBloxCustomObject == null ? null : quickBloxCustomObject.getCustomObjectId();
        Object ids = quickBloxCustomObject == null ? null : quickBloxCustomObject.getFields().get(DIALOG_IDS);
        // Clearing and refilling under one lock means other threads never see a half-loaded set.
        synchronized (dialogIds) {
            dialogIds.clear();
            if (ids != null) {
                for (Object id : (Collection<?>) ids) {
                    // Each stored id is turned into text with String.valueOf, so non-string values
                    // still match dialog ids by their text.
                    dialogIds.add(String.valueOf(id));
                }
            }
        }
    }
}
