/*
 * Reads one page of activities, optionally limited to a group, with cursor and direction as query
 * parameters, and keeps it newest first in activities.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.READ;

import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Activity;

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
    // A null cursor or group is left out; e.g. cursor c9, newer true and no group give
    // activities?cursor=c9&newer=true.
    send(new GetSocialCommunication(READ, query("activities", "cursor", cursorGuid, "newer", newer, "group", group)),
        body -> activities = new ResourceFactory<>(Activity.class, body));
  }
}
