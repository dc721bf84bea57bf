/*
 * Builds an InviteFriendsObserver that turns an invite plugin's callbacks into analytics events
 * and SDK notifications. Provider and source names go into one JSONObject that every callback
 * sends with its event. onClicked and onComplete also notify the app's invite friends listener
 * when one is set. onComplete also sends a TrackInvitesSent operation with the invite id and
 * invited ids.
 */
package im.getsocial.sdk.plugins.utils;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.analytics.AnalyticsProvider;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.TrackInvitesSent;
import im.getsocial.sdk.plugins.InvitePlugin;
import im.getsocial.sdk.plugins.PluginManager;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InvitePluginUtils {

  public static InvitePlugin.InviteFriendsObserver createInviteFriendsObserverForProvider(final InvitePlugin invitePlugin, final PluginUtils.Source source) {
    final String providerName = PluginManager.getInstance().getProviderForPlugin(invitePlugin);
    // Locale.ENGLISH keeps the lower-casing the same under every device locale, so
    // ConversationList becomes "conversationlist".
    String sourceName = source.name().toLowerCase(Locale.ENGLISH);

    // All callbacks of the returned observer share this one object, so keys added by onError or
    // onComplete stay in it for any event tracked later.
    final JSONObject properties = new JSONObject();
    addProperty(properties, "provider", providerName);
    addProperty(properties, "source", sourceName);

    return new InvitePlugin.InviteFriendsObserver() {
      @Override
      public void onClicked() {
        AnalyticsProvider.getInstance().track("invite_clicked", properties);
        if (GetSocial.getInstance().getInviteFriendsListener() != null) {
          GetSocial.getInstance().getInviteFriendsListener().onInviteFriendsIntent();
        }
      }

      @Override
      public void onError(Exception ex) {
        addProperty(properties, "error", ex.getMessage());
        AnalyticsProvider.getInstance().track("invite_failed", properties);
      }

      @Override
      public void onCancel() {
        AnalyticsProvider.getInstance().track("invite_canceled", properties);
      }

      @Override
      public void onComplete(String inviteId, List<String> invitedUserIds) {
        // add the total amount of invited users to the analytics data before sending them off
        addProperty(properties, "total", invitedUserIds.size());
        AnalyticsProvider.getInstance().track("invite_sent", properties);

        // propagate back to the invite friends listener
        if (GetSocial.getInstance().getInviteFriendsListener() != null) {
          // The listener receives only the count of invited ids, not the ids themselves.
          GetSocial.getInstance().getInviteFriendsListener().onInvitedFriends(invitedUserIds.size());
        }

        TrackInvitesSent trackInvitesSent = new TrackInvitesSent();
        trackInvitesSent.provider = providerName;
        trackInvitesSent.inviteId = inviteId;
        trackInvitesSent.inviteUserProviderIds = new JSONArray(invitedUserIds);
        OperationHandler.getInstance().sendOperation(trackInvitesSent);
      }
    };
  }

  /**
   * JSONException from put is swallowed, so a property that cannot be stored is simply left out of
   * the event.
   */
  private static void addProperty(JSONObject properties, String key, String object) {
    try {
      properties.put(key, object);
    } catch (JSONException ignored) {
    }
  }

  /**
   * Integers are stored as their decimal string, so a total of 3 invited users becomes "3".
   */
  private static void addProperty(JSONObject properties, String key, int value) {
    addProperty(properties, key, String.valueOf(value));
  }
}
