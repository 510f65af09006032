/*
 * Lets the user browse the device's image buckets in a list and then the images of one bucket in a
 * grid. Loader 0 fills the bucket adapter and loader 1 fills the image adapter for
 * selectedBucketId. Results are routed to an adapter by the loader's class. A ContentFragment
 * found by tag supplies the initializing and selection state, while a progress spinner, guarded by
 * synchronizing on the activity, is shown and later dismissed through the onActive and onInactive
 * callbacks. The mode and the chosen bucket are saved and restored across recreation.
 */
package valrarix.gallerywp_free;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

public class ImageListActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, FragmentHost
{
	/**
	 * 0 shows the bucket list and 1 shows the image grid for selectedBucketId.
	 */
	private int mode = 0;
	long selectedBucketId = 0;
	String selectedBucketName = "";
	ContentFragment listTask = null;
	BucketCursorAdapter bucketAdapter = null;
	ImageCursorAdapter imageAdapter = null;
	private Dialog progressDialog = null;

	void switchMode( int newMode, boolean force )
	{
		// force rebuilds the views and loaders even when the mode is unchanged, which onCreate
		// needs because its views are new.
		if( newMode != mode || force )
		{
			mode = newMode;

			final View bucketList = findViewById( R.id.bucket_list_layout );
			final View imageList = findViewById( R.id.image_list_layout );
			LoaderManager manager = getSupportLoaderManager();

			switch( mode )
			{
			case 0:
				bucketList.setVisibility( View.VISIBLE );
				imageList.setVisibility( View.GONE );
				// restartLoader drops any earlier loader with this id, so the buckets are queried
				// again.
				manager.restartLoader( 0, null, this );
				break;
			case 1:
				final TextView bucketName = (TextView) findViewById( R.id.image_bucket_name );
				bucketList.setVisibility( View.GONE );
				imageList.setVisibility( View.VISIBLE );
				bucketName.setText( getString( R.string.image_category, selectedBucketName ) );
				// The grid is emptied first so the previous bucket's images are not shown while
				// the new cursor loads.
				imageAdapter.swapCursor( null );
				Bundle args = new Bundle();
				// onCreateLoader reads this key back and defaults it to 0.
				args.putLong( "arg_selected_bucket_id", selectedBucketId );
				manager.restartLoader( 1, args, this );
				break;
			}
		}
	}

	/**
	 * Synchronized with onActive, onInactive and onDestroy, which clear the same field; the null
	 * check keeps only one spinner on screen.
	 */
	synchronized final void showProgressDialog()
	{
		if( progressDialog == null )
		{
			ProgressDialog tmp = new ProgressDialog( this );
			tmp.setCancelable( false );
			tmp.setProgressStyle( ProgressDialog.STYLE_SPINNER );
			tmp.setMessage( getString( R.string.images_selectall ) );
			progressDialog = tmp;
			progressDialog.show();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader( int loaderID, Bundle args )
	{
		final android.support.v4.content.CursorLoader loader;
		long bucketID;

		switch( loaderID )
		{
		case 0:
			loader = new BucketCursorLoader( this );
			break;
		case 1:
			bucketID = 0;
			if( args != null ) bucketID = args.getLong( "arg_selected_bucket_id", 0 );
			loader = new ImageCursorLoader( this, bucketID );
			break;
		default:
			// Any id other than 0 or 1 yields no loader.
			loader = null;
		}
		return loader;
	}

	@Override
	public void onLoadFinished( Loader<Cursor> loader, Cursor data )
	{
		if( loader instanceof BucketCursorLoader ) bucketAdapter.swapCursor( data );
		else if( loader instanceof ImageCursorLoader ) imageAdapter.swapCursor( data );
	}

	@Override
	public void onLoaderReset( Loader<Cursor> loader )
	{
		if( loader instanceof BucketCursorLoader ) bucketAdapter.swapCursor( null );
		else if( loader instanceof ImageCursorLoader ) imageAdapter.swapCursor( null );
	}

	@Override
	public void onResultsLoaded( android.util.LongSparseArray<? extends Map<String, Boolean>> data )
	{
		if( imageAdapter != null ) imageAdapter.mergeSelections( data );
	}

	@Override
	public void onThumbnailLoaded( int imageId )
	{
		// The adapter is notified through runOnUiThread, so this callback works from any thread.
		runOnUiThread( new NotifyAdapterRunnable( this ) );
	}

	@Override
	public synchronized void onActive()
	{
		if( progressDialog != null )
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public synchronized void onInactive()
	{
		if( progressDialog != null )
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onBackPressed()
	{
		// In the image grid, Back returns to the bucket list instead of closing the activity.
		if( mode == 1 ) runOnUiThread( new ReloadBucketsRunnable( this ) );
		else super.onBackPressed();
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// When the activity is recreated, the fragment already added under this tag is reused; a
		// new one is added only when none is found.
		listTask = (ContentFragment) getSupportFragmentManager().findFragmentByTag( "tag_image_list_task" );
		if( listTask == null )
		{
			listTask = new ContentFragment();
			getSupportFragmentManager().beginTransaction().add( listTask, "tag_image_list_task" ).commit();
		}

		setContentView( R.layout.image_list );

		int startingMode = 0;
		if( savedInstanceState != null )
		{
			startingMode = savedInstanceState.getInt( "save_mode", 0 );
			selectedBucketId = savedInstanceState.getLong( "save_selected_bucket_id", 0 );
			// getString returns null if the key is absent from the saved bundle.
			selectedBucketName = savedInstanceState.getString( "save_selected_bucket_name" );
		}

		bucketAdapter = new BucketCursorAdapter( this, this, null, 0 );
		imageAdapter = new ImageCursorAdapter( this, this, null, 0 );

		bucketAdapter.registerDataSetObserver( new BucketEmptyObserver( this ) );
		imageAdapter.registerDataSetObserver( new ImageEmptyObserver( this ) );

		ListView bucketList = (ListView) findViewById( R.id.bucket_list_view );
		bucketList.setAdapter( bucketAdapter );
		GridView imageGrid = (GridView) findViewById( R.id.image_list_grid );
		imageGrid.setAdapter( imageAdapter );
		imageAdapter.setListView( imageGrid );

		View deselectButton = findViewById( R.id.image_select_none_button );
		UpsellButton selectButton = (UpsellButton) findViewById( R.id.image_select_all_button );
		deselectButton.setOnClickListener( new DeselectAllClickListener( this ) );
		selectButton.setOnClickListener( new SelectAllClickListener( this ) );
		selectButton.setOnDisabledViewClickListener( new FreeSelectAllDisabledClickListener( this ) );
		// The button only looks disabled, so its clicks go to the disabled-view listener.
		selectButton.setAppearDisabled( true );

		switchMode( startingMode, true );

		// A spinner is shown while the list task is still initializing or a bucket selection is
		// pending, and onActive and onInactive dismiss it.
		synchronized( this )
		{
			// A still-initializing task shows the loading message; a pending selection change
			// shows the select-all message through showProgressDialog.
			if( listTask.isInitializing() )
			{
				ProgressDialog tmp = new ProgressDialog( this );
				tmp.setCancelable( false );
				tmp.setProgressStyle( ProgressDialog.STYLE_SPINNER );
				tmp.setMessage( getString( R.string.images_loading ) );
				progressDialog = tmp;
				progressDialog.show();
			}
			else if( listTask.hasSelectionChanged() ) showProgressDialog();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		synchronized( this )
		{
			// A dialog left showing after the activity is destroyed would leak its window, so it
			// is dismissed here.
			if( progressDialog != null )
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		// onCreate reads these three keys back to restore the same screen.
		outState.putInt( "save_mode", mode );
		outState.putLong( "save_selected_bucket_id", selectedBucketId );
		outState.putString( "save_selected_bucket_name", selectedBucketName );
	}
}
