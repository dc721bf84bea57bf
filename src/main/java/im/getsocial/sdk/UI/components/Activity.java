/*
 * Builds the whole row in the constructor as nested LinearLayouts. The top row holds the avatar
 * and a body column, and the body stacks the header, time, text, images and actions; the
 * more-comments bar and a divider follow at full width. setResource binds one activity resource
 * and can be called again on a recycled row. It moves the counts observer to the new resource,
 * reloads the avatar, follow state and images, then refreshes the counts. Results for avatar,
 * images and follow are matched through view tags, so only the latest request lands.
 */
package im.getsocial.sdk.UI.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.content.UserList;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.events.Bus;
import im.getsocial.sdk.events.Event;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.observers.ResourceChangedObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.GetImage;
import im.getsocial.sdk.operations.GetUser;
import im.getsocial.sdk.operations.GetUserList;
import im.getsocial.sdk.resource.Resource;
import im.getsocial.sdk.resources.ActivityBasic;
import im.getsocial.sdk.resources.CommentsSummary;
import im.getsocial.sdk.resources.EntityBasic;
import im.getsocial.sdk.resources.UserBasic;

/**
 * A newsfeed or comment row: the owner's avatar, name, follow icon and time, the text and images,
 * then the like icon, the likes link and the comments link, and an optional "more comments" bar.
 * Tapping the row opens the comments screen unless disableClick was called. The like and comment
 * counts follow their resources, so a toggled like or a posted comment shows at once.
 */
@SuppressLint("ViewConstructor")
public class Activity extends LinearLayout {

    /**
     * Text lines shown in the feed before the text is cut with an ellipsis.
     */
    private static final int MAX_LINES = 5;

    /**
     * Read once when the row is constructed; the colors, text styles and bitmaps below come from
     * it.
     */
    private Configuration configuration = GetSocial.getInstance().getConfiguration();
    /**
     * Converts the design values used below, such as the 36 of the avatar, to pixels for this
     * device.
     */
    private Utilities.Scaler scaler = new Utilities.Scaler(getContext());
    private ContentView contentView;
    /**
     * Null until setResource runs. The click listeners and updateCounts dereference it, so
     * setResource must be called before the row is shown.
     */
    private im.getsocial.sdk.resources.Activity activity;

    private AvatarView avatar;
    private MultiTextView name;
    private Follow follow;
    private MultiTextView time;
    private TextView text;
    private LinearLayout images;
    private Like like;
    private Likes likes;
    private Comments comments;
    private Comments moreComments;

    /**
     * Kept only to answer getCommentsViewBehaviour.
     */
    private boolean comment;

    /**
     * Held here because resources keep their observers only weakly.
     */
    private ResourceChangedObserver countsObserver = new ResourceChangedObserver(true) {
        @Override
        protected void onResourceChanged() {
            // A change to any of the three observed resources re-reads all counts.
            updateCounts();
        }
    };

    public Activity(Context context, ContentView contentView) {
        super(context);
        this.contentView = contentView;

        setOrientation(VERTICAL);
        // AbsListView params, because the row is placed inside list views.
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        LinearLayout top = new LinearLayout(context);
        top.setPadding(scaler.scale(10), scaler.scale(10), scaler.scale(10), 0);
        addView(top);

        // A scaled 36x36 square with a scaled margin of 10 on its right; loadImage requests the
        // avatar at the same scaled 36.
        LayoutParams layoutParams = new LayoutParams(scaler.scale(36), scaler.scale(36));
        layoutParams.rightMargin = scaler.scale(10);
        avatar = new AvatarView(context);
        avatar.setLayoutParams(layoutParams);
        avatar.setRoundSquare(true);
        avatar.setContentDescription("Avatar");
        top.addView(avatar);

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        // Zero width with weight 1, so the body takes whatever width the avatar leaves.
        body.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        top.addView(body);

        LinearLayout header = new LinearLayout(context);
        body.addView(header);

        name = new MultiTextView(context);
        // Weight 1 on the name pushes the follow icon to the end of the header.
        name.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(name);

        follow = new Follow(context, true);
        follow.setLayoutParams(new LayoutParams(scaler.scale(48), scaler.scale(30)));
        header.addView(follow);

        time = new MultiTextView(context);
        body.addView(time);

        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = scaler.scale(4);
        text = new TextView(context);
        text.setLayoutParams(layoutParams);
        Utilities.setTextStyle(text, configuration.getTextStyle("content"));
        body.addView(text);

        images = new LinearLayout(context);
        images.setOrientation(VERTICAL);
        body.addView(images);

        LinearLayout actions = new LinearLayout(context);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        body.addView(actions);

        like = new Like(context);
        like.setLayoutParams(new LayoutParams(scaler.scale(30), scaler.scale(30)));
        like.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        like.setContentDescription("Like");
        like.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The resulting count change reaches the row through countsObserver; nothing is
                // set here.
                activity.toggleLike(getContext());
            }
        });
        actions.addView(like);

        likes = new Likes(context);
        likes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                UserList userList = new UserList(getContext());
                // A likers list for this activity's guid, pushed as the next screen.
                userList.setListType(GetUserList.UserListType.LIKERS, true);
                userList.setGuid(activity.getActivityBasic().getGuid());
                Activity.this.contentView.next(userList);
            }
        });
        actions.addView(likes);

        comments = new Comments(context);
        comments.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openComments();
            }
        });
        actions.addView(comments);

        moreComments = new Comments(context);
        moreComments.setGravity(Gravity.CENTER);
        moreComments.setBackgroundColor(configuration.getColor("float"));
        // Stays hidden until showMoreCommentsBar(true); setResource hides it again on each bind.
        moreComments.setVisibility(GONE);
        moreComments.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fires a bus event instead of calling a list directly; whatever listens for
                // LOAD_MORE_COMMENTS loads the comments.
                Bus.getInstance().fireEvent(Event.Type.LOAD_MORE_COMMENTS);
            }
        });
        addView(moreComments);

        View divider = new View(context);
        divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, configuration.getDimension("divider", scaler)));
        divider.setBackgroundColor(configuration.getColor("divider"));
        addView(divider);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openComments();
            }
        });
        // The default is an activity row that is not a header: the comments link is visible and
        // clickable, and the background is listItemOdd.
        setCommentsViewBehaviour(false, false);
    }

    public void setResource(im.getsocial.sdk.resources.Activity activity) {
        // A recycled row stops following the counts of the activity it showed before.
        if (this.activity != null) {
            observeCounts(false);
        }
        this.activity = activity;
        // Must follow the assignment, because observeCounts reads this.activity.
        observeCounts(true);

        final EntityBasic owner = (EntityBasic) activity.getOwner();
        // Only a user owner gets a clickable avatar and a follow lookup; other entity owners get
        // neither.
        final boolean userOwner = owner instanceof UserBasic;
        avatar.setOnClickListener(!userOwner ? null : new OnClickListener() {
            @Override
            public void onClick(View view) {
                GetSocial.getInstance().onUserAvatarClickIntent(owner.getGuid());
            }
        });
        avatar.setClickable(userOwner);
        // The default avatar is shown first and stays if the load fails, since onFailure leaves
        // the view alone.
        avatar.setBitmap(configuration.getBitmap("defaultAvatar"));
        loadImage(avatar, owner.getAvatar(), scaler.scale(36));

        name.clear();
        name.addText(owner.getDisplayName(), configuration.getTextStyle("entity"));
        // The follow state belongs to the full user entity, which the owner of a list row lacks.
        follow.setVisibility(INVISIBLE);
        // Clearing the tag makes a pending lookup for the previous owner drop its result, also
        // when the new owner is not a user.
        follow.setTag(null);
        if (userOwner) {
            loadFollow(owner.getGuid());
        }

        ActivityBasic activityBasic = activity.getActivityBasic();
        time.clear();
        // getDate is treated as seconds, and multiplying by 1000L does the math in long, so
        // 1,700,000,000 s becomes 1,700,000,000,000 ms without int overflow.
        time.addText(Utilities.getRelativeTime(activityBasic.getDate() * 1000L, System.currentTimeMillis()), configuration.getTextStyle("timestamp"));

        // Without text, the view is emptied and hidden so it takes no space.
        text.setText(activityBasic.hasText() ? activityBasic.getText() : "");
        text.setVisibility(activityBasic.hasText() ? VISIBLE : GONE);

        // The images are rebuilt on each bind; the old image views are dropped together with their
        // pending loads.
        images.removeAllViews();
        if (activityBasic.hasImageList()) {
            for (String url : activityBasic.getImageList()) {
                LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = scaler.scale(8);
                ImageView image = new ImageView(getContext());
                image.setLayoutParams(layoutParams);
                image.setAdjustViewBounds(true);
                image.setScaleType(ImageView.ScaleType.FIT_START);
                images.addView(image);
                // Loaded at its own size: the view scales it to the row width, keeping its aspect ratio.
                loadImage(image, url, 0);
            }
        }

        // Hidden on every bind, so the list must call showMoreCommentsBar again for a row that
        // needs the bar.
        moreComments.setVisibility(GONE);
        updateCounts();
    }

    /**
     * The row no longer opens the comments screen, so a list's own item click gets the taps.
     */
    public void disableClick() {
        // Clickable is reset as well, because setOnClickListener(null) leaves the view clickable.
        setOnClickListener(null);
        setClickable(false);
    }

    /**
     * @param comment The row shows a comment: it has no comments link and a background of its own.
     * @param header The row shows the activity above its comments: its comment count is not a link.
     */
    public void setCommentsViewBehaviour(boolean comment, boolean header) {
        this.comment = comment;
        comments.setVisibility(comment ? GONE : VISIBLE);
        // In a header row the count stays visible but ignores taps.
        comments.setClickable(!header);
        // Comment rows use the listItemEven color and activity rows use listItemOdd.
        setBackgroundColor(configuration.getColor(comment ? "listItemEven" : "listItemOdd"));
    }

    /**
     * @return true when the row shows a comment.
     */
    public boolean getCommentsViewBehaviour() {
        return comment;
    }

    public void setMaxLinesLimit(boolean limit) {
        // Integer.MAX_VALUE lines and a null ellipsize restore the text to full, uncut length.
        text.setMaxLines(limit ? MAX_LINES : Integer.MAX_VALUE);
        text.setEllipsize(limit ? TextUtils.TruncateAt.END : null);
    }

    /**
     * Shows the bar under the row that loads older comments, labelled with the comment count.
     */
    public void showMoreCommentsBar(boolean show) {
        moreComments.setVisibility(show ? VISIBLE : GONE);
    }

    private void openComments() {
        // Shared by the row click and the comments link; it always pushes a new screen for the
        // bound activity.
        contentView.next(new im.getsocial.sdk.UI.content.Activity(getContext(), activity, true));
    }

    private void observeCounts(boolean observe) {
        // Likes summary, like status and comments summary. Null entries are skipped, so an
        // activity without a comments summary can still be bound.
        for (Resource resource : new Resource[]{activity.getLikesSummary(), activity.getLikeStatus(), activity.getCommentsSummary()}) {
            if (resource == null) {
                continue;
            }
            if (observe) {
                resource.addResourceChangedObserver(countsObserver);
            } else {
                resource.removeResourceChangedObserver(countsObserver);
            }
        }
    }

    private void updateCounts() {
        // Assumes the like status and likes summary exist; only a missing comments summary is
        // handled, and it counts as 0.
        like.setLiked(activity.getLikeStatus().isLiked());
        likes.setNumberOfLikes(activity.getLikesSummary().getNumberOfLikes());
        CommentsSummary commentsSummary = activity.getCommentsSummary();
        int numberOfComments = commentsSummary == null ? 0 : commentsSummary.getNumberOfComments();
        comments.setCommentsCount(numberOfComments);
        // Both the link and the more-comments bar show the same count.
        moreComments.setCommentsCount(numberOfComments);
    }

    /**
     * Loads the user entity for the follow icon. The tag drops a result that arrives after the row
     * was bound to another activity.
     */
    private void loadFollow(String guid) {
        GetUser getUser = new GetUser();
        getUser.guid = guid;
        OperationObserver observer = new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                // The tag holds this observer only while it is the latest request. A newer
                // loadFollow, or setTag(null) in setResource, replaces it, and the stale result is
                // ignored.
                if (follow.getTag() == this) {
                    follow.setVisibility(VISIBLE);
                    follow.setEntity(((GetUser) operation).user);
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                // The icon stays hidden.
            }
        };
        getUser.setObserver(observer);
        // The tag is set before sending, so even a result delivered at once finds itself current.
        follow.setTag(observer);
        OperationHandler.getInstance().sendOperation(getUser);
    }

    /**
     * Loads an image into an avatar or image view, at most size pixels square (0 = as is). Like the
     * other rows, the view's tag holds the latest request, so a late result for a recycled row is
     * dropped.
     */
    private void loadImage(final View target, String url, int size) {
        // The same size is passed as width and height; the avatar asks for a scaled 36, and the
        // images ask for 0.
        GetImage getImage = new GetImage(url, size, size);
        OperationObserver observer = new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                // The same tag check as in loadFollow; a newer request for this view makes this
                // result stale.
                if (target.getTag() == this) {
                    // Avatars take the bitmap through setBitmap; every other target is treated as
                    // an ImageView.
                    if (target instanceof AvatarView) {
                        ((AvatarView) target).setBitmap(((GetImage) operation).bitmap);
                    } else {
                        ((ImageView) target).setImageBitmap(((GetImage) operation).bitmap);
                    }
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                // The view keeps its current image.
            }
        };
        getImage.setObserver(observer);
        // The tag is set before sending, as in loadFollow.
        target.setTag(observer);
        OperationHandler.getInstance().sendOperation(getImage);
    }
}
