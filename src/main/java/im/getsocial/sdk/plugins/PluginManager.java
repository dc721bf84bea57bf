/*
 * Keeps one registry mapping provider keys to plugins, and pairs each invite plugin with the
 * server's InviteProvider of the same key. registerPlugin and registerInvitePlugins both go
 * through attachInviteProvider, so the pairing holds whichever runs first. The type queries filter
 * by type, enabled state and device availability, then sort by display order. sendDefaultInvite
 * fills the texts and image from the pairing and the stored game, and clearIdentity joins the
 * completions of all auth plugins. The registry methods lock the manager, so a lookup never sees
 * half an update.
 */
package im.getsocial.sdk.plugins;

import android.content.Context;
import android.graphics.Bitmap;

import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.CheckGameInfo;
import im.getsocial.sdk.operations.GetImage;
import im.getsocial.sdk.plugins.internal.FacebookAuthPlugin;
import im.getsocial.sdk.plugins.internal.SMSInvitePlugin;
import im.getsocial.sdk.resources.GameBasic;
import im.getsocial.sdk.resources.InviteProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

/**
 * Holds the plugins by provider key. The built-in Facebook login and SMS invite are registered on
 * creation. An invite plugin is enabled only while the server lists its provider for the game.
 */
public class PluginManager {

  /**
   * Built on the first getInstance call under the class lock, so two threads cannot each create
   * one.
   */
  private static PluginManager instance;

  /**
   * Insertion order breaks ties when listing; re-registering a key replaces its plugin but keeps
   * the key's original position.
   */
  private final Map<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();
  /**
   * Empty until registerInvitePlugins runs, so every invite plugin starts out disabled.
   */
  private final Map<String, InviteProvider> inviteProviders = new HashMap<String, InviteProvider>();
  private GameBasic game;

  public static synchronized PluginManager getInstance() {
    if (instance == null) {
      instance = new PluginManager();
    }
    return instance;
  }

  private PluginManager() {
    // Runs before any server data exists, so the built-in sms plugin stays disabled until the
    // server lists "sms".
    registerPlugin("facebook", new FacebookAuthPlugin());
    registerPlugin("sms", new SMSInvitePlugin());
  }

  /**
   * Replaces any plugin registered under the same provider key.
   */
  public synchronized void registerPlugin(String provider, Plugin plugin) {
    plugins.put(provider, plugin);
    // A plugin registered after the server data gets its InviteProvider at once, or null when none
    // is listed.
    attachInviteProvider(provider, plugin);
  }

  /**
   * Takes the game and the invite providers the server enables for it. Invite plugins whose
   * provider is not listed are disabled.
   */
  public synchronized void registerInvitePlugins(CheckGameInfo checkGameInfo) throws JSONException {
    game = checkGameInfo.game;
    // Cleared first, so a provider the server no longer lists leaves no entry and its plugin
    // becomes disabled.
    inviteProviders.clear();
    for (InviteProvider inviteProvider : checkGameInfo.inviteProviders) {
      inviteProviders.put(inviteProvider.provider, inviteProvider);
    }
    for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
      // Every plugin is revisited, so attach also writes null for plugins whose provider is gone.
      attachInviteProvider(entry.getKey(), entry.getValue());
    }
  }

  private void attachInviteProvider(String provider, Plugin plugin) {
    if (plugin instanceof InvitePlugin) {
      ((InvitePlugin) plugin).inviteProvider = inviteProviders.get(provider);
    }
  }

  public String[] getPluginProvidersForType(Context context, Class<? extends Plugin> type) {
    List<String> providers = getProvidersForType(context, type);
    return providers.toArray(new String[providers.size()]);
  }

  public synchronized <T> List<T> getPluginsForType(Context context, Class<T> type) {
    List<T> result = new ArrayList<T>();
    for (String provider : getProvidersForType(context, type)) {
      result.add(type.cast(plugins.get(provider)));
    }
    return result;
  }

  /**
   * Keys of the plugins of the type that are enabled and available on the device, in the server's
   * display order. Plugins the server gives no order (auth plugins) follow in registration order.
   */
  private synchronized List<String> getProvidersForType(Context context, Class<?> type) {
    List<String> providers = new ArrayList<String>();
    for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
      Plugin plugin = entry.getValue();
      // A plugin is kept when it is of the type and is either not an invite plugin or has a
      // provider attached; only then is isAvailableForDevice asked.
      if (type.isInstance(plugin) && (!(plugin instanceof InvitePlugin) || ((InvitePlugin) plugin).isEnabled())
          && plugin.isAvailableForDevice(context)) {
        providers.add(entry.getKey());
      }
    }
    // Collections.sort is stable, so equal orders keep registration order, and Integer.compare
    // cannot overflow at MAX_VALUE. Example: facebook (unlisted, MAX_VALUE), sms at 2 and x at 1
    // sort to x, sms, facebook.
    Collections.sort(providers, (a, b) -> Integer.compare(displayOrder(a), displayOrder(b)));
    return providers;
  }

  private int displayOrder(String provider) {
    InviteProvider inviteProvider = inviteProviders.get(provider);
    return inviteProvider == null ? Integer.MAX_VALUE : inviteProvider.displayOrder;
  }

  /**
   * Returns null when no plugin is registered under the provider or it is not of the type.
   */
  public synchronized <T> T findPluginForProvider(String provider, Class<T> type) {
    Plugin plugin = plugins.get(provider);
    // isInstance is false for null, so an unknown key also yields null.
    return type.isInstance(plugin) ? type.cast(plugin) : null;
  }

  public synchronized String getProviderForPlugin(Plugin plugin) {
    for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
      // Matches by identity, not equals; a plugin registered under two keys yields the first key
      // in registration order.
      if (entry.getValue() == plugin) {
        return entry.getKey();
      }
    }
    return null;
  }

  public void sendInvite(Context context, InvitePlugin plugin, String subject, String text, Bitmap image, InvitePlugin.InviteFriendsObserver observer) {
    plugin.inviteFriends(context, subject, text, image, observer);
  }

  /**
   * Sends the provider's own invite subject, text and image where the server gives them, else the
   * game's. The image is downloaded first; with no image url, or if the download fails, the invite
   * goes without one. Must be called on a thread with a Looper, which then runs the send.
   */
  public void sendDefaultInvite(final Context context, final InvitePlugin plugin, final InvitePlugin.InviteFriendsObserver observer) {
    // plugin.inviteProvider and game are read without checks, so the plugin must be enabled and
    // registerInvitePlugins must have run.
    InviteProvider inviteProvider = plugin.inviteProvider;
    // Example: a provider subject of null or "" gives the game's subject, while "Join me" is kept.
    final String subject = orDefault(inviteProvider.inviteSubject, game.getInviteSubject());
    final String text = orDefault(inviteProvider.inviteText, game.getInviteText());
    String imageUrl = orDefault(inviteProvider.inviteImageUrl, game.getInviteImage());
    // An empty url skips the download and sends at once on the calling thread.
    if (imageUrl.isEmpty()) {
      sendInvite(context, plugin, subject, text, null, observer);
      return;
    }
    // 0 x 0 asks for the image at its own size.
    GetImage getImage = new GetImage(imageUrl, 0, 0);
    // Success and failure each end in sendInvite, so the invite goes out whether or not the image
    // arrives.
    getImage.setObserver(new OperationObserver(true) {
      @Override
      protected void onSuccess(OperationBase operation) {
        sendInvite(context, plugin, subject, text, ((GetImage) operation).bitmap, observer);
      }

      @Override
      protected void onFailure(OperationBase operation) {
        sendInvite(context, plugin, subject, text, null, observer);
      }
    });
    // Returns before the download ends; the invite is sent later from the observer.
    OperationHandler.getInstance().sendOperation(getImage);
  }

  private static String orDefault(String value, String defaultValue) {
    return value == null || value.isEmpty() ? defaultValue : value;
  }

  /**
   * Clears the identity of every auth plugin available on the device. The observer is called once,
   * after the last plugin has completed.
   */
  public void clearIdentity(Context context, final AuthPlugin.ClearIdentityObserver observer) {
    List<AuthPlugin> authPlugins = getPluginsForType(context, AuthPlugin.class);
    // One count more than the plugins, released after the loop, so the observer cannot fire while
    // plugins are still being started.
    final AtomicInteger pending = new AtomicInteger(authPlugins.size() + 1);
    AuthPlugin.ClearIdentityObserver cleared = new AuthPlugin.ClearIdentityObserver() {
      @Override
      public void onComplete() {
        // With two plugins pending starts at 3; their two completions bring it to 1 and the call
        // after the loop to 0, which fires the observer. With no plugins it starts at 1 and fires
        // at once.
        if (pending.decrementAndGet() == 0 && observer != null) {
          observer.onComplete();
        }
      }
    };
    for (AuthPlugin authPlugin : authPlugins) {
      // All plugins share one counting observer and may complete inside this call or later.
      authPlugin.clearIdentity(context, cleared);
    }
    cleared.onComplete();
  }
}
