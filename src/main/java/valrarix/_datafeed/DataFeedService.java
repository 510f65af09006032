/*
 * Android service that keeps the live feeds in a static list and answers bound clients through a
 * Messenger backed by ServiceHandler. onCreate starts a FeedCleaner, and onDestroy stops it before
 * stopping each feed and emptying the list. The fields are static, so other classes in the package
 * reach the feeds, messenger and context without holding the service.
 */
package valrarix._datafeed;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;

import java.util.ArrayList;

/**
 * Holds the live feeds, answers subscribe/unsubscribe requests through serviceMessenger and lets
 * FeedCleaner update the feeds every updateInterval ms.
 */
public class DataFeedService extends Service {

  static final ArrayList<DataFeed> feeds = new ArrayList<DataFeed>();
  static Messenger serviceMessenger;
  private static Context context;

  protected long updateInterval = 1000L;
  private FeedCleaner cleaner;

  public static Context getContext() {
    return context;
  }

  /**
   * Creates the feed through its no-argument constructor, then gives it the reply messenger and
   * request; an unknown class or a non-DataFeed class throws.
   */
  static DataFeed createFeed(String className, Messenger replyTo, Bundle request) throws Exception {
    DataFeed feed = (DataFeed) Class.forName(className).newInstance();
    feed.setRequest(replyTo, request);
    return feed;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    context = this;
    // Created before any bind, since onBind returns this messenger's binder.
    serviceMessenger = new Messenger(new ServiceHandler());
    cleaner = new FeedCleaner(this);
    cleaner.start();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return serviceMessenger.getBinder();
  }

  @Override
  public void onDestroy() {
    cleaner.stop();
    for (DataFeed feed : feeds) {
      feed.stop();
    }
    feeds.clear();
    super.onDestroy();
  }
}
