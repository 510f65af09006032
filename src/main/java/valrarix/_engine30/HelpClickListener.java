package valrarix._engine30;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

/**
 * Shows the editor's help text (string dialog_image_editor_help_text, looked up by name in the host package).
 */
public class HelpClickListener implements View.OnClickListener {

    protected final Context context;
    protected final Resources resources;
    protected final String pkg;

    public HelpClickListener(ImageEditorDialog _dialog, Context _context, Resources _resources, String _pkg) {
        // The help needs only the host's context and resources, not the editor itself.
        context = _context;
        resources = _resources;
        pkg = _pkg;
    }

    @Override
    public void onClick(View v) {
        // getIdentifier returns 0 when the string does not exist, and getString then throws
        // Resources.NotFoundException.
        new AlertDialog.Builder(context)
                .setMessage(resources.getString(resources.getIdentifier("dialog_image_editor_help_text", "string", pkg)))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

}
