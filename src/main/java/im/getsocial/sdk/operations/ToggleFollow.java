/*
 * Flips whether the current user follows a user entity with one request, choosing the method from
 * the old state and parsing the answer into Entity through ResourceFactory.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.CREATE;
import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.DELETE;

import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;

/**
 * Follows the entity when it is not followed yet, otherwise unfollows it. The answer is the entity
 * as the user now sees it; parsing it updates the shared Entity and its RelationshipStatus.
 */
public class ToggleFollow extends ApiOperation {

  public String entity;
  /**
   * The state before the toggle.
   */
  public boolean isFollowed;

  @Override
  public void execute() {
    // isFollowed true sends DELETE and false sends CREATE to users/<entity>/followers, so passing
    // the new state instead of the old one sends the request that keeps things as they are.
    send(new GetSocialCommunication(isFollowed ? DELETE : CREATE, "users/" + entity + "/followers"),
        body -> new ResourceFactory<>(Entity.class, body));
  }
}
