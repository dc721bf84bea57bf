/*
 * Draws a bitmap, looked up by asset name in the shared configuration, stretched to fill its
 * bounds minus an inner padding. The destination rectangle is recomputed whenever the bounds or
 * the padding change, and draw applies the stored alpha just before painting.
 */
package im.getsocial.sdk.UI.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import im.getsocial.sdk.GetSocial;

public class AssetDrawable extends Drawable {

    private Bitmap bitmap;
    private int alpha = 255;
    private Paint paint = new Paint();
    private Rect padding = new Rect();
    /**
     * Covers the whole bitmap and is set once in the constructor, so the full image is scaled into
     * destination and never cropped.
     */
    private Rect source = new Rect();
    private Rect destination = new Rect();

    public AssetDrawable(String asset) {
        bitmap = GetSocial.getInstance().getConfiguration().getBitmap(asset);
        source.right = bitmap.getWidth();
        source.bottom = bitmap.getHeight();
    }

    public void setColorFilter(ColorFilter cf) {
        // not supported
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding.left = left;
        padding.top = top;
        padding.right = right;
        padding.bottom = bottom;
        updateDestination();
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        updateDestination();
    }

    /**
     * Insets the current bounds by padding: bounds 0,0,100,50 with 10 on each side give
     * 10,10,90,40.
     */
    private void updateDestination() {
        Rect rect = getBounds();
        destination.left   = rect.left + padding.left;
        destination.top    = rect.top + padding.top;
        destination.right  = rect.right - padding.right;
        destination.bottom = rect.bottom - padding.bottom;
    }

    @Override
    public void draw(Canvas canvas) {
        // setAlpha only stores the value, and it reaches the paint here on each draw.
        paint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, source, destination, paint);
    }
}
