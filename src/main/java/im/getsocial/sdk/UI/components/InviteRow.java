/*
 * Builds one list row for an invite provider: a 48-unit avatar on the left and a text title to its
 * right. setTitle replaces the text. setImageUrl shows the default provider image and loads the
 * given image asynchronously. It uses the avatar's tag to drop results that arrive after the row
 * was given a newer URL.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.GetImage;

public class InviteRow extends RelativeLayout {

    /**
     * Fixed ids let the title's RIGHT_OF rule refer to the avatar inside this RelativeLayout.
     */
    private final int AVATAR_ID = 101;
    private final int TITLE_ID = 104;

    private AvatarView image;
    private MultiTextView title;

    public InviteRow(Context context) {
        super(context);
        Utilities.Scaler scaler = new Utilities.Scaler(context);
        // AbsListView params size the row for direct placement inside a list view.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        setMinimumHeight(scaler.scale(64));

        LayoutParams rparams = new LayoutParams(scaler.scale(48), scaler.scale(48));
        rparams.setMargins(scaler.scale(10), scaler.scale(10), scaler.scale(10), scaler.scale(10));
        image = new AvatarView(getContext());
        image.setId(AVATAR_ID);
        image.setLayoutParams(rparams);
        image.setBitmap(GetSocial.getInstance().getConfiguration().getBitmap("defaultInviteProvider"));
        image.setRoundSquare(false);
        addView(image);

        rparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rparams.addRule(RIGHT_OF, AVATAR_ID);
        rparams.addRule(CENTER_VERTICAL);
        title = new MultiTextView(getContext());
        title.setLayoutParams(rparams);
        title.setId(TITLE_ID);
        title.setGravity(Gravity.LEFT);
        addView(title);
    }

    public void setTitle(String t) {
        // Clears first, so a reused row does not keep its old title text.
        title.clear();
        title.addText(t, GetSocial.getInstance().getConfiguration().getTextStyle("entity"));
    }

    public void setImageUrl(String url) {
        // A reused row shows the default again until this provider's image arrives.
        image.setBitmap(GetSocial.getInstance().getConfiguration().getBitmap("defaultInviteProvider"));
        GetImage action = new GetImage(url, image.getWidth(), image.getHeight());
        OperationObserver observer = new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase action) {
                // The tag holds the observer of the latest request. If setImageUrl ran again
                // before this image arrived, the tag differs and the late bitmap is ignored.
                if (image.getTag() == this) {
                    image.setBitmap(((GetImage) action).bitmap);
                }
            }

            // On failure the default provider image stays.
            @Override
            protected void onFailure(OperationBase action) {

            }
        };
        action.setObserver(observer);
        // The tag is set before sending, so the identity check in onSuccess already sees this
        // observer.
        image.setTag(observer);
        OperationHandler.getInstance().sendOperation(action);

    }
}
