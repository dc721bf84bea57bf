package im.getsocial.sdk.plugins;

import android.content.Context;

/**
 * A provider's implementation, registered with PluginManager under the provider's key.
 */
public abstract class Plugin {

  /**
   * Whether the provider can be used on this device (an app installed, a feature present).
   */
  public abstract boolean isAvailableForDevice(Context context);
}
