/*
 * Gives callers a front end to a background ImageUpdateThread. Every public request method only
 * hands its arguments to the worker, and results come back through the selection or paths
 * listener. The static acquire and release pair lets just one ImageUpdateThread at a time hold a
 * shared lock, across all managers in the process.
 */
package valrarix.gallerywp_free;

import android.content.Context;

/**
 * Retrieves paths to selected images
 */
public class ImageSelectionManager
{
    /**
     * Guards owner and serves as the monitor that waiting threads block on.
     */
    private static final Object LOCK = new Object();
    /**
     * The thread now holding the lock, or null when no thread holds it.
     */
    private static ImageUpdateThread owner = null;

    SelectionListener selectionListener = null;
    PathsListener pathsListener = null;
    final Context appContext;
    private final ImageUpdateThread worker;

    public ImageSelectionManager( Context context,
                                  PathsListener listener )
    {
        this( context, null, listener );
    }

    public ImageSelectionManager( Context context,
                                  SelectionListener listener )
    {
        this( context, listener, null );
    }

    /**
     * Creates an ImageSelectionManager and starts its worker thread
     * 
     * @param context Context whose application context is kept
     * @param selectionListener Callback for selection changes
     * @param pathsListener Callback for path query
     */
    public ImageSelectionManager( Context context,
                                  SelectionListener selectionListener,
                                  PathsListener pathsListener )
    {
        // Only the application context is kept, so the manager does not hold on to the Activity
        // passed in.
        appContext = context.getApplicationContext();
        worker = new ImageUpdateThread( this );
        this.selectionListener = selectionListener;
        this.pathsListener = pathsListener;
        // The thread starts only after both listeners are assigned, so it sees their values from
        // its first step.
        worker.start();
    }

    /**
     * Blocks until the lock is free or already held by this same thread; calling it again while
     * holding the lock returns at once. An interrupt is swallowed and the loop simply checks
     * again.
     */
    static void acquire( ImageUpdateThread requestingOwner )
    {
        while ( true )
        {
            synchronized( LOCK )
            {
                if ( owner == null || owner == requestingOwner )
                {
                    owner = requestingOwner;
                    break;
                }
                else
                {
                    try
                    {
                        LOCK.wait();
                    }
                    catch ( InterruptedException e )
                    {
                    }
                }
            }
        }
    }

    /**
     * Clears the owner only for the current holder or when there is none; a call from any other
     * thread changes nothing. notifyAll wakes every waiter, and each one checks ownership again.
     */
    static void release( ImageUpdateThread requestingOwner )
    {
        synchronized( LOCK )
        {
            if ( owner == null || owner == requestingOwner )
            {
                owner = null;
                LOCK.notifyAll();
            }
        }
    }

    /**
     * Requests thread exit.
     */
    public void stop()
    {
        worker.requestStop();
    }

    public void updateSelection( String imagePath, long bucketId )
    {
        worker.addName( imagePath, bucketId );
    }

    public void setImageSelected( String imagePath, boolean selected, long bucketId )
    {
        worker.addSelection( imagePath, selected, bucketId );
    }

    public void requestReload( boolean selectedOnly )
    {
        worker.requestReload( selectedOnly );
    }

    public void setBucketSelected( boolean selected, long bucketId )
    {
        worker.requestBucketSelection( selected, bucketId );
    }

    public boolean isInitializing()
    {
        return worker.isInitializing();
    }

    public boolean hasSelectionChanged()
    {
        return worker.hasSelectionChanged();
    }
}
