/*
 * Static tables mapping a feed id to its DataFeed class and its processor class. An id must be
 * registered before ImageCache will subscribe to it.
 */
package valrarix._datafeed;

import android.util.SparseArray;

public class FeedRegistry {

  private static final SparseArray<Class<? extends FeedProcessor>> handlerClasses = new SparseArray<Class<? extends FeedProcessor>>();
  private static final SparseArray<Class<? extends DataFeed>> feedClasses = new SparseArray<Class<? extends DataFeed>>();

  protected static Class<? extends DataFeed> getFeedClass(int feedId) {
    return feedClasses.get(feedId);
  }

  public static void register(int feedId, Class<? extends DataFeed> feed, Class<? extends FeedProcessor> handler) {
    handlerClasses.put(feedId, handler);
    feedClasses.put(feedId, feed);
  }

  /**
   * Makes a new processor per call through the no-arg constructor. For an unregistered id, the
   * null lookup throws inside the try, so null is returned as on any instantiation failure.
   */
  protected static FeedProcessor createHandler(int feedId) {
    try {
      return handlerClasses.get(feedId).newInstance();
    } catch (Exception ex) {
      return null;
    }
  }
}
