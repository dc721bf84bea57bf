/*
 * Turns one activity JSON object into its parts: a basic record, an owner that is a user or a
 * game, an optional comments count, a likes count and the current like status. toggleLike needs
 * parse to have run, since it reads the guid and the like status. It queues a toggle operation,
 * flips the local like state straight away, and flips it back if the operation reports failure.
 */
package im.getsocial.sdk.resources;

import android.content.Context;

import im.getsocial.sdk.error.ErrorManager;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.ToggleLike;
import im.getsocial.sdk.resource.Resource;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.util.Authenticator;

import org.json.JSONObject;

public class Activity extends Resource {

	private ActivityBasic activityBasic;
	private Resource owner;
	/**
	 * Stays null when the JSON has no commentsCount key; the other parts are required, and parse
	 * throws without them.
	 */
	private CommentsSummary commentsSummary;
	private LikesSummary likesSummary;
	private LikeStatus likeStatus;
	
	public ActivityBasic getActivityBasic() {
		return activityBasic;
	}
	
	public Resource getOwner() {
		return owner;
	}
	
	public CommentsSummary getCommentsSummary() {
		return commentsSummary;
	}
	
	public LikesSummary getLikesSummary() {
		return likesSummary;
	}
	
	public LikeStatus getLikeStatus() {
		return likeStatus;
	}
	
	@Override
	protected void parse(final JSONObject json) throws Exception {
		
		ResourceFactory<ActivityBasic> activityFactory = new ResourceFactory<ActivityBasic>(ActivityBasic.class, json.getJSONObject("activity"));
		activityBasic = activityFactory.get(0);
		
		// The owner sits four levels deep under relations; a user key selects the user-list form,
		// and every other case reads the game key, which must then exist.
		JSONObject ownerJson = json.getJSONObject("relations").getJSONObject("data").getJSONObject("owner").getJSONObject("data");
		
		if (ownerJson.has("user")) {
			ResourceFactory<UserBasicForLists> ownerFactory = new ResourceFactory<UserBasicForLists>(UserBasicForLists.class, ownerJson.getJSONObject("user"));
			owner = ownerFactory.get(0);
		} else {
			ResourceFactory<GameBasic> ownerFactory = new ResourceFactory<GameBasic>(GameBasic.class, ownerJson.getJSONObject("game"));
			owner = ownerFactory.get(0);
		}
		
		if (json.has("commentsCount")) {
			ResourceFactory<CommentsSummary> commentsSummaryFactory = new ResourceFactory<CommentsSummary>(CommentsSummary.class, json.getJSONObject("commentsCount"));
			commentsSummary = commentsSummaryFactory.get(0);
		}
		
		ResourceFactory<LikesSummary> likeSummaryFactory = new ResourceFactory<LikesSummary>(LikesSummary.class, json.getJSONObject("likesCount"));
		likesSummary = likeSummaryFactory.get(0);
		 
		ResourceFactory<LikeStatus> likeStatusFactory = new ResourceFactory<LikeStatus>(LikeStatus.class, json.getJSONObject("likeStatus"));
		likeStatus = likeStatusFactory.get(0);
	}
	
	public void toggleLike(final Context context) {
		// With connectivity off, the call does nothing at all: no operation, no local change, no
		// error.
		if (OperationHandler.connectivity) {
			Authenticator.getInstance().ensureAuthenticatedUser(new Authenticator.OnAuthenticatedUserCallback() {
				
				@Override
				public void onAuthenticatedUser() {
					ToggleLike op = new ToggleLike();
					op.id = activityBasic.getGuid();
					// Read before the local flip below, so the operation carries the state before
					// the tap: liked true with 10 likes sends liked true, then shows false with 9.
					op.liked = likeStatus.isLiked();
					op.setObserver(new OperationObserver(true) {
						
						@Override
						protected void onSuccess(OperationBase operation) {					
						}
						
						@Override
						protected void onFailure(OperationBase operation) {
							// Undoes the flip made after sending; in the example, it returns to
							// liked with 10. The error kind is picked from connectivity as it
							// stands at failure time.
							toggleLikeLocaly();
							ErrorManager.error(context, (!OperationHandler.connectivity) ?
									ErrorManager.Error.NoInternetConnection :
									ErrorManager.Error.GenericErrorOccurred);
						}
					});
					OperationHandler.getInstance().sendOperation(op);
					toggleLikeLocaly();
				}
			});
		}
	}

	/**
	 * The count moves by one in the direction of the new state, and the flag is inverted last; the
	 * count step reads the old flag, so the two steps must keep this order.
	 */
	private void toggleLikeLocaly() {
		if (likeStatus.isLiked()) {
			likesSummary.setNumberOfLikes(likesSummary.getNumberOfLikes()-1);
		} else {
			likesSummary.setNumberOfLikes(likesSummary.getNumberOfLikes()+1);
		}
		likeStatus.setLiked(!likeStatus.isLiked());
	}

}
