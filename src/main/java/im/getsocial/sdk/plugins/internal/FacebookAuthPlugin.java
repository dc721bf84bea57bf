/*
 * Auth plugin that hands identity checks to an AuthenticateWithFacebook content view shown through
 * the GetSocial controller, reports itself available on every device, and treats clearing an
 * identity as done at once.
 */
package im.getsocial.sdk.plugins.internal;

import android.content.Context;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.content.AuthenticateWithFacebook;
import im.getsocial.sdk.plugins.AuthPlugin;

public class FacebookAuthPlugin extends AuthPlugin {

    @Override
    public boolean isAvailableForDevice(final Context context) {
        return true;
    }

    @Override
    public void verifyIdentity(final Context context, final VerifyIdentityObserver verifyIdentityObserver, boolean connect) {
        // The observer goes to the view, so the result is reported from there; the connect flag is
        // not used.
        final AuthenticateWithFacebook facebookFlowManager = new AuthenticateWithFacebook(context, verifyIdentityObserver);
        GetSocial.getController().showContentView(facebookFlowManager);
    }

    @Override
    public void clearIdentity(final Context context, final ClearIdentityObserver callback) {
        if (callback != null) {
            callback.onComplete();
        }
    }
}
