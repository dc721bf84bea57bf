/*
 * Queues one UPDATE to "users/me/avatar" carrying the image string, and parses the answer through
 * a ResourceFactory of Entity.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.UPDATE;

import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;

/**
 * Sets the current user's avatar. The user in the answer, with the new avatar URL, updates the
 * shared Entity.
 */
public class UploadAvatar extends QueueableApiOperation {

  /**
   * The image, a base64-encoded PNG.
   */
  public String image;

  @Override
  public int getOperationType() {
    return UPLOAD_AVATAR;
  }

  @Override
  public void execute() {
    // No encoding happens here, so callers hand over text, not a Bitmap.
    send(new GetSocialCommunication(UPDATE, "users/me/avatar", "image", image), body -> new ResourceFactory<>(Entity.class, body));
  }
}
