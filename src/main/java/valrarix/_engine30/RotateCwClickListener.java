package valrarix._engine30;

import android.view.View;

/**
 * Turns the editor's image a quarter turn clockwise. A frame that follows the image's own ratio
 * turns with it.
 */
public class RotateCwClickListener implements View.OnClickListener {

    protected final ImageEditorDialog dialog;
    protected final int degrees;

    public RotateCwClickListener(ImageEditorDialog _dialog) {
        this(_dialog, 90);
    }

    protected RotateCwClickListener(ImageEditorDialog _dialog, int _degrees) {
        dialog = _dialog;
        degrees = _degrees;
    }

    @Override
    public void onClick(View v) {
        // Stays at 0, 90, 180 or 270: 270 + 90 wraps to 0.
        dialog.rotation = (dialog.rotation + degrees) % 360;
        dialog.cropView.setImageRotation(dialog.rotation);
        // At 0 or below, the frame follows the image; a quarter turn swaps width and height, so
        // 1.5 becomes 0.667.
        if (dialog.aspectRatio <= 0) {
            dialog.currentAspectRatio = 1.0f / dialog.currentAspectRatio;
            dialog.frameView.setAspectRatio(dialog.currentAspectRatio);
        }
    }

}
