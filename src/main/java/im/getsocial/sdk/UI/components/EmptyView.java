/*
 * Centred placeholder for an empty screen: an image above a title and a body text. Each part is
 * filled by its own setter using styles and bitmaps from the GetSocial configuration.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Utilities;

public class EmptyView extends LinearLayout {

    private Utilities.Scaler scaler = new Utilities.Scaler(getContext());

    private ImageView image;
    private MultiTextView title;
    private MultiTextView text;

    public EmptyView(Context context) {
        super(context);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Leaves 40 scaled units of space between the image and the title.
        lp.bottomMargin = scaler.scale(40);

        image = new ImageView(getContext());
        image.setLayoutParams(lp);
        addView(image);

        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        title = new MultiTextView(context);
        title.setLayoutParams(lp);
        title.setGravity(Gravity.CENTER);
        addView(title);

        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        text = new MultiTextView(context);
        text.setLayoutParams(lp);
        text.setGravity(Gravity.CENTER);
        addView(text);
    }

    public void setEmptyTitle(String value) {
        // clear runs before addText, so each call replaces the earlier title instead of adding to
        // it.
        title.clear();
        title.addText(value, GetSocial.getInstance().getConfiguration().getTextStyle("placeholderTitle"));
    }

    public void setEmptyText(String value) {
        // The body text follows the same clear-then-add order as the title.
        text.clear();
        text.addText(value, GetSocial.getInstance().getConfiguration().getTextStyle("placeholderContent"));
    }

    public void setEmptyImage(String key) {
        Bitmap bitmap = GetSocial.getInstance().getConfiguration().getBitmap(key);
        int h = bitmap.getHeight();
        int w = bitmap.getWidth();

        // This reuses the params object from the constructor, so the 40-unit bottom margin is
        // kept.
        LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams) image.getLayoutParams());
        lp.width = scaler.scale(90);
        // The height keeps the bitmap's aspect ratio. For example, a 200 by 100 bitmap with a
        // scale factor of 1 gives a width of 90 and a height of 90 * 100 / 200 = 45. Multiplying
        // before dividing leaves integer rounding to the last step only.
        lp.height = lp.width * h / w;

        image.setLayoutParams(lp);
        image.setImageBitmap(bitmap);
    }

}
