/*
 * Draws a bitmap as a 3x3 grid of pieces: the four corners keep the border size scaled by display
 * density, the edge strips stretch along one axis, and the centre stretches both ways. The border
 * and paddings are fixed once from the bitmap's size at construction. draw rebuilds the grid from
 * the current bounds on every call. setAlpha and setColorFilter change the one shared Paint that
 * all nine pieces are drawn with, then ask for a redraw.
 */
package im.getsocial.sdk.UI.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import im.getsocial.sdk.GetSocial;

/**
 * Draws a configured bitmap stretched to its bounds, like a nine-patch. Rule: a border of a third
 * of the bitmap's smaller side stays unstretched on every edge (drawn at display density), only
 * the middle rows and columns stretch, and the same border is reported as the content paddings.
 */
public class NinePatchDrawable extends Drawable {

    /**
     * The content insets in unscaled asset pixels; callers scale them.
     */
    public Rect paddings;

    private Bitmap bitmap;
    /**
     * A third of the smaller bitmap side, rounded down by integer division, in source pixels; a
     * 30x45 bitmap gives 10 on every edge.
     */
    private int border;
    private float density;
    /**
     * FILTER_BITMAP_FLAG smooths the stretched pieces; the alpha and colour filter set on this
     * paint apply to all nine pieces alike.
     */
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused by draw for each piece, so no Rect is allocated per piece or per frame.
     */
    private Rect source = new Rect();
    private Rect destination = new Rect();

    private NinePatchDrawable(Resources resources, Bitmap bitmap) {
        this.bitmap = bitmap;
        this.density = resources.getDisplayMetrics().density;
        // A bitmap 3 pixels or smaller on a side gives a border of 0 or 1, so nearly everything
        // stretches.
        border = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 3;
        paddings = new Rect(border, border, border, border);
    }

    /**
     * Loads the image for the id the way Configuration.getBitmap does, by default from
     * /assets/getsocial/&lt;id&gt;.png.
     * @return The drawable, or null when the image cannot be loaded.
     */
    public static NinePatchDrawable createFromAsset(Resources resources, String id) {
        // Configuration.getBitmap can return null, so no drawable is built without an image.
        Bitmap bitmap = GetSocial.getInstance().getConfiguration().getBitmap(id);
        return bitmap == null ? null : new NinePatchDrawable(resources, bitmap);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The drawn border shrinks to half the bounds when they are too small to hold it.
        int drawn = Math.min((int)(border * density), Math.min(bounds.width(), bounds.height()) / 2);
        // Grid lines: column i spans sourceX[i] to sourceX[i+1], so the middle column is width
        // minus twice the border; rows work the same with sourceY.
        int[] sourceX = {0, border, bitmap.getWidth() - border, bitmap.getWidth()};
        int[] sourceY = {0, border, bitmap.getHeight() - border, bitmap.getHeight()};
        // The destination grid uses the same layout but with the drawn size, so corners keep their
        // size while the middle column takes whatever width is left.
        int[] destinationX = {bounds.left, bounds.left + drawn, bounds.right - drawn, bounds.right};
        int[] destinationY = {bounds.top, bounds.top + drawn, bounds.bottom - drawn, bounds.bottom};

        // The nine pieces share their edges, so together they tile the bounds exactly with no gaps
        // or overlaps.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                source.set(sourceX[column], sourceY[row], sourceX[column + 1], sourceY[row + 1]);
                destination.set(destinationX[column], destinationY[row], destinationX[column + 1], destinationY[row + 1]);
                canvas.drawBitmap(bitmap, source, destination, paint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, whatever the bitmap holds or the alpha is, so the
        // drawable is never treated as fully covering what lies under it.
        return PixelFormat.TRANSLUCENT;
    }
}
