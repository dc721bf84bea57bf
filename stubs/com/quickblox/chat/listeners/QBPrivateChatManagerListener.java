// Stand-in for the QuickBlox chat SDK.
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBPrivateChat;

/**
 * Told of each private chat a manager creates: createdLocally is false when the other side's first message made it.
 */
public interface QBPrivateChatManagerListener {

    void chatCreated(QBPrivateChat chat, boolean createdLocally);
}
