/*
 * Opens the SQLite database file "imagelist.db" at schema version 1. Creating and upgrading the
 * tables is delegated to LastUpdateTableHelper and ImageTableHelper, always the last-update table
 * first and then the image table.
 */
package valrarix.gallerywp_free;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class ImageDatabaseHelper extends SQLiteOpenHelper
{
    final ImageSelectionManager manager;

    public ImageDatabaseHelper( ImageSelectionManager manager,
                                Context context )
    {
        super( context, "imagelist.db", null, 1 );
        this.manager = manager;
    }

    @Override
    public void onCreate( SQLiteDatabase db )
    {
        LastUpdateTableHelper.createLastUpdateTable( db );
        ImageTableHelper.createImageTable( db );
    }

    @Override
    public void onUpgrade( SQLiteDatabase db,
                           int oldVersion,
                           int newVersion )
    {
        // The three image triggers are dropped before either table is upgraded, so they cannot
        // fire while the tables are being changed.
        db.execSQL( "DROP TRIGGER IF EXISTS Trigger_Image_INSERT" );
        db.execSQL( "DROP TRIGGER IF EXISTS Trigger_Image_UPDATE" );
        db.execSQL( "DROP TRIGGER IF EXISTS Trigger_Image_DELETE" );

        LastUpdateTableHelper.upgradeLastUpdateTable( db, oldVersion, newVersion );
        ImageTableHelper.upgradeImageTable( db, oldVersion, newVersion );
    }
}
