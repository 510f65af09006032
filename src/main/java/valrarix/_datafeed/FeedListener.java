package valrarix._datafeed;

import android.os.Bundle;

/**
 * Told by ImageCache how a subscribe or unsubscribe request ended.
 */
public interface FeedListener {

  /**
   * Each callback gets the feed id together with the request bundle that started it.
   */
  void onSubscribed(int feedId, Bundle request);

  void onSubscribeFailed(int feedId, Bundle request);

  void onUnsubscribed(int feedId, Bundle request);

  void onUnsubscribeFailed(int feedId, Bundle request);
}
