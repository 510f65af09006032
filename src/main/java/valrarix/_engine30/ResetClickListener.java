package valrarix._engine30;

import android.view.View;

/**
 * Brings back the editor's image as it was set: no turn, no move, no zoom.
 */
public class ResetClickListener implements View.OnClickListener {

    protected final ImageEditorDialog dialog;

    public ResetClickListener(ImageEditorDialog _dialog) {
        dialog = _dialog;
    }

    @Override
    public void onClick(View v) {
        // Cleared before setImage so the image comes back unturned.
        dialog.rotation = 0;
        dialog.setImage(dialog.image);
    }

}
