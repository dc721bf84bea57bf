/*
 * Holds both follow directions between the current user and an entity, each from a required
 * boolean key; only the following side has a setter, which calls callOnResourceChanged.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

public class RelationshipStatus extends Resource {
	
	private boolean isFollowing;
	private boolean isFollower;
	
	public boolean isFollowing() {
		return isFollowing;
	}
	
	public boolean isFollower() {
		return isFollower;
	}

	public void setFollowing(boolean isFollowing) {
		this.isFollowing = isFollowing;
		callOnResourceChanged();
	}
	
	@Override
	protected void parse(final JSONObject json) throws JSONException {
		isFollowing = json.getBoolean("isFollowing");
		isFollower = json.getBoolean("isFollower");
	}

}
