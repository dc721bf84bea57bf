/*
 * Reads every user named in guids with one comma-separated query and keeps them in users.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.READ;

import android.text.TextUtils;

import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;

import java.util.Set;

/**
 * Fetches several users by guid in one request; unknown guids are left out of users.
 */
public class GetUsers extends ApiOperation {

  public Set<String> guids;
  public ResourceFactory<Entity> users;

  @Override
  public void execute() {
    // The guids are joined without URL encoding, in the set's iteration order; e.g. {a, b} gives
    // users?guids=a,b.
    send(new GetSocialCommunication(READ, "users?guids=" + TextUtils.join(",", guids)),
        body -> users = new ResourceFactory<>(Entity.class, body));
  }
}
