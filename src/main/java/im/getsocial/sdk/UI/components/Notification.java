/*
 * Builds one row of a notification list as a RelativeLayout: avatar on the left, a header holding
 * the message text to its right, and below it a footer with a type icon and a timestamp. Children
 * find each other through the fixed public IDs used in the layout rules. Callers fill the row
 * through setText, setTime, setIcon and setAvatar, each of which resets its own part first, so a
 * recycled row can be filled again for another item. setAvatar starts an image request and uses
 * the avatar's tag to ignore answers for an earlier user.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.GetImage;
import im.getsocial.sdk.resources.UserForLists;

public class Notification extends RelativeLayout {
    /**
     * Read once at construction; the setters below fetch the configuration again on each call.
     */
    private Configuration configuration = GetSocial.getInstance().getConfiguration();
    private Utilities.Scaler scaler = new Utilities.Scaler(getContext());

    private MultiTextView content;
    private MultiTextView time;
    private AvatarView avatar;
    private ImageView icon;

    /**
     * The layout rules below refer to these IDs, so two children with the same ID would break the
     * placement.
     */
    public static int HEADER_ID = 99;
    public static int NOTIFICATION_ID = 100;
    public static int AVATAR_ID = 101;
    public static int CONTENT_ID = 104;
    public static int TIME_ID = 105;
    public static int STATUS_ID = 106;
    public static int NOTIFICATION_TYPE = 107;
    public static int FOOTER_ID = 108;

    public Notification(Context context) {
        super(context);

        setId(NOTIFICATION_ID);
        // List-view layout params mean the row is meant to be placed directly in an AbsListView.
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        setMinimumHeight(scaler.scale(72));

        // A fixed 36-unit square with a 10-unit margin on every side.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scaler.scale(36), scaler.scale(36));
        params.setMargins(scaler.scale(10), scaler.scale(10), scaler.scale(10), scaler.scale(10));
        avatar = new AvatarView(getContext());
        avatar.setId(AVATAR_ID);
        avatar.setLayoutParams(params);
        avatar.setBitmap(GetSocial.getInstance().getConfiguration().getBitmap("defaultAvatar"));
        this.addView(avatar);

        params = new RelativeLayout.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        // The header fills the width to the right of the avatar, starting 10 units from the top.
        params.addRule(RelativeLayout.RIGHT_OF, AVATAR_ID);
        params.setMargins(0, scaler.scale(10), scaler.scale(8), 0);
        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setLayoutParams(params);
        header.setId(HEADER_ID);
        this.addView(header);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        content = new MultiTextView(getContext());
        content.setLayoutParams(params);
        content.setId(CONTENT_ID);
        // The message text sits inside the header, so it wraps within the header's width.
        header.addView(content);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The footer sits under the header and also to the right of the avatar, lining it up with
        // the message text.
        params.addRule(RelativeLayout.BELOW, HEADER_ID);
        params.addRule(RelativeLayout.RIGHT_OF, AVATAR_ID);
        params.setMargins(0, scaler.scale(2), 0, 0);
        LinearLayout footer = new LinearLayout(getContext());
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setLayoutParams(params);
        footer.setId(FOOTER_ID);
        this.addView(footer);

        // The icon is 16 units wide and takes the footer's height, with a 4-unit gap before the
        // timestamp.
        LinearLayout.LayoutParams icon_params = new LinearLayout.LayoutParams(scaler.scale(16), AbsListView.LayoutParams.MATCH_PARENT);
        icon_params.gravity = Gravity.CENTER_VERTICAL;
        icon_params.setMargins(0, 0, scaler.scale(4), 0);
        icon = new ImageView(getContext());
        icon.setId(NOTIFICATION_TYPE);
        icon.setLayoutParams(icon_params);
        footer.addView(icon);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, NOTIFICATION_TYPE);
        time = new MultiTextView(getContext());
        time.setLayoutParams(params);
        time.setId(TIME_ID);
        footer.addView(time);

        // Add padding
        params = new RelativeLayout.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, scaler.scale(8));
        // A fixed 8-unit empty view under the footer keeps space before the row's bottom edge.
        params.addRule(RelativeLayout.BELOW, FOOTER_ID);
        View stub = new View(getContext());
        stub.setLayoutParams(params);
        addView(stub);

        // Add divider
        params = new RelativeLayout.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, configuration.getDimension("divider", scaler));
        // The divider is pinned to the row's bottom, so it stays there whatever height the content
        // takes.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        View divider = new View(getContext());
        divider.setLayoutParams(params);
        divider.setBackgroundColor(configuration.getColor("divider"));
        addView(divider);
    }

    public void setText(String text, String userName){
        String name = "**[OTHER_USER_DISPLAY_NAME]**";
        // The text must contain the marker, otherwise indexOf yields -1 and substring throws.
        // Parts before and after are trimmed and, if empty, dropped by addText.
        String before = text.substring(0, text.indexOf(name)).trim();
        String after = text.substring(text.indexOf(name) + name.length()).trim();

        // Old runs are removed first; addText would otherwise append to the previous message.
        content.clear();
        content.addText(before, GetSocial.getInstance().getConfiguration().getTextStyle("content"));
        // The user name gets the entity style, so it stands out between the two content-styled
        // parts.
        content.addText(userName, GetSocial.getInstance().getConfiguration().getTextStyle("entity"));
        content.addText(after, GetSocial.getInstance().getConfiguration().getTextStyle("content"));
    }

    public void setIcon(Bitmap bitmap){
        icon.setImageBitmap(bitmap);
    }

    public void setTime(String text){
        time.clear();
        // Replaces any earlier time with one run in the timestamp style.
        time.addText(text, GetSocial.getInstance().getConfiguration().getTextStyle("timestamp"));
    }

    public void setAvatar(final UserForLists entity){
        // A reused row shows the default again until this user's image arrives.
        avatar.setBitmap(GetSocial.getInstance().getConfiguration().getBitmap("defaultAvatar"));
        // Each call replaces the listener, so a reused row opens the user it currently shows.
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetSocial.getInstance().onUserAvatarClickIntent(entity.getUser().getGuid());
            }
        });

        // The request asks for the avatar's current size in pixels.
        GetImage getImage = new GetImage(entity.getUser().getAvatar(), avatar.getWidth(), avatar.getHeight());
        OperationObserver observer = new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                // Only the most recent request for this view may set the image; answers for a user
                // set earlier on a reused row are ignored.
                if(avatar.getTag() == this) {
                    avatar.setRoundSquare(true);
                    avatar.setBitmap(((GetImage) operation).bitmap);
                }
            }
            @Override
            protected void onFailure(OperationBase operation) {}
        };
        getImage.setObserver(observer);
        // The tag is set before sending, so the check in onSuccess already sees this observer when
        // the answer comes.
        avatar.setTag(observer);
        OperationHandler.getInstance().sendOperation(getImage);

    }
}
