// Stand-in for the QuickBlox chat SDK.
package com.quickblox.core.server;

/**
 * Base of the static request classes. The stand-in's requests need nothing from it.
 */
public class BaseService {
}
