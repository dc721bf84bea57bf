/*
 * Authenticates the game with its key pair and, once the server accepts, records the GAME entity
 * on the session. Only a signature made from the secret half goes in the request. The Answer
 * writes the entity before callObserversOnSuccess runs.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.CREATE;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.communication.GetSocialCommunication;

/**
 * Proves the game key to the server on the current session, without sending the secret, and then
 * stores the game as the GAME entity, which signs every later request. Like CreateSession it runs
 * on the calling thread, which holds the Session lock (Session.ensureGame).
 */
public class AuthenticateGame extends ApiOperation {

  private final String gameId;
  private final String gameKey;

  /**
   * @param gameId  the game's guid, the second half of the key
   * @param gameKey the game's secret, the first half of the key
   */
  public AuthenticateGame(String gameId, String gameKey) {
    this.gameId = gameId;
    this.gameKey = gameKey;
  }

  @Override
  public void execute() {
    // Runnable::run as the executor makes the request on the calling thread instead of through
    // communicator, so the GAME entity is stored before execute returns.
    new GetSocialCommunication(CREATE, "games/" + gameId + "/authenticate", "signature", session.signString(gameKey))
        .send(Runnable::run, body -> session.put(Session.Entity.Type.GAME, gameId, gameKey),
            this::callObserversOnSuccess, this::callObserversOnFailure);
  }
}
