package valrarix._engine30;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Preference screen of an engine app; it points EngineContext at the app, so the screen's dialogs
 * can read their strings through ResourceHelper.
 */
public class BasePreferenceActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate, so whatever the screen builds there already finds the
		// context. The application context outlives this activity.
		EngineContext.set(getApplicationContext());
		super.onCreate(savedInstanceState);
	}
}
