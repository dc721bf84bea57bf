// Stand-in for the QuickBlox chat SDK.
package com.quickblox.core;

/**
 * Told how much of a response body has been read, in percent.
 */
public interface QBProgressCallback {

    void onProgressUpdate(int percent);
}
