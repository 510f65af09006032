package valrarix._engine30;

import android.view.View;

/**
 * Closes the editor and leaves its image unchanged.
 */
public class CancelClickListener implements View.OnClickListener {

    protected final ImageEditorDialog dialog;

    public CancelClickListener(ImageEditorDialog _dialog) {
        dialog = _dialog;
    }

    @Override
    public void onClick(View v) {
        // cancel() closes the dialog without applying the crop.
        dialog.cancel();
    }

}
