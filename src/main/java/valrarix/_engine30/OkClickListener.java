package valrarix._engine30;

import android.view.View;

/**
 * Makes the part of the image inside the frame the editor's image, keeps the one before as the
 * previous image, and closes the editor.
 */
public class OkClickListener implements View.OnClickListener {

    protected final ImageEditorDialog dialog;

    public OkClickListener(ImageEditorDialog _dialog) {
        dialog = _dialog;
    }

    @Override
    public void onClick(View v) {
        // Taken before setImage replaces dialog.image, or previousImage would end up as the
        // cropped image.
        dialog.previousImage = dialog.image;
        dialog.rotation = 0;
        dialog.setImage(dialog.cropView.getCroppedImage());
        dialog.dismiss();
    }

}
