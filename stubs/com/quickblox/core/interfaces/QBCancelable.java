// Stand-in for the QuickBlox chat SDK.
package com.quickblox.core.interfaces;

public interface QBCancelable {

    void cancel();
}
