/*
 * Sends the whole properties object in one UPDATE to "users/me/properties", and the callback feeds
 * the answer to a ResourceFactory of Entity. It is not queueable and declares no operation type.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.UPDATE;

import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;

import org.json.JSONObject;

/**
 * Replaces the current user's properties. The user in the answer updates the shared Entity.
 */
public class SetUserProperties extends ApiOperation {

  public JSONObject properties;

  @Override
  public void execute() {
    send(new GetSocialCommunication(UPDATE, "users/me/properties", "properties", properties),
        body -> new ResourceFactory<>(Entity.class, body));
  }
}
