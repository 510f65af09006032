package valrarix._engine30;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows the image turned, scaled and moved under the frame. The area inside the padding is the
 * frame's opening; the image around it stays visible, dimmed, so the user sees where it lies.
 * Scale 1 makes the image just cover the frame; the offset is the frame's centre from the
 * image's centre, in image pixels.
 */
public class CropImageView extends View {

    protected Bitmap bitmap;
    protected int rotation = 0;
    /**
     * Example: a 4000x3000 image in a square frame shows 3000 image pixels across at scale 1, and
     * 1500 at scale 2.
     */
    protected float scale = 1.0f;
    protected float offsetX = 0;
    protected float offsetY = 0;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dim = new Paint();

    public CropImageView(Context context) {
        super(context);
        // Semi-transparent black that dims the image outside the frame.
        dim.setColor(0x99000000);
    }

    /**
     * A new image starts unturned, unscaled and centred.
     */
    public void setImageBitmap(Bitmap _bitmap) {
        bitmap = _bitmap;
        rotation = 0;
        scale = 1.0f;
        offsetX = offsetY = 0;
        invalidate();
    }

    /** Turns the image to the given multiple of 90 degrees; the part under the frame turns with it. */
    public void setImageRotation(int degrees) {
        // Each quarter turn rotates the offset the same way postRotate turns the image. For
        // example, from 0 to 90 degrees, offset (10, 0) becomes (0, 10). Adding 4 before % 4 keeps
        // turning back from 270 to 0 at one turn.
        for (int turns = ((degrees - rotation) / 90 + 4) % 4; turns > 0; turns--) {
            float x = offsetX;
            offsetX = -offsetY;
            offsetY = x;
        }
        rotation = degrees;
        invalidate();
    }

    /** Moves the image by a distance in view pixels. */
    public void move(float dx, float dy) {
        float k = viewScale();
        // Returns without a bitmap or before layout, when there is no scale to convert by.
        if (k <= 0) return;
        // Dragging the image right moves the frame left over it, so the offset goes the other way.
        offsetX -= dx / k;
        offsetY -= dy / k;
        limit();
        invalidate();
    }

    /** Scales the image by a factor, not below minScale, keeping the point at (fx, fy) from the frame's centre in place. */
    public void zoom(float factor, float fx, float fy, float minScale) {
        float k = viewScale();
        if (k <= 0) return;
        float newScale = Math.max(minScale, scale * factor);
        // View pixels per image pixel after the zoom.
        float k2 = k * newScale / scale;
        // Keeps the image point under (fx, fy) still. For example, k=2, scale 1 to 2 and fx=100
        // add 50 - 25 = 25 image pixels.
        offsetX += fx / k - fx / k2;
        offsetY += fy / k - fy / k2;
        scale = newScale;
        limit();
        invalidate();
    }

    /** The part of the image inside the frame, as a new bitmap at the image's own resolution. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) return null;
        float cropWidth = cropWidth();
        // Size is the framed part in image pixels, at least 1x1. The matrix then scales by out
        // width / cropWidth, which is about 1.
        Bitmap out = Bitmap.createBitmap(Math.max(1, Math.round(cropWidth)), Math.max(1, Math.round(cropWidth / aspectRatio())), Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(bitmap, matrix(out.getWidth(), out.getHeight(), 0, 0), paint);
        return out;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The largest size whose inside (within the padding) has the frame's ratio.
        int padX = getPaddingLeft() + getPaddingRight(), padY = getPaddingTop() + getPaddingBottom();
        // Example: an inside of 1000x800 with ratio 1.5 becomes 1000x667.
        float w = Math.max(0, MeasureSpec.getSize(widthSpec) - padX), h = Math.max(0, MeasureSpec.getSize(heightSpec) - padY);
        float ratio = aspectRatio();
        if (w > h * ratio) w = h * ratio;
        else h = w / ratio;
        setMeasuredDimension(Math.round(w) + padX, Math.round(h) + padY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        int left = getPaddingLeft(), top = getPaddingTop(), right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
        // The image is drawn into the opening first; the four strips that follow dim everything
        // around it.
        canvas.drawBitmap(bitmap, matrix(right - left, bottom - top, left, top), paint);
        canvas.drawRect(0, 0, getWidth(), top, dim);
        canvas.drawRect(0, bottom, getWidth(), getHeight(), dim);
        canvas.drawRect(0, top, left, bottom, dim);
        canvas.drawRect(right, top, getWidth(), bottom, dim);
    }

    private float aspectRatio() {
        // The ratio comes from a FrameView sibling; it is 1 when there is none or the view is not
        // attached.
        ViewGroup parent = (ViewGroup) getParent();
        for (int i = 0; parent != null && i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof FrameView) return ((FrameView) parent.getChildAt(i)).aspectRatio;
        }
        return 1.0f;
    }

    private float turnedWidth() {
        return rotation % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
    }

    private float turnedHeight() {
        return rotation % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth();
    }

    /** Width of the framed part in image pixels. */
    private float cropWidth() {
        // The frame's width in image pixels, taken on the image as turned.
        return Math.min(turnedWidth(), turnedHeight() * aspectRatio()) / scale;
    }

    /** View pixels per image pixel. */
    private float viewScale() {
        if (bitmap == null) return 0;
        // 0 without a bitmap. Before layout it can be 0 or negative, which move and zoom treat as
        // nothing to do.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / cropWidth();
    }

    /** Keeps the frame on the image where it fits inside it, else the image inside the frame. */
    private void limit() {
        float cropWidth = cropWidth(), cropHeight = cropWidth / aspectRatio();
        // abs: when scale is below 1 the frame is larger than the image, and the same bound keeps
        // the image inside the frame.
        float limitX = Math.abs(turnedWidth() - cropWidth) / 2, limitY = Math.abs(turnedHeight() - cropHeight) / 2;
        offsetX = Math.max(-limitX, Math.min(limitX, offsetX));
        offsetY = Math.max(-limitY, Math.min(limitY, offsetY));
    }

    /** Maps the image so the framed part fills (left, top, width, height). */
    private Matrix matrix(float width, float height, float left, float top) {
        // Limited again here, because the frame ratio or the size may have changed since the last
        // move.
        limit();
        float cropWidth = cropWidth();
        Matrix m = new Matrix();
        // Centre the image on the origin, turn it, put the frame's centre at the origin, scale to
        // view pixels, then centre it in the target area. One factor serves both axes because
        // height = width / ratio.
        m.setTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        m.postRotate(rotation);
        m.postTranslate(-offsetX, -offsetY);
        m.postScale(width / cropWidth, width / cropWidth);
        m.postTranslate(left + width / 2, top + height / 2);
        return m;
    }

}
