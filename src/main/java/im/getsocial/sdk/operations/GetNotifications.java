/*
 * Reads a page of notifications with cursor, direction and limit as query parameters, and keeps it
 * newest first in notifications.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.READ;

import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Notification;

/**
 * Fetches up to limit of the user's notifications newer or older than the cursor notification (the
 * newest when the cursor is null). Index 0 is the newest.
 */
public class GetNotifications extends ApiOperation {

  public ResourceFactory<Notification> notifications;

  private final String cursorGuid;
  private final boolean newer;
  private final int limit;

  public GetNotifications(String cursorGuid, boolean newer, int limit) {
    this.cursorGuid = cursorGuid;
    this.newer = newer;
    this.limit = limit;
  }

  @Override
  public void execute() {
    // limit always goes into the query, even 0, while a null cursor is left out; e.g.
    // notifications?newer=false&limit=20.
    send(new GetSocialCommunication(READ, query("notifications", "cursor", cursorGuid, "newer", newer, "limit", limit)),
        body -> notifications = new ResourceFactory<>(Notification.class, body));
  }
}
