/*
 * One server-side data source shared by many client Messengers. Subclasses supply fetchData, the
 * refresh interval and the feed id. FetchTask runs fetchData off the service thread and hands the
 * result to sendData, which sends it to subscribers as what-6 messages, split into segments when
 * longer than 10000 characters. update is called repeatedly; it starts a new fetch when due,
 * resends data that did not reach everyone, and drops subscribers whose sends keep failing. State
 * shared with the FetchTask callback is guarded by the feed's monitor, and stop closes the feed to
 * new subscribers.
 */
package valrarix._datafeed;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.UUID;

public abstract class DataFeed { // Service thread

  /**
   * Set as replyTo on every data message; assigned through setRequest.
   */
  protected Messenger replyTo;
  /**
   * Every key of this bundle is copied into each outgoing data message, so receivers see the
   * request parameters next to the data.
   */
  protected Bundle request;

  protected final int modeDefault = 0;
  protected final int modeAlternate = 1;

  /**
   * A subscriber is dropped once its count exceeds 5, that is after 6 failed sends in a row,
   * because any successful send resets the count.
   */
  protected final int maxFailures = 5;

  /**
   * Parallel lists: failureCounts.get(i) belongs to subscribers.get(i), and add and remove keep
   * the two aligned.
   */
  protected ArrayList<Messenger> subscribers;
  protected ArrayList<Integer> failureCounts;
  /**
   * Uses the elapsedRealtime clock. The starting value of 0 makes the first update fetch as soon
   * as uptime exceeds the refresh interval.
   */
  protected long lastFetchTime;
  /**
   * Set by FetchTask when a fetch yields null, so that update retries after getRetryDelay instead
   * of the full refresh interval.
   */
  boolean refreshPending = false;

  /**
   * True when the last delivery reached every target. While it is false, update resends
   * pendingData.
   */
  boolean loaded = false;
  /**
   * Last data handed to sendData, stored whether or not delivery worked, so late subscribers and
   * retries can get it.
   */
  private String pendingData = null;

  /**
   * Non-null while a fetch is in flight. FetchTask clears it, and neither update nor addSubscriber
   * starts a second fetch while it is set.
   */
  protected FetchTask fetchTask;
  private boolean stopPending;
  private boolean closed;

  /**
   * Random per instance and sent with every segment. Receivers use it to keep one reassembly
   * buffer per feed instance.
   */
  private final String retrieverId;

  public DataFeed() {
    subscribers = new ArrayList<Messenger>();
    failureCounts = new ArrayList<Integer>();
    lastFetchTime = 0L;

    fetchTask = null;
    stopPending = false;
    closed = false;

    retrieverId = UUID.randomUUID().toString();
  }

  // Template method
  public abstract String fetchData();

  protected final Context getContext() {
    return DataFeedService.getContext();
  }

  protected abstract long getRefreshInterval();

  /**
   * Default wait after a null fetch before retrying; subclasses may override it.
   */
  protected long getRetryDelay() {
    return 60 * 1000; // one minute
  }

  public abstract int getFeedId();

  /**
   * The default matches on id alone; overrides can use params to tell apart feeds that share an
   * id.
   */
  public boolean matchesFeed(int matchFeedId, Bundle params) {
    return matchFeedId == getFeedId();
  }

  public void setRequest(Messenger replyTarget, Bundle requestData) {
    replyTo = replyTarget;
    request = requestData;
  }

  // Service thread
  public synchronized void addSubscriber(Messenger messenger, boolean refresh) {
    if (closed) return;
    // A repeated subscribe from the same Messenger changes nothing.
    if (!subscribers.contains(messenger)) {
      subscribers.add(messenger);
      failureCounts.add(0);
      // While a fetch is running, the new subscriber gets nothing now; it receives that fetch's
      // broadcast result.
      if (fetchTask == null) {
        if (refresh) {
          fetchTask = new FetchTask(this);
          fetchTask.execute();
          lastFetchTime = SystemClock.elapsedRealtime();
          refreshPending = false;
          stopPending = false;
        } else if (pendingData != null){
          sendData(pendingData, messenger);
        }
      }
    }
  }

  // Service thread
  public synchronized void removeSubscriber(Messenger messenger) {
    if (subscribers.contains(messenger)) {
      // The same index is removed from both lists, so they stay aligned.
      int i = subscribers.indexOf(messenger);
      failureCounts.remove(i);
      subscribers.remove(messenger);
    }
  }

  // Service thread + FetchTask callback
  protected synchronized boolean sendData(String data) {
    return sendData(data, null);
  }

  // Service thread + FetchTask callback
  protected synchronized boolean sendSegment(String data, int segmentIndex, int segmentCount, String segmentsId, Messenger subscriber) {
    // Builds one what-6 message carrying the request keys plus feed id, segment index and count,
    // retriever id and segment-set id. It returns false if any target's send throws.
    boolean success = true;
    Message outbound = Message.obtain(null, 6);
    outbound.replyTo = replyTo;
    Bundle bundle = new Bundle();
    bundle.putAll(request);
    bundle.putInt("feed_id", getFeedId());
    bundle.putString("data", data);
    bundle.putInt("data_segment_index", segmentIndex);
    bundle.putInt("data_segment_count", segmentCount);
    bundle.putString("data_retriever_id", retrieverId);
    bundle.putString("data_segments_id", segmentsId);
    outbound.setData(bundle);
    // Broadcast: each success resets that subscriber's failure count and each exception increments
    // it.
    if (subscriber == null) {
      int l = subscribers.size();
      for (int i = 0; i < l; i++) {
        try {
          subscribers.get(i).send(outbound);
          failureCounts.set(i, 0);
        } catch (Exception ex) {
          failureCounts.set(i, failureCounts.get(i) + 1);
          success = false;
        }
      }
    } else {
      // Targeted send: the count is updated only if the Messenger is still a subscriber.
      int i = subscribers.indexOf(subscriber);
      try {
        subscriber.send(outbound);
        if (i > -1) {
          failureCounts.set(i, 0);
        }
      } catch (Exception ex) {
        success = false;
        if (i > -1) {
          failureCounts.set(i, failureCounts.get(i) + 1);
        }
      }
    }
    return success;
  }

  // Service thread + FetchTask callback
  protected synchronized boolean sendData(String data, Messenger subscriber) {
    boolean result = false;
    // Example: 25000 characters give segments [0,10000), [10000,20000) and [20000,25000), so
    // segmentCount is 3, all sharing one new segmentsId.
    if (data != null && data.length() > 10000) {
      String segmentsId = UUID.randomUUID().toString();
      ArrayList<String> segments = new ArrayList<String>();
      for (int i = 0, j = 0;;) {
        j += 10000;
        if (j > data.length()) {
          segments.add(data.substring(i * 10000));
          break;
        } else {
          segments.add(data.substring(i * 10000, j));
          i++;
        }
      }
      int segmentCount = segments.size();
      result = true;
      for (int i = 0; i < segmentCount; i++) {
        // Stops at the first segment that fails to reach some target; the whole delivery is then
        // reported as failed.
        if (!sendSegment(segments.get(i), i, segmentCount, segmentsId, subscriber)) {
          result = false;
          break;
        }
      }
    } else {
      // A single message with count 1 and an empty set id; receivers process such messages
      // directly.
      result = sendSegment(data, 0, 1, "", subscriber);
    }
    pendingData = data;
    return result;
  }

  public synchronized void update() { // Service thread
    if (closed) return;
    long time = SystemClock.elapsedRealtime();
    // Example with a 300000 ms interval and the default 60000 ms retry: a fetch at 0 returned
    // null, so an update at 61000 starts a new fetch; with no pending retry, it would wait until
    // after 300000.
    if (fetchTask == null
        && (time - lastFetchTime > getRefreshInterval()
            || (refreshPending && time - lastFetchTime > getRetryDelay()))) {
      fetchTask = new FetchTask(this);
      fetchTask.execute();
      lastFetchTime = time;
      refreshPending = false;
      stopPending = false;
    } else if (fetchTask == null && !loaded && pendingData != null) {
      loaded = sendData(pendingData);
    }
    // Collected first because removeSubscriber shifts the indexes this loop walks.
    ArrayList<Messenger> excluded = new ArrayList<Messenger>();
    for (int i = 0, l = subscribers.size(); i < l; i++) {
      if (failureCounts.get(i) > maxFailures) {
        excluded.add(subscribers.get(i));
      }
    }
    for (Messenger messenger : excluded) {
      removeSubscriber(messenger);
    }
  }

  public synchronized void stop() {
    // An in-flight fetch sees the stop through isStopPending.
    if (fetchTask != null) {
      stopPending = true;
      loaded = false;
    }
    closed = true;
  }

  protected synchronized boolean isStopPending() {
    return stopPending;
  }

  public synchronized int getSubscriberCount() {
    return subscribers.size();
  }

}
