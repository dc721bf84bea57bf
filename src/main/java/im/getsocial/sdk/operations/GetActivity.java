/*
 * Reads activities/<guid> and keeps the first resource of the answer in activity, for the caller
 * to read after success.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.READ;

import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Activity;

/**
 * Fetches one activity by guid.
 */
public class GetActivity extends ApiOperation {

  public String guid;
  public Activity activity;

  @Override
  public void execute() {
    // get(0) takes the first Activity parsed from the body.
    send(new GetSocialCommunication(READ, "activities/" + guid), body -> activity = new ResourceFactory<>(Activity.class, body).get(0));
  }
}
