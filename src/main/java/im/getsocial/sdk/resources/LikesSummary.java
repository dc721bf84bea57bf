/*
 * Holds a like count from the required numberOfLikes key; Activity moves it by one through
 * setNumberOfLikes, which calls callOnResourceChanged after storing.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

public class LikesSummary extends Resource {
	
	private int numberOfLikes;
	
	public int getNumberOfLikes() {
		return numberOfLikes;
	}
	
	@Override
	protected void parse(final JSONObject json) throws JSONException {
		numberOfLikes = json.getInt("numberOfLikes");
	}
	
	public void setNumberOfLikes(int numberOfLikes) {
		this.numberOfLikes = numberOfLikes;
		callOnResourceChanged();
	}

}
