// Stand-in for the QuickBlox chat SDK.
package com.quickblox.core.exception;

/**
 * A request the chat server refused; the message says why.
 */
public class QBResponseException extends Exception {

    public QBResponseException(String message) {
        super(message);
    }
}
