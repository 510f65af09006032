package valrarix.gallerywp_free;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds PreferenceHelpDialog.SavedState instances from a Parcel for the Parcelable machinery.
 */
class SavedStateCreator implements Parcelable.Creator<PreferenceHelpDialog.SavedState>
{
	public PreferenceHelpDialog.SavedState createFromParcel(Parcel parcel)
	{
		return new PreferenceHelpDialog.SavedState(parcel);
	}

	/**
	 * Returns an array of size null slots, as the Creator contract expects.
	 */
	public PreferenceHelpDialog.SavedState[] newArray(int size)
	{
		return new PreferenceHelpDialog.SavedState[size];
	}
}
