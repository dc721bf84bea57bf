/*
 * Fetches game/info with the default cache settings so the answer is stored, and parses the game
 * from it.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.READ;

import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.GameBasic;

/**
 * Fetches the current game's info again and leaves it in the cache, where CheckGameInfo finds it
 * offline and on later checks. The shared GameBasic is refreshed from the answer.
 */
public class ManageGameCache extends ApiOperation {

  @Override
  public void execute() {
    // The factory result is not kept; a missing data or game object makes getJSONObject throw, and
    // the operation fails.
    send(new GetSocialCommunication(READ, "game/info"),
        body -> new ResourceFactory<>(GameBasic.class, body.getJSONObject("data").getJSONObject("game")));
  }
}
