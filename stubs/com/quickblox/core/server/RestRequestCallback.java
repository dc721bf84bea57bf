// Stand-in for the QuickBlox chat SDK.
package com.quickblox.core.server;

import com.quickblox.core.rest.RestResponse;

public interface RestRequestCallback {

    void completedWithResponse(RestResponse response);
}
