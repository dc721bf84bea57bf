/*
 * Fills the shared Configuration with the default window size, scale mode, colors, dimensions and
 * text styles; Configuration.clear calls it after resetting its maps. All setters run inside one
 * transaction, so listeners get a single change notification at the end instead of one per value.
 */
package im.getsocial.sdk.UI;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Utilities;

/**
 * Default configuration of the SDK.
 */
public class DefaultConfiguration {
    public static void load(Context context) {
        Configuration configuration = GetSocial.getInstance().getConfiguration();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Utilities.Scaler scaler = new Utilities.Scaler(context);
        // Example: with heightPixels 1920 and widthPixels 1080, if the scaler maps 20 to 40 and
        // 600 to 1200, then maxHeight is 1880. Width is then min(1040, 1880) = 1040, and min(1040,
        // 1200) = 1040.
        int maxHeight = dm.heightPixels - scaler.scale(20f);
        int width = Math.min(dm.widthPixels - scaler.scale(20f), maxHeight);
        // Caps the width at 600 scaled units so the window stays narrow on large screens.
        width = Math.min(width, scaler.scale(600f));

        // Each setter calls onConfigurationChanged, which skips listeners while the counter is
        // nonzero. Without the matching endTransaction below, later changes would never reach the
        // listeners.
        configuration.beginTransaction();

        // Main settings
        configuration.setPreferredWindowWidth(width);
        configuration.setPreferredWindowHeight(maxHeight);
        configuration.setScaleMode(GetSocial.SCALE_MODE_PIXEL_PERFECT);

        // Colors
        configuration.setColor("modal", 0xCC000000);
        configuration.setColor("window", 0xFFEAEDF1);
        configuration.setColor("header", 0xFF2A3B45);
        configuration.setColor("float", 0xFFCFD3D9);

        // Dimensions
        configuration.setDimension("header", 38);
        // Dimensions set with two arguments are not pre-scaled, so getDimension runs them through
        // the scaler. The same id, such as "header", lives separately in the color, dimension and
        // text style maps.
        configuration.setDimension("contentMarginTop", 38);
        configuration.setDimension("titleMarginTop", 0);
        configuration.setColor("inputField", 0xFFFFFFFF);
        configuration.setColor("inputFieldBorderColor", 0x00000000);
        configuration.setDimension("inputFieldBorderSize", 0);
        configuration.setDimension("inputFieldRadius", 3);
        configuration.setDimension("divider", 1);
        configuration.setColor("divider", 0xFFCFD3D9);
        configuration.setDimension("avatarRadius", 3);
        configuration.setColor("listItemOdd", 0xFFFFFFFF);
        configuration.setColor("listItemEven", 0xFFF6F6F6);
        configuration.setColor("listItemRead", 0xFFFFFFFF);
        configuration.setColor("listItemUnread", 0xFFD7E2F2);
        configuration.setColor("hint", 0xFFCFD3D9);
        configuration.setColor("segmentNormal", 0xFF488EE7);
        configuration.setColor("segmentSelected", 0xFF4180CF);
        configuration.setDimension("segmentedControlBorderRadius", 3);

        // Text Styles
        configuration.setTextStyle("header", Typeface.DEFAULT, 26, 0xFFFFFFFF);
        // The four-argument form stores a zero stroke color, size and offsets.
        configuration.setTextStyle("content", Typeface.DEFAULT, 16, 0xFF797E85);
        configuration.setTextStyle("entity", Typeface.DEFAULT_BOLD, 18, 0xFF323945);
        configuration.setTextStyle("timestamp", Typeface.DEFAULT, 14, 0xFF9EA6B2);
        configuration.setTextStyle("segmentNormal", Typeface.DEFAULT_BOLD, 15, 0xFFFFFFFF);
        configuration.setTextStyle("segmentSelected", Typeface.DEFAULT_BOLD, 15, 0xFFFFFFFF);
        configuration.setTextStyle("badge", Typeface.DEFAULT_BOLD, 10, 0xFFFFFFFF);
        configuration.setTextStyle("link", Typeface.DEFAULT, 16, 0xFF488EE7);
        configuration.setTextStyle("callToAction", Typeface.DEFAULT_BOLD, 19, 0xFFFFFFFF);
        configuration.setTextStyle("myChatNormal", Typeface.DEFAULT, 16, 0xFFFFFFFF);
        configuration.setTextStyle("theirChatNormal", Typeface.DEFAULT, 16, 0xFF797E85);
        configuration.setTextStyle("placeholderTitle", Typeface.DEFAULT_BOLD, 18, 0xFF9EA6B2);
        configuration.setTextStyle("placeholderContent", Typeface.DEFAULT, 16, 0xFF9EA6B2);
        configuration.setTextStyle("overscroll", Typeface.DEFAULT, 12, 0xFF9EA6B2);
        configuration.setTextStyle("inputField", Typeface.DEFAULT, 16, 0xFF797E85);

        // End configuration transaction
        configuration.endTransaction();
    }
}
