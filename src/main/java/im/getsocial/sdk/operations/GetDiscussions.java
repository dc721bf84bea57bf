package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.READ;

import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Activity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Fetches a page of the game's feed, or of a group's feed, newer or older than the cursor activity
 * (the newest page when the cursor is null). Index 0 is the newest activity.
 */
public class GetDiscussions extends ApiOperation {

  public ResourceFactory<Activity> activities;

  private final String cursorGuid;
  private final boolean newer;
  private final String group;

  public GetDiscussions(String cursorGuid, boolean newer, String group) {
    this.cursorGuid = cursorGuid;
    this.newer = newer;
    this.group = group;
  }

  @Override
  public void execute() {
    send(new GetSocialCommunication(READ, query("activities", "cursor", cursorGuid, "newer", newer, "group", group)),
        body -> activities = new ResourceFactory<>(Activity.class, body));
  }

  /**
   * resource with the given names and values as its URL-encoded query; null values are left out.
   */
  static String query(String resource, Object... namesAndValues) {
    StringBuilder query = new StringBuilder(resource);
    try {
      for (int i = 0; i < namesAndValues.length; i += 2) {
        if (namesAndValues[i + 1] != null) {
          query.append(query.length() == resource.length() ? '?' : '&').append(namesAndValues[i]).append('=')
              .append(URLEncoder.encode(String.valueOf(namesAndValues[i + 1]), "UTF-8"));
        }
      }
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
    return query.toString();
  }
}
