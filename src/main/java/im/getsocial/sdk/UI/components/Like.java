/*
 * Image view that switches between the configured liked and not-liked bitmaps each time setLiked
 * is called. It shows no image until then.
 */
package im.getsocial.sdk.UI.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;

import im.getsocial.sdk.GetSocial;

@SuppressLint("ViewConstructor")
public class Like extends ImageView {
    public Like(Context context) {
        super(context);
    }

    public void setLiked(boolean b) {
        if (b) {
            setImageBitmap(GetSocial.getInstance().getConfiguration().getBitmap("likeSelected"));
        } else {
            setImageBitmap(GetSocial.getInstance().getConfiguration().getBitmap("likeNormal"));
        }
    }
}
