/*
 * Periodic maintenance for the service's feeds, run on the thread that created it. Each run calls
 * update on every feed, removes and stops feeds left with no subscribers, then reposts itself
 * after the service's update interval. start and stop toggle the cycle, and runs made while paused
 * do nothing.
 */
package valrarix._datafeed;

import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;

class FeedCleaner implements Runnable {
  
  final DataFeedService service;
  private long lastRunTime;
  private boolean paused;
  private Handler handler;
  
  FeedCleaner(DataFeedService parent) {
    service = parent;
    lastRunTime = 0;
    paused = true;
    
    // Bound to the creating thread's looper, so runs happen on that thread.
    handler = new Handler();
  }
  
  public void start() {
    paused = false;
    long time = SystemClock.elapsedRealtime();
    // Example with a 10000 ms interval: if the last run was 4000 ms ago, the next one is posted in
    // 6000 ms.
    if (time - lastRunTime >= service.updateInterval) {
      run();
    } else {
      handler.postDelayed(this, service.updateInterval - (time - lastRunTime));
    }
  }
  
  public void stop() {
    paused = true;
    // Removes every pending run, so no stray post fires after stop.
    handler.removeCallbacksAndMessages(null);
  }
  
  @Override
  public void run() {
    if (paused) return;
    lastRunTime = SystemClock.elapsedRealtime();
    ArrayList<DataFeed> finished = new ArrayList<DataFeed>();
    int l = DataFeedService.feeds.size();
    for (int i = 0; i < l; i++) {
      DataFeed feed = DataFeedService.feeds.get(i);
      if (feed == null) continue;
      feed.update();
      if (feed.getSubscriberCount() <= 0) {
        finished.add(feed);
      }
    }
    // Removed after the loop so that removal does not shift indexes during iteration.
    for (DataFeed feed : finished) {
      DataFeedService.feeds.remove(feed);
      feed.stop();
    }
    handler.postDelayed(this, service.updateInterval);
  }

}
