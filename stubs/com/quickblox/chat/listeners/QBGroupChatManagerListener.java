// Stand-in for the QuickBlox chat SDK.
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBGroupChat;

/**
 * Told of each group chat a manager creates.
 */
public interface QBGroupChatManagerListener {

    void chatCreated(QBGroupChat chat);
}
