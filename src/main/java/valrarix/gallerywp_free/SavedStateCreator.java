package valrarix.gallerywp_free;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds PreferenceHelpDialog.SavedState instances from a Parcel for the Parcelable machinery.
 */
class SavedStateCreator implements Parcelable.Creator
{
	public PreferenceHelpDialog.SavedState createFromParcel(Parcel parcel)
	{
		return new PreferenceHelpDialog.SavedState(parcel);
	}

	/**
	 * Returns an array of i null slots, as the Creator contract expects.
	 */
	public PreferenceHelpDialog.SavedState[] newArray(int i)
	{
		return new PreferenceHelpDialog.SavedState[i];
	}
}
