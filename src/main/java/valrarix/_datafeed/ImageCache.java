/*
 * Client-side endpoint for data feeds: its Messenger is the replyTo of subscribe and unsubscribe
 * requests sent to the service. Each request is kept as a Subscriber and resent by the Dispatcher
 * every 500 ms until a reply echoing its subscription_id arrives or retries run out, and listeners
 * learn the outcome. Data messages (what 6) go to a fresh processor for the feed, after
 * multi-segment payloads are reassembled in buffers keyed by the sender's retriever id. The same
 * dispatcher cycle drops partial payloads that stop arriving.
 */
package valrarix._datafeed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImageCache extends Handler {
  
  protected final Dispatcher dispatcher;
  /**
   * Uses the same looper as this handler, so dispatcher runs and handleMessage share one thread.
   */
  protected final Handler looperHandler;

  /**
   * Requests awaiting a reply, guarded by this object's lock.
   */
  protected final ArrayList<Subscriber> subscribers;
  /**
   * Keyed by data_retriever_id, so each sending feed instance has at most one segment set in
   * progress.
   */
  protected final HashMap<String, SegmentBuffer> segmentBuffers;
  
  protected final ArrayList<FeedListener> listeners;
  
  /**
   * Sent as replyTo on every request, so the service's replies and data arrive in handleMessage.
   */
  private Messenger messenger;

  public ImageCache() {
    dispatcher = new Dispatcher(this);
    looperHandler = new Handler(getLooper());
    subscribers = new ArrayList<Subscriber>();
    segmentBuffers = new HashMap<String, SegmentBuffer>();
    listeners = new ArrayList<FeedListener>();
    
    messenger = new Messenger(this);
  }

  // Called by handler thread
  private void notifySubscribed(int feedId, Bundle request) {
    // Listeners are called in registration order, skipping null entries; the other three notify
    // methods work the same way.
    for (FeedListener listener : listeners) {
      if (listener != null) {
        listener.onSubscribed(feedId, request);
      }
    }
  }
  
  // Called by handler thread
  private void notifySubscribeFailed(int feedId, Bundle request) {
    for (FeedListener listener : listeners) {
      if (listener != null) {
        listener.onSubscribeFailed(feedId, request);
      }
    }
  }

  // Called by handler thread
  private void notifyUnsubscribed(int feedId, Bundle request) {
    for (FeedListener listener : listeners) {
      if (listener != null) {
        listener.onUnsubscribed(feedId, request);
      }
    }
  }

  // Called by handler thread
  private void notifyUnsubscribeFailed(int feedId, Bundle request) {
    for (FeedListener listener : listeners) {
      if (listener != null) {
        listener.onUnsubscribeFailed(feedId, request);
      }
    }
  }
  
  /**
   * Adds a FeedListener to the list of listeners to be notified of feed events
   * @param listener
   */
  public void addListener(FeedListener listener) {
    // Null and duplicate listeners are ignored, so each listener is notified once per event.
    if (listener == null) return;
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }
  
  /**
   * Removes a FeedListener from the list of listeners to be notified of feed events
   * @param listener
   */
  public void removeListener(FeedListener listener) {
    if (listener == null) return;
    if (listeners.contains(listener)) {
      listeners.remove(listener);
    }
  }

  private synchronized void addSubscriber(Subscriber subscriber) {
    subscribers.add(subscriber);
    // The dispatcher stays idle until a request is pending, so every new request schedules it.
    dispatcher.schedule();
  }

  private synchronized void removeSubscriber(String subscriberId) {
    Subscriber removable = null;
    for (Subscriber subscriber : subscribers) {
      // Called when a reply echoes a subscription_id; removing the entry stops further resends.
      // Unknown ids change nothing.
      if (subscriber.getId().contentEquals(subscriberId)) {
        removable = subscriber;
        break;
      }
    }
    if (removable != null) {
      subscribers.remove(removable);
    }
  }

  // Called by handler thread
  public synchronized boolean pollSubscribers() {
    // Resends every pending request and counts each attempt. Example: retryCount goes from 0 to 6
    // over six polls; the seventh finds 6 > 5 and gives up, so a request is sent up to 7 times
    // counting the first send.
    ArrayList<Subscriber> finished = new ArrayList<Subscriber>();
    for (Subscriber subscriber : subscribers) {
      if (subscriber.retryCount > 5) {
        // Give up
        finished.add(subscriber);
      } else {
        try {
          subscriber.messenger.send(subscriber.message);
        } catch (RemoteException ex) {
        }
        subscriber.retryCount++;
      }
    }
    for (Subscriber subscriber : finished) {
      // The give-up notice uses the feed_id from the original request, and unsubscribing picks
      // which failure event is sent.
      Bundle data = subscriber.message.getData();
      int feedId = 0;
      if (data != null) {
        feedId = data.getInt("feed_id");
        if (subscriber.unsubscribing) {
          notifyUnsubscribeFailed(feedId, data);
        } else {
          notifySubscribeFailed(feedId, data);
        }
      }
      subscribers.remove(subscriber);
    }
    // True keeps the dispatcher rescheduling itself.
    return !subscribers.isEmpty();
  }

  public synchronized boolean pruneSegmentBuffers() {
    long time = SystemClock.elapsedRealtime();
    ArrayList<String> stale = new ArrayList<String>();
    for (Map.Entry<String, SegmentBuffer> entry : segmentBuffers.entrySet()) {
      String id = entry.getKey();
      // A buffer not updated for over 1000 ms is dropped. Example: a buffer last updated at 5000
      // is dropped by a call at 6001.
      if (time - entry.getValue().updatedAt > 1000L) {
        stale.add(id);
      }
    }
    for (String staleId : stale) {
      segmentBuffers.remove(staleId);
    }
    return !segmentBuffers.isEmpty();
  }

  // Originating thread
  public boolean subscribe(Messenger serviceMessenger, int feedId, Bundle request) {
    // Refresh false means an idle feed with cached data replays it instead of starting a fetch.
    return subscribe(serviceMessenger, feedId, request, false);
  }

  // Originating thread
  public boolean subscribe(Messenger serviceMessenger, int feedId, Bundle request, boolean refresh) {
    // Unregistered feed ids and a null service Messenger return false without sending.
    if (FeedRegistry.getFeedClass(feedId) == null
        || serviceMessenger == null) {
      return false;
    }
    Subscriber subscriber = new Subscriber(this, serviceMessenger);
    subscriber.unsubscribing = false;
    Message outbound = Message.obtain(null, 0);
    Bundle data;
    if (request != null) {
      // The caller's bundle itself is used, so it receives feed_id, the feed class name,
      // subscription_id and the refresh flag.
      data = request;
    } else {
      data = new Bundle();
    }
    data.putInt("feed_id", feedId);
    data.putString("data_retriever_class_name", FeedRegistry.getFeedClass(feedId).getName());
    data.putString("subscription_id", subscriber.getId());
    data.putBoolean("feed_refresh", refresh);
    outbound.setData(data);
    outbound.replyTo = messenger;
    subscriber.message = outbound;
    try {
      // A failed send is not reported here; the dispatcher resends the same message and reports
      // failure after its retries.
      serviceMessenger.send(outbound);
    } catch (RemoteException ex) {
    }
    addSubscriber(subscriber);
    // True means the request is sent and tracked, not confirmed; the outcome arrives through
    // listeners.
    return true;
  }
  
  // Originating thread
  public boolean unsubscribe(Messenger serviceMessenger, int feedId, Bundle request) {
    // Same flow as subscribe but with what 1 and no class name or refresh flag; the service
    // answers with 4 or 5.
    if (FeedRegistry.getFeedClass(feedId) == null
        || serviceMessenger == null) {
      return false;
    }
    Subscriber subscriber = new Subscriber(this, serviceMessenger);
    subscriber.unsubscribing = true;
    Message outbound = Message.obtain(null, 1);
    Bundle data;
    if (request != null) {
      data = request;
    } else {
      data = new Bundle();
    }
    data.putInt("feed_id", feedId);
    data.putString("subscription_id", subscriber.getId());
    outbound.setData(data);
    outbound.replyTo = messenger;
    subscriber.message = outbound;
    try {
      serviceMessenger.send(outbound);
    } catch (RemoteException ex) {
    }
    addSubscriber(subscriber);
    return true;
  }

  // Handler thread
  @Override
  public void handleMessage(Message message) {
    super.handleMessage(message);
    int what = message.what;
    Bundle data = message.getData();
    int feedId = 0;
    switch (what) {
      // Replies 2 to 5 remove the pending request matching subscription_id and notify listeners. A
      // reply without a bundle is reported with feed id 0 and a null request.
      case 2:
        if (data != null) {
          feedId = data.getInt("feed_id", 0);
          removeSubscriber(data.getString("subscription_id"));
          notifySubscribed(feedId, data);
        } else {
          notifySubscribed(0, null);
        }
        break;
      case 3:
        if (data != null) {
          feedId = data.getInt("feed_id", 0);
          removeSubscriber(data.getString("subscription_id"));
          notifySubscribeFailed(feedId, data);
        } else {
          notifySubscribeFailed(0, null);
        }
        break;
      case 4:
        if (data != null) {
          feedId = data.getInt("feed_id", 0);
          removeSubscriber(data.getString("subscription_id"));
          notifyUnsubscribed(feedId, data);
        } else {
          notifyUnsubscribed(0, null);
        }
        break;
      case 5:
        if (data != null) {
          feedId = data.getInt("feed_id", 0);
          removeSubscriber(data.getString("subscription_id"));
          notifyUnsubscribeFailed(feedId, data);
        } else {
          notifyUnsubscribeFailed(0, null);
        }
        break;
      case 6: // data chunk
        if (data != null) {
          feedId = data.getInt("feed_id");
          // A missing feed_id reads as 0 and the message is ignored.
          if (feedId > 0) {
            int segmentCount = data.getInt("data_segment_count");
            if (segmentCount <= 1) {
              // A single segment needs no buffering and is handed straight to a new processor with
              // the listeners.
              FeedRegistry.createHandler(feedId).process(data.getString("data"), listeners);
            } else { // multi-segment
              String segmentsId = data.getString("data_segments_id");
              String retrieverId = data.getString("data_retriever_id");
              int segmentIndex = data.getInt("data_segment_index");
              String segmentData = data.getString("data");
              SegmentBuffer buffer = null;
              long time = SystemClock.elapsedRealtime();
              synchronized (this) {
                // Example: segments 0, 1 and 2 of one 25000-character payload share a retriever id
                // and set id and collect in one buffer.
                if (segmentBuffers.containsKey(retrieverId)) {
                  buffer = segmentBuffers.get(retrieverId);
                  if (buffer.segmentsId.contentEquals(segmentsId)) {
                    // Same segment set; add the new entry to the buffer
                    buffer.updatedAt = time;
                    buffer.segments.put(segmentIndex, segmentData);
                    // Completion counts distinct indexes, since a repeated index overwrites.
                    // SparseArray keeps keys sorted, so arrivals 2, 0, 1 still join as 0, 1, 2.
                    if (buffer.segments.size() >= segmentCount) {
                      // The segment is done; join the data and pass it to the FeedProcessor
                      String consolidated = "";
                      for (int i = 0; i < buffer.segments.size(); i++) {
                        consolidated += buffer.segments.valueAt(i);
                      }
                      FeedProcessor segmentProcessor = FeedRegistry.createHandler(feedId);
                      segmentProcessor.process(consolidated, listeners);
                      // Removed after processing, so the next payload from this feed starts a
                      // fresh buffer.
                      segmentBuffers.remove(retrieverId);
                    }
                  } else { // Orphan
                    // New segment set; discard the old and create a new one
                    segmentBuffers.remove(retrieverId);
                    // A new set id from the same retriever means a newer payload; the older
                    // partial set is discarded.
                    buffer = new SegmentBuffer(this);
                    buffer.segmentsId = segmentsId;
                    buffer.retrieverId = retrieverId;
                    buffer.updatedAt = time;
                    buffer.segments.put(segmentIndex, segmentData);
                    segmentBuffers.put(retrieverId, buffer);
                  }
                } else { // Orphan
                  // The first segment seen from this retriever starts its buffer.
                  buffer = new SegmentBuffer(this);
                  buffer.segmentsId = segmentsId;
                  buffer.retrieverId = retrieverId;
                  buffer.updatedAt = time;
                  buffer.segments.put(segmentIndex, segmentData);
                  segmentBuffers.put(retrieverId, buffer);
                }
              }
            }
          }
        }
        break;
    }
  }

}
