/*
 * A preference row that opens a help dialog when clicked and keeps that dialog open across
 * recreation. On save, a showing dialog's state is packed into SavedState with a showing flag; on
 * restore, that flag reopens the dialog with its earlier state. Dismissing the dialog clears the
 * reference, so the next click opens a new one.
 */
package valrarix.gallerywp_free;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;

public class PreferenceHelpDialog extends Preference implements DialogInterface.OnDismissListener {

    private Dialog helpDialog;

    public PreferenceHelpDialog(Context context) {
        this(context, null);
    }

    public PreferenceHelpDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void showDialog(Bundle state) {
        Context context = getContext();

        helpDialog = new HelpDialog(context);

        if (state != null) helpDialog.onRestoreInstanceState(state);

        helpDialog.setOnDismissListener(this);
        helpDialog.show();
    }

    @Override
    protected void onClick() {
        // This check stops a second click from stacking another dialog over one that is already
        // showing.
        if (helpDialog == null || helpDialog.isShowing() == false) showDialog(null);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        helpDialog = null;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only this exact class carries dialog state; any other state is passed to super
        // unchanged.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        if (myState.showing) showDialog(myState.dialogState);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();

        // When no dialog is visible, nothing extra is saved and the plain super state is returned.
        if (helpDialog == null || helpDialog.isShowing() == false) return superState;

        final SavedState myState = new SavedState(superState);
        myState.showing = true;
        myState.dialogState = helpDialog.onSaveInstanceState();
        return myState;
    }

    static class SavedState extends BaseSavedState {
        Bundle dialogState;
        boolean showing;

        public SavedState(Parcel source) {
            super(source);
            // The reads must follow the order of writeToParcel: first the int flag, then the
            // bundle.
            showing = (source.readInt() == 1);
            dialogState = source.readBundle();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(showing ? 1 : 0);
            dest.writeBundle(dialogState);
        }

        /**
         * Parcelable requires a public static CREATOR field to rebuild instances from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator();
    }
}
