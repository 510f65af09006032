package valrarix.gallerywp_free;

import android.content.Context;
import android.os.Build;

public class PrefsModes
{
	// Use MODE_MULTI_PROCESS on API level 11 and above
	public final static int prefsMode =
		(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
			Context.MODE_MULTI_PROCESS :
			Context.MODE_PRIVATE);
}
