// Stand-in for the QuickBlox chat SDK.
package com.quickblox.customobjects.helper;

/**
 * Marks a batch request as sending one parameter set per record. The stand-in server takes the records as
 * objects, so there is nothing to encode.
 */
public class QBRecordParameterQueryDecorator {
}
