package valrarix._engine30;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Transparent layer over the crop view that turns touches into image moves: a drag moves the
 * image, a pinch scales it about the fingers (not below the frame's minimum scale).
 */
public class TouchController extends View {

    protected final ImageEditorDialog dialog;
    protected FrameView frame;
    protected int marginLeft, marginTop, marginRight, marginBottom;
    private float lastX, lastY, lastSpan;

    public TouchController(ImageEditorDialog _dialog, Context context) {
        super(context);
        dialog = _dialog;
    }

    /** The frame whose minimum scale limits the pinch. */
    public void setFrameView(FrameView _frame) {
        frame = _frame;
    }

    /** Where the frame lies inside this view: its centre is the point a pinch scales about. */
    public void setCropMargins(int left, int top, int right, int bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A finger going up no longer counts for the centre and spread of the fingers.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        int count = event.getPointerCount() - (skip < 0 ? 0 : 1);
        float x = 0, y = 0, span = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip) continue;
            x += event.getX(i) / count;
            y += event.getY(i) / count;
        }
        // Span is the mean distance of the fingers from their centre: two fingers 200 px apart
        // give 100. With one finger it stays 0.
        for (int i = 0; count > 1 && i < event.getPointerCount(); i++) {
            if (i != skip) span += (float) Math.hypot(event.getX(i) - x, event.getY(i) - y) / count;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // lastX and lastY are updated on every action, DOWN included, so a new drag starts
            // from the finger and not from where the last one ended.
            dialog.cropView.move(x - lastX, y - lastY);
            // Zooms only when this event and the one before both had two or more fingers, so a
            // second finger landing does not zoom from 0; a span going from 100 to 150 zooms by
            // 1.5.
            if (span > 0 && lastSpan > 0) {
                float centreX = marginLeft + (getWidth() - marginLeft - marginRight) / 2f;
                float centreY = marginTop + (getHeight() - marginTop - marginBottom) / 2f;
                // The offsets are from the frame's centre. setFrameView must have been called
                // before any pinch.
                dialog.cropView.zoom(span / lastSpan, x - centreX, y - centreY, frame.minScale);
            }
        }
        lastX = x;
        lastY = y;
        lastSpan = span;
        // Returning true claims the gesture, so the later move events arrive.
        return true;
    }

}
