/*
 * Authenticates a Google account for Picasa in the background and applies the outcome to the
 * settings screen. authenticate() takes the account from the temporary preference, the only device
 * account, or a picker dialog. It then proves access by fetching the user's default feed and
 * returns a state code, which onAuthResult handles on the UI thread. On success the temporary
 * account is copied to the saved preference and the checkbox is checked. Failures clear the saved
 * account and show a message, and a first 403 clears the token and starts one retry task.
 */
package valrarix.gallerywp_free;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.CheckBoxPreference;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpResponseException;
import com.google.api.services.picasa.PicasaClient;
import com.google.api.services.picasa.PicasaUrl;
import com.google.api.services.picasa.model.UserFeed;

import valrarix._engine30.Utility;

import java.util.Collections;

class PicasaAuthTask extends AsyncTask<Void, Void, Integer>
{
	final WallpaperSettings settings;
	// Set on the task that retries after a 403, which is not retried again.
	boolean retried = false;
	
	PicasaAuthTask(WallpaperSettings settings)
	{
		super();
		this.settings = settings;
	}
	
	/**
	 * Runs on the background thread and returns one state code. 0 means done or failed, 1 means no
	 * account, 2 means authenticated, and 3 means retry after a 403. 4 means the flow goes on in a
	 * dialog or a permission screen. Cancellation is checked at several points, and a cancelled
	 * task returns 0 there.
	 */
	protected final Integer authenticate(Void... voids)
	{
		// These values must match the constants in onAuthResult; stateComplete has no case there
		// and falls to the default branch.
		final int stateComplete = 0;
		final int stateNoAccounts = 1;
		final int stateAuthenticated = 2;
		final int stateNeedsPermission = 3;
		final int stateMultipleAccounts = 4;
		
		GoogleAccountCredential picasaCredential = GoogleAccountCredential.usingOAuth2(settings, Collections.singleton("https://picasaweb.google.com/data/"));
		Log.d("Gallery", "WallpaperSettings: Set up Picasa credentials");
		
		SharedPreferences prefs = settings.getSharedPreferences("WallpaperPrefs", PrefsModes.prefsMode);
		String userAccount = prefs.getString("pref_tempuserpicasaaccount", "");
		// An empty temporary account means no choice has been made yet. With one device account it
		// is used and saved at once. With two or more the picker is shown and the task ends with
		// 4, and the picker's listener starts a fresh task. With none, userAccount stays empty and
		// the result is 1.
		if (Utility.isEmpty(userAccount))
		{
			Account[] accounts = picasaCredential.getAllAccounts();
			if (accounts != null && accounts.length > 0)
			{
				if (accounts.length == 1)
				{
					userAccount = accounts[0].name;
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("pref_tempuserpicasaaccount", userAccount);
					edit.commit();
				}
				else
				{
					settings.runOnUiThread(new PicasaAccountPicker(this, accounts));
					return stateMultipleAccounts;
				}
			}
		}
		
		if (isCancelled())
		{
			return stateComplete;
		}
		
		int executeResult = stateNoAccounts;
		if (!Utility.isEmpty(userAccount))
		{
			// The credential takes the chosen name, and the Picasa client builds every request
			// from it.
			picasaCredential.setSelectedAccountName(userAccount);
			PicasaClient picasaClient = new PicasaClient(settings.httpTransport.createRequestFactory(picasaCredential));
			Log.d("Gallery", "WallpaperSettings: Created Picasa client");
			picasaClient.setApplicationName("KF-GalleryLiveWallpaper");
			
			PicasaUrl feedUrl = PicasaUrl.relativeToRoot("feed/api/user/default");
			Log.d("Gallery", "WallpaperSettings: Requesting default feed [" + feedUrl.toString() + "]");
			
			if (isCancelled())
			{
				return stateComplete;
			}
			
			try
			{
				// Only a successful fetch counts as proof of access; the feed's content is just
				// logged.
				UserFeed userFeed = picasaClient.executeGetUserFeed(feedUrl);
				Log.d("Gallery", "WallpaperSettings: Got feed for user [" + userFeed.author.name + "] with [" + userFeed.totalResults + "] photos");
				executeResult = stateAuthenticated;
			}
			catch (UserRecoverableAuthIOException authEx)
			{
				if (isCancelled())
				{
					return stateComplete;
				}
				
				// The recovery intent asks the user to grant access. Returning 4 makes
				// onAuthResult leave the UI unchanged while that screen is open, and request code
				// 301 marks its result.
				Intent intent = authEx.getIntent();
				settings.startActivityForResult(intent, 301);
				executeResult = stateMultipleAccounts;
			}
			catch (HttpResponseException response)
			{
				if (isCancelled())
				{
					return stateComplete;
				}
				
				Log.d("Gallery", "WallpaperSettings: Got HttpResponseException [" + response.getStatusCode() + "]," +
					" [" + response.getStatusMessage() + "]");
				
				// A first 403 response leads to stateNeedsPermission, which retries authentication
				// once in a new task.
				if (response.getStatusCode() == 403 && !retried)
				{
					try
					{
						// Clearing the cached token makes the retry task fetch a new one instead
						// of reusing the rejected one.
						GoogleAuthUtil.clearToken(settings, picasaCredential.getToken());
						executeResult = stateNeedsPermission;
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						executeResult = stateComplete;
					}
				}
				else
				{
					// A 403 on the retry task, or any other status code, is a plain failure.
					executeResult = stateComplete;
				}
			}
			catch (Exception ex)
			{
				Log.d("Gallery", "WallpaperSettings: Failed to make Picasa request");
				ex.printStackTrace();
				executeResult = stateComplete;
			}
		}
		else
		{
			Log.d("Gallery", "WallpaperSettings: No accounts found");
			executeResult = stateNoAccounts;
		}
		
		if (isCancelled())
		{
			return stateComplete;
		}
		
		return executeResult;
	}
	
	/**
	 * Runs on the UI thread from onPostExecute. settings.authTask is cleared before the switch, so
	 * a task registered by the retry branch stays registered.
	 */
	protected final void onAuthResult(Integer state)
	{
		final int stateNoAccounts = 1;
		final int stateAuthenticated = 2;
		final int stateNeedsPermission = 3;
		final int stateMultipleAccounts = 4;

		super.onPostExecute(state);
		settings.authTask = null;
		switch (state)
		{
			case stateAuthenticated:
			{
				CheckBoxPreference usePreference = (CheckBoxPreference)settings.imagesCategory.findPreference("pref_useuserpicasaaccount");
				if (usePreference != null)
				{
					usePreference.setChecked(true);
				}
				
				SharedPreferences prefs = settings.getSharedPreferences("WallpaperPrefs", PrefsModes.prefsMode);
				SharedPreferences.Editor edit = prefs.edit();
				// Moves the temporary choice into the saved account, then empties the temporary
				// key so the next enable starts from selection again.
				edit.putString("pref_userpicasaaccount", prefs.getString("pref_tempuserpicasaaccount", ""));
				edit.putString("pref_tempuserpicasaaccount", "");
				edit.commit();
				
				if (settings.progressDialog != null)
				{
					settings.progressDialog.dismiss();
					settings.progressDialog = null;
				}
				
				break;
			}
			// Nothing to do yet; the picker dialog or the permission screen decides what happens
			// next.
			case stateMultipleAccounts:
			{
				break;
			}
			// No usable account: uncheck the box, clear the saved account, close the progress
			// dialog and show the no-account message.
			case stateNoAccounts:
			{
				CheckBoxPreference usePreference = (CheckBoxPreference)settings.imagesCategory.findPreference("pref_useuserpicasaaccount");
				if (usePreference != null)
				{
					usePreference.setChecked(false);
				}
				
				SharedPreferences prefs = settings.getSharedPreferences("WallpaperPrefs", PrefsModes.prefsMode);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("pref_userpicasaaccount", "");
				edit.commit();
				
				if (settings.progressDialog != null)
				{
					settings.progressDialog.dismiss();
					settings.progressDialog = null;
				}
				
				// Only one message dialog is kept; any earlier one is dismissed before its
				// reference is replaced.
				if (settings.messageDialog != null)
				{
					settings.messageDialog.dismiss();
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(settings);
				builder.setTitle(R.string.pref_userpicasaaccount_authenticationnoaccount_title);
				builder.setMessage(R.string.pref_userpicasaaccount_authenticationnoaccount);
				builder.setPositiveButton(android.R.string.ok, null);
				settings.messageDialog = builder.create();
				settings.messageDialog.setOnDismissListener(settings);
				
				settings.messageDialog.show();
				
				break;
			}
			// Retry once: the retried flag on the new task sends a second 403 to the failure
			// branch.
			case stateNeedsPermission:
			{
				PicasaAuthTask task = new PicasaAuthTask(settings);
				task.retried = true;
				settings.authTask = task;
				task.execute();
				break;
			}
			// Covers stateComplete and any unknown code, including cancellation and request
			// errors, and handles them as failed authentication.
			default:
			{
				CheckBoxPreference usePreference = (CheckBoxPreference)settings.imagesCategory.findPreference("pref_useuserpicasaaccount");
				if (usePreference != null)
				{
					usePreference.setChecked(false);
				}
				
				SharedPreferences prefs = settings.getSharedPreferences("WallpaperPrefs", PrefsModes.prefsMode);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("pref_userpicasaaccount", "");
				edit.commit();
				
				if (settings.progressDialog != null)
				{
					settings.progressDialog.dismiss();
					settings.progressDialog = null;
				}
				
				if (settings.messageDialog != null)
				{
					settings.messageDialog.dismiss();
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(settings);
				builder.setTitle(R.string.pref_userpicasaaccount_authenticatingfailed_title);
				builder.setMessage(R.string.pref_userpicasaaccount_authenticatingfailed);
				builder.setPositiveButton(android.R.string.ok, null);
				settings.messageDialog = builder.create();
				settings.messageDialog.setOnDismissListener(settings);
				
				settings.messageDialog.show();
				
				break;
			}
		}
	}
	
	/**
	 * Delegates to authenticate(), which does all the background work.
	 */
	protected Integer doInBackground(Void... voids)
	{
		return authenticate(voids);
	}
	
	/**
	 * Delegates to onAuthResult() on the UI thread.
	 */
	protected void onPostExecute(Integer state)
	{
		onAuthResult(state);
	}
}
