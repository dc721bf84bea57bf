/*
 * Parses a profile entity whose one recognized top-level key (user, game, developer, charity or
 * cause) decides how its body and relationship status are read. The raw JSON text is kept and
 * returned by toString. toggleFollow uses the parsed guid and following flag to send a
 * follow-toggle operation once a user is authenticated, and reports an error if the operation
 * fails.
 */
package im.getsocial.sdk.resources;

import android.content.Context;

import im.getsocial.sdk.error.ErrorManager;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.ToggleFollow;
import im.getsocial.sdk.resource.Resource;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.util.Authenticator;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class Entity extends Resource {
	
	private EntityBasic entityBasic;
	private RelationshipStatus relationshipStatus;
	/**
	 * Recognized top-level keys; relationshipStatus is not among them, so findEntityKey passes
	 * over it.
	 */
	private static final List<String> entityTypes = Arrays.asList("user", "game", "developer", "charity", "cause");
	private String entityType;
	/**
	 * Raw text of the whole object, set first in parse and returned by toString.
	 */
	private String toString;
	
	public String getEntityType() {
		return entityType;
	}

	public EntityBasic getEntityBasic() {
		return entityBasic;
	}
	
	public RelationshipStatus getRelationshipStatus() {
		return relationshipStatus;
	}
	
	@Override
	protected void parse(final JSONObject json) throws Exception {
		toString = json.toString();
		entityType = findEntityKey(json.keys());

		// A user body is read as UserBasic, and a developer body sits one level lower under data.
		// Game, charity and cause share the last branch; only the user branch and that branch read
		// relationshipStatus.
		if (entityType.equals("user")) {
			ResourceFactory<UserBasic> userFactory = new ResourceFactory<UserBasic>(UserBasic.class, json.getJSONObject(entityType));
			entityBasic = userFactory.get(0);
			
			ResourceFactory<RelationshipStatus> relationshipStatusFactory = new ResourceFactory<RelationshipStatus>(RelationshipStatus.class, json.getJSONObject("relationshipStatus"));
			relationshipStatus = relationshipStatusFactory.get(0);
		} else if (entityType.equals("developer")) {
			ResourceFactory<EntityBasic> entityFactory = new ResourceFactory<EntityBasic>(EntityBasic.class, json.getJSONObject(entityType).getJSONObject("data"));
			//no relationship status for developer profile
			entityBasic = entityFactory.get(0);
		} else {
			ResourceFactory<EntityBasic> entityFactory = new ResourceFactory<EntityBasic>(EntityBasic.class, json.getJSONObject(entityType));
			entityBasic = entityFactory.get(0);
			
			ResourceFactory<RelationshipStatus> relationshipStatusFactory = new ResourceFactory<RelationshipStatus>(RelationshipStatus.class, json.getJSONObject("relationshipStatus"));
			relationshipStatus = relationshipStatusFactory.get(0);
		}

	}
	
	@Override
	public String toString() {
		return toString;
	}
	
	/**
	 * Returns the first recognized key in the iterator's order, or null when the object has none.
	 */
	private String findEntityKey(Iterator<?> keys) {
		while (keys.hasNext()) {
			String key = (String) keys.next();
			if (entityTypes.contains(key)) {
				return key;
			}
		}
		return null;
	}

	
	public void toggleFollow(final Context context) {
		// When offline, or for a developer (no relationshipStatus to toggle), nothing is sent.
		if (OperationHandler.connectivity && relationshipStatus != null) {
			Authenticator.getInstance()
					.ensureAuthenticatedUser(
							new Authenticator.OnAuthenticatedUserCallback() {

								@Override
								public void onAuthenticatedUser() {
									ToggleFollow op = new ToggleFollow();
									op.entity = entityBasic.getGuid();
									// The current following flag is sent as it is; this method
									// does not change it locally.
									op.isFollowed = relationshipStatus
											.isFollowing();
									op.setObserver(new OperationObserver(true) {

										@Override
										protected void onSuccess(
												OperationBase operation) {
										}

										@Override
										protected void onFailure(
												OperationBase operation) {
											// Connectivity is checked again at failure time to
											// choose between the no-connection error and the
											// generic error.
											ErrorManager.error(
													context,
													(!OperationHandler.connectivity) ? ErrorManager.Error.NoInternetConnection
															: ErrorManager.Error.GenericErrorOccurred);
										}
									});
									OperationHandler.getInstance()
											.sendOperation(op);
								}
							});
		}
	}
}
