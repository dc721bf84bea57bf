// Stand-in for the QuickBlox chat SDK.
package com.quickblox.core.request;

/**
 * Request options of an update. No caller sets any, so it adds nothing to the list request's.
 */
public class QBRequestUpdateBuilder extends QBRequestGetBuilder {
}
