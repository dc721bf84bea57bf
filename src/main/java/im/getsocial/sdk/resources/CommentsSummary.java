/*
 * Holds a comment count read from the required numberOfComments key; the setter stores the new
 * count first and then calls callOnResourceChanged.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentsSummary extends Resource {
	
	private int numberOfComments;
	
	public int getNumberOfComments() {
		return numberOfComments;
	}
	
	@Override
	protected void parse(final JSONObject json) throws JSONException {
		numberOfComments = json.getInt("numberOfComments");
	}

	public void setNumberOfComments(int numberOfComments) {
		this.numberOfComments = numberOfComments;
		callOnResourceChanged();
	}

}
