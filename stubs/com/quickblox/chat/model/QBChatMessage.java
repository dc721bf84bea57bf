// Stand-in for the QuickBlox chat SDK.
package com.quickblox.chat.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A chat message. date_sent is in seconds, 0 while unknown.
 */
public class QBChatMessage {

    private final Map<String, String> properties = new HashMap<String, String>();
    private String body;
    private String dialogId;
    private Integer senderId;
    private long dateSent;
    private boolean saveToHistory;

    public QBChatMessage() {
    }

    /**
     * A copy: the history and every receiving chat get their own.
     */
    public QBChatMessage(QBChatMessage message) {
        properties.putAll(message.properties);
        body = message.body;
        dialogId = message.dialogId;
        senderId = message.senderId;
        dateSent = message.dateSent;
        saveToHistory = message.saveToHistory;
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public void setSenderId(Integer senderId) {
        this.senderId = senderId;
    }

    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    public boolean isSaveToHistory() {
        return saveToHistory;
    }

    public void setSaveToHistory(boolean saveToHistory) {
        this.saveToHistory = saveToHistory;
    }

    @Override
    public String toString() {
        return "QBChatMessage{dialogId=" + dialogId + ", senderId=" + senderId + ", dateSent=" + dateSent + ", body=" + body + ", properties=" + properties + "}";
    }
}
