/*
 * Configures the shared how-to screen for the free edition by setting the package, the free flag
 * and the name before the base onCreate runs.
 */
package valrarix.gallerywp_free;

import android.os.Bundle;

import valrarix._engine30.HowToBaseActivity;

public class HowToActivity extends HowToBaseActivity
{
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		appPackage = "valrarix.gallerywp";
		isFree = true;
		if( isFree ) appNameId = R.string.app_name_free;
		else appNameId = R.string.app_name_paid;
		super.onCreate( savedInstanceState );
	}
}
