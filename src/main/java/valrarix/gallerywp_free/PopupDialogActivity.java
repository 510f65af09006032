/*
 * A transparent entry that shows a list of actions for one downloaded image, picked by the
 * imageSource extra. Choosing an action either opens the image's follow URL in a browser or adds
 * its filename to a comma-separated blacklist in shared preferences, and then the activity
 * finishes. The dialog icon is the image itself, read from internal storage and scaled so its
 * longer side is 50 pixels.
 */
package valrarix.gallerywp_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import java.util.Arrays;

public class PopupDialogActivity extends Activity
{
	private String imageSource;
	private String imageFilename;
	private String imageFollowUrl;

	/**
	 * The order matters: handleOption treats index 0 as view, 1 as delete and 2 as cancel.
	 */
	protected final int[] redditOptions = {
		R.string.popup_dialog_view_reddit,
		R.string.popup_dialog_delete,
		R.string.popup_dialog_cancel
	};

	protected final int[] flickrOptions = {
		R.string.popup_dialog_view_flickr,
		R.string.popup_dialog_delete,
		R.string.popup_dialog_cancel
	};

	protected final int[] picasaOptions = {
		R.string.popup_dialog_view_picasa,
		R.string.popup_dialog_delete,
		R.string.popup_dialog_cancel
	};
	
	private void blacklistImage()
	{
		SharedPreferences prefs = getSharedPreferences( "WallpaperPrefs", PrefsModes.prefsMode );
		String blacklist = prefs.getString( "image_blacklist", "" );
		// A name is listed when it equals one of the entries.
		if( Arrays.asList( blacklist.split( "," ) ).contains( imageFilename ) == false )
		{
			// A comma is added only when the list is not empty. Example: "" becomes "a.jpg", and
			// then "a.jpg,b.jpg".
			if( blacklist.contentEquals( "" ) == false ) blacklist += ",";
			blacklist += imageFilename;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString( "image_blacklist", blacklist );
			// commit writes the change synchronously before the activity finishes.
			editor.commit();
		}
	}

	private void openFollowUrl()
	{
		String url = imageFollowUrl;
		if( url != null && url.contentEquals( "" ) == false )
		{
			if( url != null && ( url.startsWith( "http://" ) || url.startsWith( "https://" ) ) == false ) url = "http://" + url;
			Intent browser = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
			startActivity( browser );
		}
	}
	
	/**
	 * All three sources map the indices the same way, and any option, including unknown ones, ends
	 * by finishing the activity.
	 */
	protected void handleOption( int option )
	{
		if( imageSource.contentEquals( "reddit" ) )
		{
			switch( option )
			{
			case 0:
				openFollowUrl();
				break;
			case 1:
				blacklistImage();
				break;
			case 2:
				break;
			}
		}
		else if( imageSource.contentEquals( "flickr" ) )
		{
			switch( option )
			{
			case 0:
				openFollowUrl();
				break;
			case 1:
				blacklistImage();
				break;
			case 2:
				break;
			}
		}
		else if( imageSource.contentEquals( "picasa" ) )
		{
			switch( option )
			{
			case 0:
				openFollowUrl();
				break;
			case 1:
				blacklistImage();
				break;
			case 2:
				break;
			}
		}
		
		finish();
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		Bundle bundle = getIntent().getExtras();
		imageSource = bundle.getString( "imageSource" );
		imageFilename = bundle.getString( "imageFilename" );
		imageFollowUrl = bundle.getString( "imageFollowUrl" );
		// Without a source or a filename there is nothing to act on, so the activity closes
		// without showing anything.
		if( imageSource == null || imageFilename == null )
		{
			finish();
			return;
		}

		setContentView( R.layout.popup_dialog_activity_layout );

		int[] options;
		if( imageSource.contentEquals( "reddit" ) ) options = redditOptions;
		else if( imageSource.contentEquals( "flickr" ) ) options = flickrOptions;
		else if( imageSource.contentEquals( "picasa" ) ) options = picasaOptions;
		else
		{
			finish();
			return;
		}

		CharSequence[] items = new CharSequence[options.length];
		for( int i = 0; i < options.length; i++ ) items[i] = getString( options[i] );

		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle( R.string.popup_dialog_title );
		builder.setItems( items, new PopupClickListener( this ) );
		builder.setOnCancelListener( new PopupCancelListener( this ) );

		// Returns null if the file cannot be decoded, and in that case the dialog is shown without
		// an icon.
		Drawable drawable = Drawable.createFromPath( getFilesDir() + "/" + imageFilename );
		if( drawable != null )
		{
			Bitmap bitmap = ( (BitmapDrawable) drawable ).getBitmap();
			boolean isWide = drawable.getIntrinsicWidth() > drawable.getIntrinsicHeight();
			int imageWidth = drawable.getIntrinsicWidth();
			int imageHeight = drawable.getIntrinsicHeight();
			int iconSize = 50;

			BitmapDrawable icon;
			// Example: a 400x300 image becomes 50x37; the cast truncates 37.5.
			if( isWide )
			{
				int tW = iconSize;
				int tH = (int) ( (float) imageHeight / (float) imageWidth * tW );
				icon = new BitmapDrawable( Bitmap.createScaledBitmap( bitmap, tW, tH, true ) );
			}
			else
			{
				// Example: a 300x600 image becomes 25x50; a square image also takes this branch.
				int tH = iconSize;
				int tW = (int) ( (float) imageWidth / (float) imageHeight * tH );
				icon = new BitmapDrawable( Bitmap.createScaledBitmap( bitmap, tW, tH, true ) );
			}

			builder.setIcon( icon );
		}

		AlertDialog popup = builder.create();
		popup.show();
	}
}
