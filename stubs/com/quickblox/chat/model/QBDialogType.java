// Stand-in for the QuickBlox chat SDK.
package com.quickblox.chat.model;

/**
 * Declared in the order of the server's type codes: ordinal() + 1 is the code (1 public group, 2 group, 3 private).
 */
public enum QBDialogType {
    PUBLIC_GROUP, GROUP, PRIVATE
}
