/*
 * Runs DataFeedService under Robolectric and talks to it through an ImageCache client and a
 * Messenger over the service's binder. Main-looper time only moves when run advances it. Static
 * fields carry the payload and what the Recorder got, because the registry is given classes, not
 * instances. setUp clears them and the service's static feed list before each test. Channel sits
 * between the client and the service to drop or swallow sends.
 */
package valrarix._datafeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.IMessenger;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The subscribe/reply protocol between ImageCache and DataFeedService, its retries and segments. */
@RunWith(RobolectricTestRunner.class)
public class FeedProtocolTest {
  /**
   * Registered in setUp with TextFeed and Recorder; 999, used later, is an id never registered.
   */
  static final int ID = 41;
  static final ArrayList<String> received = new ArrayList<String>();
  static String payload;

  public static class TextFeed extends DataFeed {
    @Override public String fetchData() { return payload; }
    @Override protected long getRefreshInterval() { return 2000; }
    @Override public int getFeedId() { return ID; }
  }

  public static class Recorder extends FeedProcessor {
    @Override public void process(String data, ArrayList<FeedListener> listeners) { received.add(data); }
  }

  final ArrayList<String> events = new ArrayList<String>();
  final FeedListener listener = new FeedListener() {
    public void onSubscribed(int feedId, Bundle r) { events.add("subscribed " + feedId); }
    public void onSubscribeFailed(int feedId, Bundle r) { events.add("subscribeFailed " + feedId); }
    public void onUnsubscribed(int feedId, Bundle r) { events.add("unsubscribed " + feedId); }
    public void onUnsubscribeFailed(int feedId, Bundle r) { events.add("unsubscribeFailed " + feedId); }
  };
  ServiceController<DataFeedService> controller;
  Messenger service;
  ImageCache client;

  @Before
  public void setUp() {
    received.clear();
    DataFeedService.feeds.clear(); // feeds other tests left
    FeedRegistry.register(ID, TextFeed.class, Recorder.class);
    controller = Robolectric.buildService(DataFeedService.class).create();
    service = new Messenger(controller.get().onBind(new Intent()));
    client = new ImageCache();
    client.addListener(listener);
  }

  @After
  public void tearDown() {
    controller.destroy();
  }

  /** A channel that loses the first `lost` sends and delivers copies of the rest, as a parcel would. */
  static class Channel extends IMessenger.Stub {
    int sends, lost;
    Messenger target;
    Channel(int lost, Messenger target) { this.lost = lost; this.target = target; }
    @Override public void send(Message m) throws RemoteException {
      // Message.obtain(m) sends a copy, so the target does not share the client's Message. A null
      // target swallows every send.
      if (++sends > lost && target != null) target.send(Message.obtain(m));
    }
  }

  /**
   * idleFor moves the paused main looper's clock forward and runs whatever falls due, delayed
   * resends included.
   */
  static void run(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void longDataArrivesWholeAndLastUnsubscribeStopsFeed() throws Exception {
    StringBuilder text = new StringBuilder();
    // Builds a string of "0;1;2;..." at least 25000 characters long, which arrives whole only if
    // every part is joined.
    for (int i = 0; text.length() < 25000; i++) text.append(i).append(';');
    payload = text.toString();
    assertTrue(client.subscribe(service, ID, new Bundle()));
    run(10);
    assertEquals("[subscribed 41]", events.toString());
    assertEquals(1, DataFeedService.feeds.size());
    // Alternates looper time with real sleep, because the sleep gives real time to work the looper
    // does not drive. It stops after 200 rounds, or once the recorder has data.
    for (int i = 0; i < 200 && received.isEmpty(); i++) {
      run(100);
      Thread.sleep(10);
    }
    assertEquals(1, received.size());
    assertEquals(payload, received.get(0));

    // Taken before unsubscribing, since the feed leaves the service's list once its last
    // subscriber goes.
    DataFeed feed = DataFeedService.feeds.get(0);
    client.unsubscribe(service, ID, new Bundle());
    run(10);
    assertEquals("[subscribed 41, unsubscribed 41]", events.toString());
    assertTrue(DataFeedService.feeds.isEmpty());
    assertEquals(0, feed.getSubscriberCount());
  }

  @Test
  public void lostRequestsAreResentUntilAnsweredOrGivenUp() {
    Channel lossy = new Channel(2, service);
    client.subscribe(new Messenger(lossy), ID, null);
    run(5000);
    // The first two sends are lost and the third is answered, making 3 sends in all.
    assertEquals(3, lossy.sends);
    assertEquals("[subscribed 41]", events.toString());

    Channel dead = new Channel(0, null);
    client.subscribe(new Messenger(dead), ID, null);
    run(5000);
    // Seven sends get no reply within 5000 ms, then subscribeFailed is reported.
    assertEquals(7, dead.sends);
    assertEquals("[subscribed 41, subscribeFailed 41]", events.toString());
    assertTrue(!client.subscribe(new Messenger(dead), 999, null));
  }

  static Message segment(String retriever, String set, int index, int count, String data) {
    // Builds by hand a message the client takes as one segment. The retriever and set ids name the
    // set, index places the part and count says how many parts make it whole.
    Message m = Message.obtain(null, 6);
    Bundle b = new Bundle();
    b.putInt("feed_id", ID);
    b.putString("data_retriever_id", retriever);
    b.putString("data_segments_id", set);
    b.putInt("data_segment_index", index);
    b.putInt("data_segment_count", count);
    b.putString("data", data);
    m.setData(b);
    return m;
  }

  @Test
  public void segmentsJoinByIndexAndANewSetReplacesAPartialOne() {
    // Part of a two-part set that never completes. Set "s2" from the same retriever replaces it,
    // so "stale" never appears.
    client.handleMessage(segment("r", "s1", 0, 2, "stale"));
    client.handleMessage(segment("r", "s2", 2, 3, "C"));
    client.handleMessage(segment("r", "s2", 0, 3, "A"));
    // A repeat of index 0 takes the same place rather than adding a part, so the result is still
    // "ABC".
    client.handleMessage(segment("r", "s2", 0, 3, "A"));
    assertTrue(received.isEmpty());
    // The last missing part arrives out of order, and joining by index gives "ABC".
    client.handleMessage(segment("r", "s2", 1, 3, "B"));
    // A set from a different retriever is joined on its own.
    client.handleMessage(segment("q", "t", 0, 2, "x"));
    client.handleMessage(segment("q", "t", 1, 2, "y"));
    assertEquals("[ABC, xy]", received.toString());
    // Each completed set leaves no buffer behind, and the partial "s1" set was replaced rather
    // than kept.
    assertTrue(client.segmentBuffers.isEmpty());
  }
}
