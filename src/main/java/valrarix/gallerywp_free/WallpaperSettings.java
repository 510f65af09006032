/*
 * The settings screen for the wallpaper, bound to the WallpaperPrefs file that the service reads.
 * The images category is rebuilt each time the image source changes. prefs records every
 * preference added, so rebuildPreferences can remove them before adding the set for the new
 * source. The result for request code 301 either runs a PicasaAuthTask behind a progress dialog or
 * resets the stored account. Dialogs and the auth task are kept in fields, so onDismiss can forget
 * them and onDestroy can close or cancel those still open. The screen also loads an ad and wires
 * two buttons that open store pages.
 */
package valrarix.gallerywp_free;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpTransport;

import valrarix._engine30.BasePreferenceActivity;
import valrarix._engine30.PreferenceSlider;
import valrarix._engine30.ResourceHelper;

import java.util.ArrayList;

public class WallpaperSettings extends BasePreferenceActivity
	implements DialogInterface.OnDismissListener, Preference.OnPreferenceChangeListener, View.OnClickListener {
	
	/**
	 * Set once in onCreate; onClick skips tracking while it is null.
	 */
	GoogleAnalyticsTracker analytics;
	
	PreferenceCategory imagesCategory;
	
	/**
	 * The preferences the add methods put into imagesCategory, kept so the next rebuild removes
	 * exactly these.
	 */
	final ArrayList<Preference> prefs = new ArrayList<Preference>();
	
	/**
	 * The HTTP transport is created once for each activity instance.
	 */
	final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
	
	Dialog progressDialog = null;
	Dialog messageDialog = null;
	Dialog accountPickerDialog = null;
	
	PicasaAuthTask authTask = null;
	
	/**
	 * The device source gets one entry, whose intent opens ImageListActivity.
	 */
	private void addImagesPreference() {
		Preference launchImages = new Preference(this);
		launchImages.setKey("pref_images");
		launchImages.setTitle(R.string.pref_images);
		launchImages.setSummary(R.string.pref_images_desc);
		launchImages.setIntent(new Intent(this, ImageListActivity.class));
		imagesCategory.addPreference(launchImages);
		prefs.add(launchImages);
	}
	
	private void addSearchPreference(String source) {
		EditTextPreference search = new EditTextPreference(this);
		// The key and defaults match what WallpaperService reads, for example pref_searchreddit
		// defaulting to botanicalporn.
		search.setKey("pref_search" + source);
		if (source.contentEquals("reddit")) {
			search.setTitle(R.string.pref_subreddit_title);
			search.setSummary(R.string.pref_subreddit_summary);
			search.setDefaultValue("botanicalporn");
		} else {
			search.setTitle(R.string.pref_search_title);
			search.setSummary(R.string.pref_search_summary);
			search.setDefaultValue("flowers");
		}
		imagesCategory.addPreference(search);
		prefs.add(search);
	}
	
	private void addPicasaAccountPreference() {
		CheckBoxPreference picasaAccount = new CheckBoxPreference(this);
		picasaAccount.setKey("pref_useuserpicasaaccount");
		picasaAccount.setTitle(R.string.pref_userpicasaaccount);
		picasaAccount.setSummary(R.string.pref_userpicasaaccount_desc);
		picasaAccount.setDefaultValue(false);
		PicasaAccountChangeListener listener = new PicasaAccountChangeListener(this);
		picasaAccount.setOnPreferenceChangeListener(listener);
		imagesCategory.addPreference(picasaAccount);
		prefs.add(picasaAccount);
	}
	
	private void addUpdateFrequencySlider() {
		PreferenceSlider updateFrequency = new PreferenceSlider(this);
		updateFrequency.setKey("pref_updatefrequency");
		updateFrequency.setTitle(R.string.pref_updatefrequency_title);
		updateFrequency.setSummary(R.string.pref_updatefrequency_summary);
		// The range is 10 to 240 with a default of 20. The slider is added disabled and shows the
		// disabled summary.
		updateFrequency.setDefaultValue(String.valueOf(20));
		updateFrequency.setMin(10);
		updateFrequency.setMax(240);
		updateFrequency.setMinLabel(String.valueOf(10));
		updateFrequency.setMaxLabel(String.valueOf(240));
		updateFrequency.setEnabled(false);
		updateFrequency.setSummary(R.string.pref_updatefrequency_summary_disabled);
		imagesCategory.addPreference(updateFrequency);
		prefs.add(updateFrequency);
	}
	
	private void addStorageLimitSlider() {
		PreferenceSlider storageLimit = new PreferenceSlider(this);
		storageLimit.setKey("pref_storagelimit");
		storageLimit.setTitle(R.string.pref_storagelimit_title);
		storageLimit.setSummary(R.string.pref_storagelimit_summary);
		storageLimit.setDefaultValue(String.valueOf(40));
		storageLimit.setMin(20);
		storageLimit.setMax(100);
		storageLimit.setMinLabel(String.valueOf(20));
		storageLimit.setMaxLabel(String.valueOf(100));
		storageLimit.setEnabled(false);
		String briefSetting = ResourceHelper.getString(R.string.pref_storagelimit_summary_disabled);
		// The %i in the summary text becomes the minimum, 20.
		briefSetting = briefSetting.replace("%i", String.valueOf(20));
		storageLimit.setSummary(briefSetting);
		imagesCategory.addPreference(storageLimit);
		prefs.add(storageLimit);
	}
	
	private void addImageOptionsPreference(String source) {
		CheckBoxPreference imageOptions = new CheckBoxPreference(this);
        imageOptions.setKey("pref_enableimageoptions");
        imageOptions.setTitle(R.string.pref_enableimageoptions_title);
        
        if (source.contentEquals("flickr")) {
        	imageOptions.setSummary(R.string.pref_enableimageoptions_summary_flickr);
        } else if (source.contentEquals("reddit")) {
        	imageOptions.setSummary(R.string.pref_enableimageoptions_summary_reddit);
        } else if (source.contentEquals("picasa")) {
        	imageOptions.setSummary(R.string.pref_enableimageoptions_summary_picasa);
        } else {
        	imageOptions.setSummary(R.string.pref_enableimageoptions_summary_generic);
        }
        
        imageOptions.setDefaultValue(false);
        imageOptions.setEnabled(false);
        imageOptions.setSummary(R.string.pref_enableimageoptions_summary_disabled);
        imagesCategory.addPreference(imageOptions);
        prefs.add(imageOptions);
	}
	
	/**
	 * imagesCategory must already be set. Switching to picasa removes the old entries and adds, in
	 * order, the account checkbox, search, update frequency, storage limit and image options. The
	 * device source adds only the images entry, and an unknown source adds nothing.
	 */
	private void rebuildPreferences(String source) {
		int size = prefs.size();
		for (int i = 0; i < size; i++) {
			imagesCategory.removePreference(prefs.get(i));
		}
		
		prefs.clear();
		
		if (source.contentEquals("device")) {
			addImagesPreference();
		} else if (source.contentEquals("reddit") || source.contentEquals("flickr") || source.contentEquals("picasa")) {
			if (source.contentEquals("picasa")) {
				addPicasaAccountPreference();
			}
			addSearchPreference(source);
			addUpdateFrequencySlider();
			addStorageLimitSlider();
			addImageOptionsPreference(source);
		} else {
			//	Unhandled state!
			Log.w("Gallery", "Unrecognized image source.");
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dialog != null) {
			// Clearing the matching field stops onDestroy from dismissing a dialog that is already
			// gone.
			if (messageDialog != null && dialog.equals(messageDialog)) {
				messageDialog = null;
			} else if (accountPickerDialog != null && dialog.equals(accountPickerDialog)) {
				accountPickerDialog = null;
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 301:
			if (resultCode == Activity.RESULT_OK) {
				// Reuses a progress dialog that is already showing instead of stacking a second
				// one.
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(this, "", getString(R.string.pref_userpicasaaccount_authenticating), true);
				}
				if (authTask != null) {
					// A previous auth still running is cancelled, without interrupting it, before
					// the new one starts.
					authTask.cancel(false);
				}
				authTask = new PicasaAuthTask(this);
				authTask.execute();
			} else {
				//	Reset our selection.
				CheckBoxPreference usePreference = (CheckBoxPreference) imagesCategory.findPreference("pref_useuserpicasaaccount");
				if (usePreference != null) {
					usePreference.setChecked(false);
				}
				
				//	Reset persistent storage.
				SharedPreferences preferences = getSharedPreferences("WallpaperPrefs", PrefsModes.prefsMode);
				SharedPreferences.Editor edit = preferences.edit();
				edit.putString("pref_userpicasaaccount", "");
				edit.commit();
				
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.preferences_layout);
		
		Button upsellView = (Button) findViewById(R.id.freeversion_upsellbutton);
		upsellView.setOnClickListener(this);
		
		Button otherProductsView = (Button) findViewById(R.id.freeversion_otherproductsbutton);
		otherProductsView.setOnClickListener(this);
		
		AdView adView = (AdView) this.findViewById(R.id.adView);
		    AdRequest adRequest = new AdRequest.Builder()
		        .build();
		adView.loadAd(adRequest);
		
		// Must come before addPreferencesFromResource, so the XML preferences use WallpaperPrefs,
		// the file the service listens to.
		getPreferenceManager().setSharedPreferencesName("WallpaperPrefs");
		
		addPreferencesFromResource(R.xml.settings);
		
		// Has to be found before rebuildPreferences adds to it.
		imagesCategory = (PreferenceCategory) findPreference("category_images");
		
		SharedPreferences preferences = getSharedPreferences("WallpaperPrefs", PrefsModes.prefsMode);
		String imageSource = preferences.getString("pref_imagesource", "device");
		
		// Builds the category from the stored source; later changes rebuild it through
		// onPreferenceChange.
		rebuildPreferences(imageSource);
		
		Preference prefImageSource = findPreference("pref_imagesource");
		prefImageSource.setOnPreferenceChangeListener(this);
		
		// On first launch the help preference opens as if tapped, and the flag is then saved as
		// false so it does not open again.
		if (preferences.getBoolean("pref_first_time", true)) {
	        PreferenceHelpDialog helpDialog = (PreferenceHelpDialog) findPreference("help_launch");
	        helpDialog.onClick();
	        
	        SharedPreferences.Editor edit = preferences.edit();
	        edit.putBoolean("pref_first_time", false);
	        edit.commit();
	    }
		
		// Starts one analytics session per activity instance, with a 60-second dispatch period,
		// and records that the settings page was opened.
		if (analytics == null) {
			analytics = GoogleAnalyticsTracker.getInstance();
			analytics.startNewSession("UA-00000000-0", 60, getBaseContext());
			analytics.trackPageView("/Gallery/Settings/OpenSettings");
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (messageDialog != null) {
			messageDialog.dismiss();
		}
		if (accountPickerDialog != null) {
			accountPickerDialog.dismiss();
		}
		// Unlike the cancel in onActivityResult, this one may interrupt the running task.
		if (authTask != null) {
			authTask.cancel(true);
		}
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The listener runs before the new value is stored, so the rebuild uses newValue rather
		// than reading the preferences.
		if (preference.getKey().contentEquals("pref_imagesource")) {
			String source = (String) newValue;
			rebuildPreferences(source);
		}
		
		// Returning true lets the new value be saved.
		return true;
	}
	
	@Override
	public void onClick(View v) {
		// Each button logs a page view when analytics exists, then opens a store page with
		// ACTION_VIEW.
		switch (v.getId()) {
		case R.id.freeversion_upsellbutton:
			if (analytics != null) {
				analytics.trackPageView("/Gallery/Settings/Upsell");
			}
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=valrarix.gallerywp")));
			break;
		case R.id.freeversion_otherproductsbutton:
			if (analytics != null) {
				analytics.trackPageView("/Gallery/Settings/OtherProducts");
			}
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/developer?pub=Example Publisher")));
			break;
		default:
			break;
		}
	}
}
