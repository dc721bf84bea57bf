/*
 * Shows a bitmap center-cropped to a square the size of the view's shorter side, drawn as an oval,
 * a rounded square or a plain square. The cropped copy and the paint's shader are rebuilt when the
 * bitmap or the size changes. onSizeChanged also builds the square and the inset border rectangle
 * that onDraw uses, and onDraw draws nothing while the bitmap is null.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.Utilities;

public class AvatarView extends View {

    private Paint paint;
    private Paint border;
    private RectF rectF;
    private RectF borderRectF;
    private Bitmap preparedBitmap;
    private Bitmap bitmap;
    private int size;

    private Configuration configuration = GetSocial.getInstance().getConfiguration();

    private boolean isRound;
    private boolean hasBorder;
    private boolean isRoundSquare;
    private Utilities.Scaler scaler = new Utilities.Scaler(getContext());
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        prepareBitmap();
        invalidate();
    }

    public void setRound(boolean round) {
        isRound = round;
        invalidate();
    }

    public void setRoundSquare(boolean roundSquare) {
        isRoundSquare = roundSquare;
        invalidate();
    }

    public AvatarView(Context context) {
        super(context);
        paint = new Paint();
        paint.setAntiAlias(true);

        border = new Paint();
        border.setStyle(Paint.Style.STROKE);
        border.setAntiAlias(true);
        border.setColor(configuration.getColor("avatarBorderColor"));
        border.setStrokeWidth(configuration.getDimension("avatarBorderSize", scaler));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        size = Math.min(w, h);
        rectF = new RectF(0, 0, size, size);
        prepareBitmap();
        prepareBorderRectF();
    }

    private void prepareBitmap() {
        // Skipped until the view has a size; onSizeChanged calls this again once size is known.
        if (bitmap == null || size == 0) return;

        // Scales so the shorter side equals size, then crops the centered square: a 200x100 bitmap
        // at size 50 scales by 0.5 to 100x50 and is cropped from x 25, y 0.
        float scale = size / (float)Math.min(bitmap.getWidth(), bitmap.getHeight());

        int newWidth = Math.round(bitmap.getWidth() * scale);
        int newHeight = Math.round(bitmap.getHeight() * scale);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

        int x = (newWidth - size) / 2;
        int y = (newHeight - size) / 2;
        preparedBitmap = Bitmap.createBitmap(scaledBitmap, x, y, size, size);
        // The shader lets drawOval and drawRoundRect fill their shape with the cropped image,
        // which sits at the view's origin just like rectF.
        paint.setShader(new BitmapShader(preparedBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    private void prepareBorderRectF() {
        if (rectF == null) return;

        // Insets by half the stroke width because a stroke is centered on its path, so a 2 px
        // border is inset 1 px and stays inside the square.
        borderRectF = new RectF(rectF);
        borderRectF.left += border.getStrokeWidth() / 2;
        borderRectF.top += border.getStrokeWidth() / 2;
        borderRectF.right -= border.getStrokeWidth() / 2;
        borderRectF.bottom -= border.getStrokeWidth() / 2;
    }

    protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;

        if (isRound) {//If both set system will first draw Oval and then RoundRect
            canvas.drawOval(rectF, paint);
            if (hasBorder)
                canvas.drawOval(borderRectF, border);
        }

        // Draws over the oval when isRound is also set; the plain square is drawn only when
        // neither flag is set.
        if (isRoundSquare) {
            canvas.drawRoundRect(rectF, configuration.getDimension("avatarRadius", scaler), configuration.getDimension("avatarRadius", scaler), paint);
            canvas.drawRoundRect(borderRectF, configuration.getDimension("avatarRadius", scaler), configuration.getDimension("avatarRadius", scaler), border);
        } else if (!isRound) {
            canvas.drawBitmap(preparedBitmap, 0, 0, null);
            if (hasBorder)
                canvas.drawRect(borderRectF, border);
        }

    }
}
