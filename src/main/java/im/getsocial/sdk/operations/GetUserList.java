/*
 * Takes the resource path from list, fills in guid, adds offset as a query parameter, and keeps
 * the page of users in users.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.READ;

import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;

/**
 * Fetches a page, from offset on, of the followers or the followed users of the user guid, or of
 * the users who liked the activity guid.
 */
public class GetUserList extends ApiOperation {

  public enum UserListType {
    /**
     * Each pattern has one %s for the guid; LIKERS takes an activity guid, the other two a user
     * guid.
     */
    FOLLOWERS("users/%s/followers"), FOLLOWING("users/%s/following"), LIKERS("activities/%s/likes");

    private final String resource;

    UserListType(String resource) {
      this.resource = resource;
    }
  }

  public UserListType list;
  public String guid;
  public int offset;
  public ResourceFactory<Entity> users;

  @Override
  public void execute() {
    // list must be set before execute; e.g. FOLLOWING, guid u1 and offset 20 give
    // users/u1/following?offset=20.
    send(new GetSocialCommunication(READ, query(String.format(list.resource, guid), "offset", offset)),
        body -> users = new ResourceFactory<>(Entity.class, body));
  }
}
