/*
 * Holds whether the current user likes an item, plus a date; setLiked stores the flag and then
 * calls callOnResourceChanged, and Activity's local toggle goes through it.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

public class LikeStatus extends Resource {

	private boolean isLiked;
	private long date;

	public boolean isLiked() {
		return isLiked;
	}

	public long getDate() {
		return date;
	}

	@Override
	protected void parse(final JSONObject json) throws JSONException {
		isLiked = json.getBoolean("isLiked");
		date = json.getLong("date");
	}

	public void setLiked(boolean isLiked) {
		this.isLiked = isLiked;
		callOnResourceChanged();
	}

}
