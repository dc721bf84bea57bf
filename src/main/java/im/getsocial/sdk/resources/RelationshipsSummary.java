/*
 * Holds follow counts for a profile: followers, the total followed, and the followed count split
 * by users, causes, charities, developers and games.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

public class RelationshipsSummary extends Resource {
	
	private int numberOfFollowers;
	private int numberOfFollowed;
	private int numberOfUsersFollowed;
	private int numberOfCausesFollowed;
	private int numberOfCharitiesFollowed;
	private int numberOfDevelopersFollowed;
	private int numberOfGamesFollowed;
	
	public int getNumberOfFollowers() {
		return numberOfFollowers;
	}
	
	public int getNumberOfFollowed() {
		return numberOfFollowed;
	}
	
	public int getNumberOfUsersFollowed() {
		return numberOfUsersFollowed;
	}
	
	public int getNumberOfCausesFollowed() {
		return numberOfCausesFollowed;
	}
	
	public int getNumberOfCharitiesFollowed() {
		return numberOfCharitiesFollowed;
	}
	
	public int getNumberOfDevelopersFollowed() {
		return numberOfDevelopersFollowed;
	}
	
	public int getNumberOfGamesFollowed() {
		return numberOfGamesFollowed;
	}

	/**
	 * The only setter in this class; the other counts change only through parse. It stores the
	 * value first and then calls callOnResourceChanged.
	 */
	public void setNumberOfFollowers(int numberOfFollowers) {
		this.numberOfFollowers = numberOfFollowers;
		callOnResourceChanged();
	}
	
	@Override
	protected void parse(final JSONObject json) throws JSONException {
		// All seven keys are required; a missing one throws JSONException after the counts read
		// before it have already been overwritten.
		numberOfFollowers = json.getInt("numberOfFollowers");
		numberOfFollowed = json.getInt("numberOfFollowed");
		numberOfUsersFollowed = json.getInt("numberOfUsersFollowed");
		numberOfCausesFollowed = json.getInt("numberOfCausesFollowed");
		numberOfCharitiesFollowed = json.getInt("numberOfCharitiesFollowed");
		numberOfDevelopersFollowed = json.getInt("numberOfDevelopersFollowed");
		numberOfGamesFollowed = json.getInt("numberOfGamesFollowed");
	}

}
