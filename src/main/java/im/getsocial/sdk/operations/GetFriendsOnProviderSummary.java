/*
 * Reads the friend count for provider and stores data.numberOfFriends in summary, which is 0 by
 * default until a successful answer sets it.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.READ;

import im.getsocial.sdk.communication.GetSocialCommunication;

/**
 * Fetches how many friends the user has on the provider.
 */
public class GetFriendsOnProviderSummary extends ApiOperation {

  public String provider;
  public int summary;

  @Override
  public void execute() {
    send(new GetSocialCommunication(READ, "providers/" + provider + "/friends/summary"),
        body -> summary = body.getJSONObject("data").getInt("numberOfFriends"));
  }
}
