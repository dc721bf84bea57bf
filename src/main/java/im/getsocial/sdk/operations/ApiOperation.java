package im.getsocial.sdk.operations;

import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.operation.Operation;

/**
 * An operation made of one API request. The observer hears of success once the answer has been
 * taken in, and of failure for no answer, an error answer or one that could not be taken in.
 */
abstract class ApiOperation extends Operation {

  protected void send(GetSocialCommunication communication, GetSocialCommunication.Answer answer) {
    communication.send(communicator, answer, this::callObserversOnSuccess, this::callObserversOnFailure);
  }
}
