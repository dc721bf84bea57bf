// Stand-in for the QuickBlox chat SDK.
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBChat;
import com.quickblox.chat.model.QBChatMessage;

/**
 * Receives the messages of a chat, on the stand-in's delivery thread.
 */
public interface QBMessageListener {

    void processMessage(QBChat chat, QBChatMessage message);
}
