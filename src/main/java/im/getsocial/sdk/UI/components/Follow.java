/*
 * Follow toggle icon that mirrors the follow state of one entity's relationship status and flips
 * it on click. setEntity hides the icon for the session user's own entity. For any other entity,
 * it moves the change observer from the previous status to the new one and runs it once. From then
 * on the icon switches between the follow and followed drawables as the status changes. A click
 * asks the current entity to toggle the follow.
 */
package im.getsocial.sdk.UI.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Session;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.observers.ResourceChangedObserver;
import im.getsocial.sdk.resources.Entity;
import im.getsocial.sdk.resources.RelationshipStatus;
import im.getsocial.sdk.util.CompatibilityManager;

@SuppressLint("ViewConstructor")
public class Follow extends ImageView implements View.OnClickListener {

    private Utilities.Scaler scaler;
    private Entity entity;
    private RelationshipStatus relationshipStatus;
    private ResourceChangedObserver relationshipStatusChangedObserver;

    public Follow(Context context, boolean feed) {
        super(context);

        setContentDescription("Follow");

        scaler = new Utilities.Scaler(context);
        RelativeLayout.LayoutParams lp = new  RelativeLayout.LayoutParams(scaler.scale(48), scaler.scale(30));
        setLayoutParams(lp);
        setScaleType(ScaleType.CENTER_INSIDE);
        setOnClickListener(this);
        CompatibilityManager.viewSetBackground(this, GetSocial.getInstance().getConfiguration().getDrawable("followIcon"));
    }

    public void setEntity(Entity entity) {
        // The session user is matched by guid. When the session has no user, every entity gets the
        // icon.
        if (Session.getInstance().has(Session.Entity.Type.USER) && entity.getEntityBasic().getGuid().equals(Session.getInstance().get(Session.Entity.Type.USER).getGuid())) {
            setVisibility(INVISIBLE);
            return;
        }

        // Detaching from the previous status first means changes to the earlier entity no longer
        // repaint this reused view.
        if (relationshipStatusChangedObserver != null) {
            this.relationshipStatus.removeResourceChangedObserver(relationshipStatusChangedObserver);
        }

        // Another user's entity shows the icon again, also on a view last given the user's own.
        setVisibility(VISIBLE);
        this.entity = entity;
        this.relationshipStatus = entity.getRelationshipStatus();
        this.relationshipStatusChangedObserver = new ResourceChangedObserver(true) {
            @Override
            protected void onResourceChanged() {
                if (relationshipStatus.isFollowing()) {
                    CompatibilityManager.viewSetBackground(Follow.this, GetSocial.getInstance().getConfiguration().getDrawable("followedIcon"));
                } else {
                    CompatibilityManager.viewSetBackground(Follow.this, GetSocial.getInstance().getConfiguration().getDrawable("followIcon"));
                }
            }
        };
        this.relationshipStatus.addResourceChangedObserver(this.relationshipStatusChangedObserver);
        // Runs the observer once right away, so the icon shows the current state without waiting
        // for a change.
        this.relationshipStatusChangedObserver.callOnResourceChanged();
    }

    @Override
    public void onClick(View view) {
        // The icon is not changed here; it changes only when the relationship status notifies the
        // observer.
        entity.toggleFollow(getContext());
    }
}
