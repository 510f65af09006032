package valrarix._engine30;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * The crop frame drawn over the image (its background is the frame drawable). It holds the frame's
 * width/height ratio, which the crop view sizes itself to, and the smallest scale the image may take
 * (1 = the image just covers the frame).
 */
public class FrameView extends View {

    protected float aspectRatio = 1.0f;
    protected float minScale = 1.0f;

    public FrameView(Context context) {
        super(context);
    }

    public void setAspectRatio(float _aspectRatio) {
        // Read by CropImageView when it measures and when it maps the image.
        aspectRatio = _aspectRatio;
        // The frame takes its bounds from the crop view, so the siblings are measured again.
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            // Every child, this frame included, is measured again.
            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) ((ViewGroup) parent).getChildAt(i).requestLayout();
        }
    }

    public void setMinScale(float _minScale) {
        // Callers pass it as zoom's floor; below 1 the image may be smaller than the frame.
        minScale = _minScale;
    }

}
