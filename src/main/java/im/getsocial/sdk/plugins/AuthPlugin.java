/*
 * Declares the contract for login providers: verifyIdentity ends in onComplete or onError with the
 * exception, clearIdentity only in onComplete.
 */
package im.getsocial.sdk.plugins;

import android.content.Context;

/**
 * A provider that can verify the user's identity, for example by a login flow.
 */
public abstract class AuthPlugin extends Plugin {

  public interface VerifyIdentityObserver {
    void onComplete();

    void onError(Exception exception);
  }

  public interface ClearIdentityObserver {
    void onComplete();
  }

  /**
   * @param connect whether the identity is to be connected to the current user
   */
  public abstract void verifyIdentity(Context context, VerifyIdentityObserver observer, boolean connect);

  /**
   * PluginManager.clearIdentity counts each plugin's onComplete, so an implementation that never
   * calls it keeps the combined observer from firing.
   */
  public abstract void clearIdentity(Context context, ClearIdentityObserver observer);
}
