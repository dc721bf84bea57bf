/*
 * Reads one page of an activity's comments, passing the cursor and direction as query parameters,
 * and stores the page in comments in oldest-first order.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.READ;

import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Activity;

/**
 * Fetches a page of the comments on an activity, newer or older than the cursor comment (the
 * newest page when the cursor is null). The server lists newest first; comments holds the page
 * oldest first.
 */
public class GetComments extends ApiOperation {

  public ResourceFactory<Activity> comments;

  private final String activityGuid;
  private final String cursorGuid;
  private final boolean newer;

  public GetComments(String activityGuid, String cursorGuid, boolean newer) {
    this.activityGuid = activityGuid;
    this.cursorGuid = cursorGuid;
    this.newer = newer;
  }

  @Override
  public void execute() {
    // A null cursorGuid is dropped by query, giving for example
    // activities/a1/comments?newer=false.
    send(new GetSocialCommunication(READ, query("activities/" + activityGuid + "/comments", "cursor", cursorGuid, "newer", newer)),
        body -> {
          ResourceFactory<Activity> page = new ResourceFactory<>(Activity.class, body);
          // Reversed before being assigned, so comments never holds the server's newest-first
          // order.
          page.reverse();
          comments = page;
        });
  }
}
