// Stand-in for the QuickBlox chat SDK: the chat server's state, one per process, in memory.
package com.quickblox.core.server;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Users (login, password, tags), the REST session and its signed-in user, dialogs with their history and
 * unread counts, custom objects and presence. Everything handed out is a copy.
 */
public final class QBStandInStore {

    private static final class StoredDialog {
        final String id;
        final QBDialogType type;
        final List<Integer> occupants;
        final String name;
        final List<QBChatMessage> messages = new ArrayList<QBChatMessage>();
        final Map<Integer, Integer> unread = new HashMap<Integer, Integer>();

        StoredDialog(String id, QBDialogType type, List<Integer> occupants, String name) {
            this.id = id;
            this.type = type;
            this.occupants = occupants;
            this.name = name;
        }

        QBDialog view(Integer viewer) {
            return new QBDialog(id, type, occupants, type == QBDialogType.PRIVATE ? null : id + "@muc.chat.standin", name,
                    messages.isEmpty() ? null : new QBChatMessage(messages.get(messages.size() - 1)), unread.getOrDefault(viewer, 0));
        }
    }

    private static final TreeMap<Integer, QBUser> users = new TreeMap<Integer, QBUser>();
    private static final Map<String, StoredDialog> dialogs = new LinkedHashMap<String, StoredDialog>();
    private static final Map<String, List<QBCustomObject>> objects = new HashMap<String, List<QBCustomObject>>();
    private static final Map<Integer, Long> lastPresence = new HashMap<Integer, Long>();
    private static int lastId;
    private static String session;
    private static Integer sessionUser;

    private QBStandInStore() {
    }

    //
    // Sessions and users
    //

    public static synchronized void createSession() {
        session = newId();
        sessionUser = null;
    }

    public static synchronized void deleteSession() {
        session = null;
        sessionUser = null;
    }

    /**
     * Registers a user with a new id; the login must be free. Needs no session, so a test can add a second user.
     */
    public static synchronized QBUser signUp(QBUser user) throws QBResponseException {
        // The QuickBlox REST server asks for a session token before it registers a user; this
        // store checks for no session here.
        if (find(user.getLogin()) != null) {
            throw new QBResponseException("login has already been taken");
        }
        QBUser stored = new QBUser();
        user.copyFieldsTo(stored);
        stored.setId(++lastId);
        stored.setPassword(user.getPassword());
        users.put(stored.getId(), stored);
        return copy(stored);
    }

    /**
     * Signs the user with this login and password in on the session.
     */
    public static synchronized QBUser signIn(QBUser user) throws QBResponseException {
        if (session == null) {
            throw new QBResponseException("Token is required");
        }
        QBUser stored = find(user.getLogin());
        if (stored == null || !stored.getPassword().equals(user.getPassword())) {
            throw new QBResponseException("Unauthorized");
        }
        sessionUser = stored.getId();
        return copy(stored);
    }

    public static synchronized void signOut() {
        sessionUser = null;
    }

    /**
     * Saves the signed-in user's full name and tags, and the password when the old one is given and right.
     */
    public static synchronized QBUser updateUser(QBUser user) throws QBResponseException {
        QBUser stored = users.get(me());
        if (user.getOldPassword() != null) {
            if (!user.getOldPassword().equals(stored.getPassword())) {
                throw new QBResponseException("old password is wrong");
            }
            stored.setPassword(user.getPassword());
        }
        stored.setFullName(user.getFullName());
        stored.setTags(new StringifyArrayList<String>(user.getTags()));
        return copy(stored);
    }

    /**
     * One page of the users whose id (byId) or login is among keys, in id order.
     */
    public static synchronized ArrayList<QBUser> users(Collection<?> keys, boolean byId, QBPagedRequestBuilder page) {
        ArrayList<QBUser> found = new ArrayList<QBUser>();
        for (QBUser user : users.values()) {
            if (keys.contains(byId ? user.getId() : user.getLogin())) {
                found.add(copy(user));
            }
        }
        return page.page(found);
    }

    /**
     * The user for a chat login, or null when id and password do not match.
     */
    public static synchronized QBUser chatLogin(Integer id, String password) {
        QBUser stored = id == null ? null : users.get(id);
        return stored != null && stored.getPassword().equals(password) ? copy(stored) : null;
    }

    public static synchronized void presence(int userId) {
        lastPresence.put(userId, System.currentTimeMillis());
    }

    //
    // Dialogs and messages
    //

    /**
     * The private dialog of the two users, created on first use by creatorId.
     */
    public static synchronized QBDialog privateDialog(Integer creatorId, int recipientId) throws QBResponseException {
        if (creatorId == null) {
            throw new QBResponseException("Unauthorized");
        }
        for (StoredDialog dialog : dialogs.values()) {
            if (dialog.type == QBDialogType.PRIVATE && dialog.occupants.contains(creatorId) && dialog.occupants.contains(recipientId)) {
                return dialog.view(creatorId);
            }
        }
        return add(QBDialogType.PRIVATE, Arrays.asList(creatorId, recipientId), null).view(creatorId);
    }

    /**
     * The id of the public room with this name, created on first use.
     */
    public static synchronized String roomDialogId(String roomName) {
        for (StoredDialog dialog : dialogs.values()) {
            if (dialog.type == QBDialogType.PUBLIC_GROUP && dialog.name.equals(roomName)) {
                return dialog.id;
            }
        }
        return add(QBDialogType.PUBLIC_GROUP, Collections.<Integer>emptyList(), roomName).id;
    }

    /**
     * The signed-in user's dialogs and all public rooms, of the type (any when null), that pass the filter
     * (fields "_id", "type" as the type code).
     */
    public static synchronized List<QBDialog> dialogs(QBDialogType type, QBRequestGetBuilder filter) throws QBResponseException {
        Integer me = me();
        List<StoredDialog> visible = new ArrayList<StoredDialog>();
        for (StoredDialog dialog : dialogs.values()) {
            if ((type == null || dialog.type == type) && (dialog.type == QBDialogType.PUBLIC_GROUP || dialog.occupants.contains(me))) {
                visible.add(dialog);
            }
        }
        List<QBDialog> found = new ArrayList<QBDialog>();
        for (StoredDialog dialog : filter.select(visible, d -> fields("_id", d.id, "type", d.type.ordinal() + 1))) {
            found.add(dialog.view(me));
        }
        return found;
    }

    /**
     * The dialog's messages that pass the filter (fields "date_sent", "sender_id"); the signed-in user has read
     * them all.
     */
    public static synchronized ArrayList<QBChatMessage> messages(String dialogId, QBRequestGetBuilder filter) throws QBResponseException {
        Integer me = me();
        StoredDialog dialog = dialogs.get(dialogId);
        if (dialog == null) {
            throw new QBResponseException("Dialog not found");
        }
        dialog.unread.remove(me);
        ArrayList<QBChatMessage> found = new ArrayList<QBChatMessage>();
        for (QBChatMessage message : filter.select(dialog.messages, m -> fields("date_sent", m.getDateSent(), "sender_id", m.getSenderId()))) {
            found.add(new QBChatMessage(message));
        }
        return found;
    }

    /**
     * Appends a sent message to its dialog's history (none for an unknown dialog); each other occupant has one
     * more unread.
     */
    public static synchronized void saveMessage(QBChatMessage message) {
        StoredDialog dialog = dialogs.get(message.getDialogId());
        if (dialog != null) {
            dialog.messages.add(message);
            for (Integer occupant : dialog.occupants) {
                if (!occupant.equals(message.getSenderId())) {
                    dialog.unread.merge(occupant, 1, Integer::sum);
                }
            }
        }
    }

    //
    // Custom objects
    //

    /**
     * Saves a new object of the signed-in user, who goes into its user_id field.
     */
    public static synchronized QBCustomObject createObject(QBCustomObject object) throws QBResponseException {
        QBCustomObject stored = copy(object, new QBCustomObject(object.getClassName(), newId()));
        stored.put("user_id", me());
        objects.computeIfAbsent(object.getClassName(), c -> new ArrayList<QBCustomObject>()).add(stored);
        return copy(stored, null);
    }

    /**
     * Sets the given fields (and permissions, if any) on the stored object.
     */
    public static synchronized QBCustomObject updateObject(QBCustomObject object) throws QBResponseException {
        return copy(copy(object, stored(object.getClassName(), object.getCustomObjectId())), null);
    }

    public static synchronized QBCustomObject object(String className, String id) throws QBResponseException {
        return copy(stored(className, id), null);
    }

    /**
     * The objects of the class with one of the ids (any when null) that pass the filter (when given); only its
     * output fields when it names them.
     */
    public static synchronized ArrayList<QBCustomObject> objects(String className, QBRequestGetBuilder filter, List<String> ids) {
        List<QBCustomObject> all = new ArrayList<QBCustomObject>();
        for (QBCustomObject object : objects.getOrDefault(className, Collections.<QBCustomObject>emptyList())) {
            if (ids == null || ids.contains(object.getCustomObjectId())) {
                all.add(object);
            }
        }
        ArrayList<QBCustomObject> found = new ArrayList<QBCustomObject>();
        for (QBCustomObject object : filter == null ? all : filter.select(all, QBStandInStore::fields)) {
            QBCustomObject copy = copy(object, null);
            if (filter != null && filter.getOutput() != null) {
                copy.getFields().keySet().retainAll(filter.getOutput());
            }
            found.add(copy);
        }
        return found;
    }

    /**
     * Deletes the objects of the class with these ids and returns the ids it found.
     */
    public static synchronized ArrayList<String> deleteObjects(String className, List<String> ids) {
        final ArrayList<String> deleted = new ArrayList<String>();
        objects.getOrDefault(className, new ArrayList<QBCustomObject>()).removeIf(o -> ids.contains(o.getCustomObjectId()) && deleted.add(o.getCustomObjectId()));
        return deleted;
    }

    //
    // Helpers
    //

    private static Integer me() throws QBResponseException {
        if (sessionUser == null) {
            throw new QBResponseException("Unauthorized");
        }
        return sessionUser;
    }

    private static String newId() {
        return String.format("%024x", ++lastId);
    }

    private static QBUser find(String login) {
        for (QBUser user : users.values()) {
            if (user.getLogin().equals(login)) {
                return user;
            }
        }
        return null;
    }

    private static QBUser copy(QBUser stored) {
        QBUser user = new QBUser();
        stored.copyFieldsTo(user);
        return user;
    }

    private static StoredDialog add(QBDialogType type, List<Integer> occupants, String name) {
        StoredDialog dialog = new StoredDialog(newId(), type, occupants, name);
        dialogs.put(dialog.id, dialog);
        return dialog;
    }

    private static QBCustomObject stored(String className, String id) throws QBResponseException {
        for (QBCustomObject object : objects.getOrDefault(className, Collections.<QBCustomObject>emptyList())) {
            if (object.getCustomObjectId().equals(id)) {
                return object;
            }
        }
        throw new QBResponseException("Object not found");
    }

    /**
     * Copies from's fields (lists as new lists) and permissions into to, or into a new object with from's id.
     */
    private static QBCustomObject copy(QBCustomObject from, QBCustomObject to) {
        if (to == null) {
            to = new QBCustomObject(from.getClassName(), from.getCustomObjectId());
        }
        for (Map.Entry<String, Object> field : from.getFields().entrySet()) {
            to.put(field.getKey(), field.getValue() instanceof List ? new ArrayList<Object>((List<?>) field.getValue()) : field.getValue());
        }
        if (from.getPermission() != null) {
            to.setPermission(from.getPermission());
        }
        return to;
    }

    private static Map<String, ?> fields(QBCustomObject object) {
        Map<String, Object> fields = new HashMap<String, Object>(object.getFields());
        fields.put("_id", object.getCustomObjectId());
        return fields;
    }

    private static Map<String, ?> fields(Object... namesAndValues) {
        Map<String, Object> fields = new HashMap<String, Object>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            fields.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return fields;
    }
}
