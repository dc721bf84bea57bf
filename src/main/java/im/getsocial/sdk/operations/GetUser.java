/*
 * Reads users/<guid> and keeps the first Entity parsed from the answer in user, which only a
 * successful answer sets.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.READ;

import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;

/**
 * Fetches a user by guid.
 */
public class GetUser extends ApiOperation {

  public String guid;
  public Entity user;

  @Override
  public void execute() {
    send(new GetSocialCommunication(READ, "users/" + guid), body -> user = new ResourceFactory<>(Entity.class, body).get(0));
  }
}
