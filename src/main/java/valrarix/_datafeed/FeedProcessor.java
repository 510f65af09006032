package valrarix._datafeed;

import java.util.ArrayList;

/**
 * Turns the data a feed sent into results for the listeners; FeedRegistry creates one per payload.
 */
public abstract class FeedProcessor {

  /**
   * Receives the raw data sent by a feed and the listeners that should get the result.
   */
  public abstract void process(String data, ArrayList<FeedListener> listeners);
}
