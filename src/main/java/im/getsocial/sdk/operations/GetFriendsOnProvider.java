/*
 * Reads the provider's friend list for the current user from offset on and keeps the page in
 * friends.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.READ;

import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Friend;

/**
 * Fetches a page, from offset on, of the user's friends on the provider.
 */
public class GetFriendsOnProvider extends ApiOperation {

  public String provider;
  public int offset;
  public ResourceFactory<Friend> friends;

  @Override
  public void execute() {
    // offset is an int, so it is always in the query; 0 gives
    // providers/<provider>/friends?offset=0.
    send(new GetSocialCommunication(READ, query("providers/" + provider + "/friends", "offset", offset)),
        body -> friends = new ResourceFactory<>(Friend.class, body));
  }
}
