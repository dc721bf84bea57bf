/*
 * Parses a list row by passing its "user" object to a ResourceFactory of UserBasic and keeping the
 * first resource built.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.Resource;
import im.getsocial.sdk.resource.ResourceFactory;

import org.json.JSONObject;

/**
 * A user in a list such as a notification's origin. Its data holds the user as a nested resource:
 * {"user": {"uri": ..., "data": {guid, display_name, avatar, properties}}}.
 */
public class UserForLists extends Resource {

	private UserBasic user;

	public UserBasic getUser() {
		return user;
	}

	@Override
	protected void parse(final JSONObject json) throws Exception {
		// getJSONObject throws when "user" is absent or not an object, and parse passes that out.
		user = new ResourceFactory<UserBasic>(UserBasic.class, json.getJSONObject("user")).get(0);
	}
}
